/*
 * Whether this device can record from a microphone now: it has one and RECORD_AUDIO is granted.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class MicrophoneUtils {
    private MicrophoneUtils() {
    }

    public static boolean isMicrophoneUsable(Context context) {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }
}
