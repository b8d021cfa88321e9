/*
 * Stand-in for the stream service's HTTP API (the SDK's fixed hosts, which this machine can't
 * reach), on loopback. The channel check answers from the stream keys it was told are live; the
 * event upload keeps each body it receives. start() points the SDK's settings
 * gamesdk.server_url and gamesdk.test_server_url at it.
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StreamServer {
    /** Stream key to stream id, for the streams that are live. */
    private static final Map<String, String> live = new ConcurrentHashMap<>();
    /** Every event upload body received, oldest first. */
    public static final List<String> uploads = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private StreamServer() {}

    public static synchronized void start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", StreamServer::handle);
            server.start();
        }
        InetSocketAddress at = server.getAddress();
        String url = "http://" + at.getAddress().getHostAddress() + ":" + at.getPort() + "/api/v3";
        System.setProperty("gamesdk.server_url", url);
        System.setProperty("gamesdk.test_server_url", url);
    }

    /** The streamer went live with this key; returns the stream's id. */
    public static String live(String streamKey) {
        return live.computeIfAbsent(streamKey, k -> "stream-" + (live.size() + 1));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        if (path.endsWith("/channel/check")) {
            JsonObject check = JsonParser.parseString(body).getAsJsonObject();
            String key = check.has("stream_key") ? check.get("stream_key").getAsString() : "";
            JsonObject status = new JsonObject();
            status.addProperty("status", live.containsKey(key) ? 1 : 0);
            if (live.containsKey(key)) status.addProperty("stream_id", live.get(key));
            answer = status.toString();
            System.out.println("stream service: channel check " + body + " -> " + answer);
        } else if (path.matches(".*/reports/gameevents/\\d+/reports")) {
            uploads.add(body);
            answer = "{}";
            System.out.println("stream service: events received at " + path + ": "
                    + (body.length() > 600 ? body.substring(0, 600) + "..." : body));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
