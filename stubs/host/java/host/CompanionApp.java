/*
 * Stand-in for the stream service's companion app, installed beside the game under Robolectric:
 * its voice service (the Messenger protocol VoiceDataSender speaks: init, uninit, voice data,
 * request and release mic, answered with the mic state), registered so that bindService reaches
 * it, and going live, which tells the stream service the key is live and launches the game with
 * the stream key and device id.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.test.platform.app.InstrumentationRegistry;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CompanionApp {
    /** The companion app's release and test builds. */
    private static final String[] PACKAGES = {"com.mambet.tv", "com.mambet.tv.test"};
    private static final String ACTION_SEND_VOICE = "com.obriren.spark.action.SEND_VOICE";

    /** The voice service of the latest install. */
    public static VoiceService voice;

    private CompanionApp() {}

    /** Puts the voice service where the game's bindService finds it. */
    public static void install() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        voice = Robolectric.buildService(VoiceService.class).create().get();
        for (String pkg : PACKAGES) {
            Intent bind = new Intent(ACTION_SEND_VOICE).setPackage(pkg);
            shadow.setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(pkg, VoiceService.class.getName()), voice.onBind(bind));
        }
        // as on a device, unbinding does not report a disconnect
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The streamer goes live and the app brings the running game up with the stream's extras. */
    public static void goLive(String streamKey, String deviceId) {
        StreamServer.live(streamKey);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("MAMBET_STREAM_KEY", streamKey)
                .putExtra("MAMBET_DEVICE_ID", deviceId);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(UnityPlayer.currentActivity, launch);
    }

    public static class VoiceService extends Service {
        private static final int MSG_SDK_INIT = 7;
        private static final int MSG_SDK_UNINIT = 8;
        private static final int MSG_MIC_STATE = 9;
        private static final int MSG_ON_VOICE_DATA = 10;
        private static final int MSG_REQUEST_MIC = 11;
        private static final int MSG_RELEASE_MIC = 12;

        /** One line per message received, e.g. "init", "voice source 3: 2 samples at 48000 Hz". */
        public final List<String> received = new CopyOnWriteArrayList<>();
        private Messenger game;
        private boolean micOpen;

        private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SDK_INIT: game = msg.replyTo; note("init"); sendMicState(); break;
                    case MSG_SDK_UNINIT: game = null; note("uninit"); break;
                    case MSG_REQUEST_MIC: micOpen = true; note("request mic"); sendMicState(); break;
                    case MSG_RELEASE_MIC: micOpen = false; note("release mic"); sendMicState(); break;
                    case MSG_ON_VOICE_DATA: {
                        Object data = msg.getData().get("d");
                        int length = data instanceof byte[] ? ((byte[]) data).length : ((float[]) data).length;
                        note("voice source " + msg.arg1 + ": " + length
                                + (data instanceof byte[] ? " bytes" : " samples")
                                + " at " + msg.getData().getInt("s") + " Hz");
                        break;
                    }
                }
            }
        });

        @Override
        public IBinder onBind(Intent intent) {
            return messenger.getBinder();
        }

        private void note(String line) {
            received.add(line);
            System.out.println("voice service: " + line);
        }

        private void sendMicState() {
            if (game == null) return;
            try {
                game.send(Message.obtain(null, MSG_MIC_STATE, micOpen ? 1 : 0, 0));
            } catch (RemoteException e) {
                game = null;
            }
        }
    }
}
