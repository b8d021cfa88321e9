/*
 * Stand-in for the voice changer SDK's server, on the loopback address: serves each sound
 * effect of the catalogue as a WAV file (its tone for its duration) at /soundeffect/<id>.wav. Its
 * shop (the buy links point at it) is not rebuilt: there is none.
 */
package host.ffvoice;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class MagicVoiceServer {
    private static final int RATE = 16000;
    private static String sBaseUrl;

    /** The server's address, http://127.0.0.1:port; the server starts on first use. */
    public static synchronized String baseUrl() {
        if (sBaseUrl == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/soundeffect/", MagicVoiceServer::serve);
                server.start();
                sBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sBaseUrl;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/soundeffect/".length());
        JsonObject effect = null;
        if (name.matches("\\d+\\.wav")) {
            effect = Catalogue.load().find("soundEffects", "m_id", Integer.parseInt(name.replace(".wav", "")));
        }
        if (effect == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int count = Catalogue.getInt(effect, "m_durationMs") * RATE / 1000;
        short[] samples = new short[count];
        double hz = effect.get("hz").getAsDouble();
        for (int i = 0; i < count; i++) {
            samples[i] = (short) (Wav.tone(hz, i, RATE, 12000) * (1.0 - (double) i / count));
        }
        byte[] body = new Wav(samples, RATE).toBytes();
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
