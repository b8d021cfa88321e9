/*
 * The device's audio route for voice chat: which output is active (headset, bluetooth, earpiece
 * or speaker), the requested mic flag, and the audio mode switch that follows it (communication
 * while the mic is on, normal otherwise). Mode switches run on the main thread; one still queued
 * can be cancelled by a newer request. A change of output is reported with the route before it.
 */
package route;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

public class AudioRouteManager {
    public interface HeadsetRouteCallback {
        void onRouteChanged(String previousRoute);
    }

    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean micEnabled;
    private volatile HeadsetRouteCallback headsetRouteCallback;
    private volatile String routeKey;
    private volatile String routeDetail = "unknown";
    private Runnable pendingUpdate;

    public AudioRouteManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            throw new IllegalStateException("No AudioManager");
        }
        routeKey = currentRoute();
        audioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                refreshRoute();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                refreshRoute();
            }
        }, handler);
    }

    public void setHeadsetRouteCallback(HeadsetRouteCallback callback) {
        headsetRouteCallback = callback;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getRouteDetail() {
        return routeDetail;
    }

    public boolean isHeadsetRoute() {
        return "headset".equals(routeKey) || "bluetooth".equals(routeKey);
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    /** A channel's configs arrived: the mode starts from normal until the mic is turned on. */
    public void updateChannelAudioMode(VodkaNetConfigs netConfigs) {
        micEnabled = false;
    }

    /** Queues the mode for the mic state on the main thread, then the playout switch, then done. */
    public synchronized void switchMicRoute(boolean enabled, String reason, Runnable playoutSwitch, Runnable done) {
        cancelPendingRouteUpdate();
        Runnable update = new Runnable() {
            @Override
            public void run() {
                synchronized (AudioRouteManager.this) {
                    if (pendingUpdate == this) {
                        pendingUpdate = null;
                    }
                }
                audioManager.setMode(enabled ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                if (playoutSwitch != null) {
                    playoutSwitch.run();
                }
                if (done != null) {
                    done.run();
                }
            }
        };
        pendingUpdate = update;
        handler.post(update);
    }

    public synchronized void cancelPendingRouteUpdate() {
        if (pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate);
            pendingUpdate = null;
        }
    }

    /** Ends the channel's audio: nothing queued, mic off, normal mode. */
    public void onChannelLeft() {
        cancelPendingRouteUpdate();
        micEnabled = false;
        handler.post(() -> audioManager.setMode(AudioManager.MODE_NORMAL));
    }

    private void refreshRoute() {
        String now = currentRoute();
        String previous = routeKey;
        if (!now.equals(previous)) {
            routeKey = now;
            HeadsetRouteCallback callback = headsetRouteCallback;
            if (callback != null) {
                callback.onRouteChanged(previous);
            }
        }
    }

    private String currentRoute() {
        String route = audioManager.isSpeakerphoneOn() ? "speaker" : "earpiece";
        String detail = route;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                route = "bluetooth";
            } else if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                route = "headset";
            } else {
                continue;
            }
            detail = String.valueOf(device.getProductName());
            break;
        }
        routeDetail = detail;
        return route;
    }
}
