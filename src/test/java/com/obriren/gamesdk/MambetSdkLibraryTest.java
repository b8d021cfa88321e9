package com.obriren.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.soldanor.freefireth.FFMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import host.Calls;
import host.StreamServer;

import static com.soldanor.freefireth.mambetwrapper.MambetWrapperTest.uploadsFor;

@RunWith(RobolectricTestRunner.class)
public class MambetSdkLibraryTest {
    private static final String W = "com.soldanor.freefireth.mambetwrapper.MambetWrapper.";

    /** The companion app launches the game with a stream key and device id. */
    private static void launch(String streamKey, String deviceId) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("MAMBET_STREAM_KEY", streamKey).putExtra("MAMBET_DEVICE_ID", deviceId);
        Robolectric.buildActivity(FFMainActivity.class, launch).setup();
    }

    @Test
    public void aLaunchIntentStreamKeyIsHandledOnCreateAndAFullBatchGoesAtOnce() throws Exception {
        StreamServer.start();
        StreamServer.live("sk-launch");
        launch("sk-launch", "device-1");
        String[] lines = new String[202];
        lines[0] = W + "init(101, false)";
        lines[1] = "wait 2000";
        for (int i = 2; i < lines.length; i++) lines[i] = W + "pushEvent(\"tick\", \"{}\")";
        Calls.run(lines);

        List<String> uploads = uploadsFor("sk-launch", Duration.ZERO);
        assertEquals(1, uploads.size());
        assertEquals(200, uploads.get(0).split("\"type\":\"tick\"").length - 1);
    }

    @Test
    public void eventsAreDroppedWhileTheChannelIsNotLive() throws Exception {
        StreamServer.start();
        launch("sk-offline", "device-2");
        Calls.run(W + "init(101, false)", "wait 2000", W + "pushEvent(\"kill\", \"{}\")");
        assertTrue(uploadsFor("sk-offline", Duration.ofSeconds(30)).isEmpty());
    }
}
