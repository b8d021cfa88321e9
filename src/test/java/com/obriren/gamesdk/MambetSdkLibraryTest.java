/*
 * Tests the streaming SDK's event uploads against a local stream server. The game gets its stream
 * key either from the launch-intent extras handled in onCreate, or from the companion app going
 * live. Events pushed through the wrapper are batched and uploaded for that key. A full batch of
 * 200 goes as one upload and returns its connection to the pool idle. After a failed upload whose
 * retry finds the key refused, a new key's full batch still goes at once. Events pushed while the
 * channel is not live are dropped.
 */
package com.obriren.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.soldanor.freefireth.FFMainActivity;
import com.soldanor.freefireth.mambetwrapper.MambetWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import host.Calls;
import host.EngineHost;
import host.StreamServer;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;

import static com.soldanor.freefireth.mambetwrapper.MambetWrapperTest.uploadsFor;

@RunWith(RobolectricTestRunner.class)
public class MambetSdkLibraryTest {
    private static final String W = "com.soldanor.freefireth.mambetwrapper.MambetWrapper.";

    /** The companion app launches the game with a stream key and device id. */
    private static void launch(String streamKey, String deviceId) {
        // Builds the package's launcher intent, so the extras arrive the way a real launch would
        // deliver them.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("MAMBET_STREAM_KEY", streamKey).putExtra("MAMBET_DEVICE_ID", deviceId);
        // setup() runs onCreate, which reads the stream key from the extras.
        Robolectric.buildActivity(FFMainActivity.class, launch).setup();
    }

    /** Waits, without moving the main looper's clock, until the SDK's HTTP calls are answered and handled. */
    private static void answered() throws InterruptedException {
        // The OkHttp dispatcher counts running and queued calls.
        Dispatcher calls = MambetSdkLibrary.getInstance().okHttpClient.dispatcher();
        // Polls at most 1000 times, 10 ms apart (about 10 s), and then returns even if calls
        // remain; sleeping instead of idling the looper keeps scheduled retries from coming due.
        for (int i = 0; i < 1000 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) Thread.sleep(10);
    }

    /** The engine's lines that push n events. */
    private static String[] events(int n) {
        String[] lines = new String[n];
        // Each line pushes one "tick" event with an empty JSON body.
        for (int i = 0; i < n; i++) lines[i] = W + "pushEvent(\"tick\", \"{}\")";
        return lines;
    }

    @Test
    public void aLaunchIntentStreamKeyIsHandledOnCreateAndAFullBatchGoesAtOnce() throws Exception {
        StreamServer.start();
        // Marks the key live on the stream server before the game launches with it.
        StreamServer.live("sk-launch");
        launch("sk-launch", "device-1");
        // The wait gives init time to start the SDK and check the launch key.
        Calls.run(W + "init(101, false)", "wait 2000");
        Calls.run(events(200));

        List<String> uploads = uploadsFor("sk-launch", Duration.ZERO);
        assertEquals(1, uploads.size());
        // Splitting on the event's type field counts the tick events in the single upload.
        assertEquals(200, uploads.get(0).split("\"type\":\"tick\"").length - 1);

        // the answered upload gives its connection back to the pool
        answered();
        ConnectionPool pool = MambetSdkLibrary.getInstance().okHttpClient.connectionPool();
        // Every pooled connection is idle, which shows the upload response was fully read.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
    }

    @Test
    public void aRetryThatFindsTheKeyRefusedLetsTheNextKeysBatchesGo() throws Exception {
        // as in a new process, the SDK is not started (another test's may be, on its application)
        ReflectionHelpers.setStaticField(MambetSdkLibrary.class, "instance", null);
        ReflectionHelpers.setStaticField(MambetWrapper.class, "_inited", false);
        Activity game = EngineHost.startGame();
        // The companion app reports the stream as live with a new key for this device.
        Calls.run(W + "init(101, false)", "host.CompanionApp.goLive(\"sk-refused\", \"device-3\")");
        answered();

        // the service fails the upload (a retry is due in 1 to 4 s) and then refuses the key
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> {
            // The channel check gets 401, which refuses the key; every other path gets 503, which
            // fails the upload.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/channel/check") ? 401 : 503, -1);
            exchange.close();
        });
        down.start();
        try {
            // Points the SDK's requests at the failing server for the steps that follow.
            System.setProperty("gamesdk.server_url", "http://" + down.getAddress().getAddress().getHostAddress() + ":" + down.getAddress().getPort() + "/api/v3");
            Calls.run(events(200));
            answered();
            Instrumentation android = InstrumentationRegistry.getInstrumentation();
            // The pause and resume cycle leads to the channel check, which this server refuses.
            android.callActivityOnPause(game);
            android.callActivityOnResume(game);
            answered();
        } finally {
            // Runs even if a step above throws, so the failing server stops and the normal stream
            // server is back for the next steps.
            down.stop(0);
            StreamServer.start();
        }
        // Advancing the looper 10 s lets the retry, due in 1 to 4 s, run and find the key refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // the streamer goes live again with a new key: its full batch goes at once
        Calls.run("host.CompanionApp.goLive(\"sk-renewed\", \"device-3\")");
        answered();
        Calls.run(events(200));
        // A single upload for the new key shows the refused key's pending batches no longer hold
        // new ones back.
        assertEquals(1, uploadsFor("sk-renewed", Duration.ZERO).size());
    }

    @Test
    public void eventsAreDroppedWhileTheChannelIsNotLive() throws Exception {
        StreamServer.start();
        // This key is never marked live on the stream server.
        launch("sk-offline", "device-2");
        Calls.run(W + "init(101, false)", "wait 2000", W + "pushEvent(\"kill\", \"{}\")");
        // The kill event is never uploaded for the offline key.
        assertTrue(uploadsFor("sk-offline", Duration.ofSeconds(30)).isEmpty());
    }
}
