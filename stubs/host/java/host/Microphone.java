/*
 * Stand-in for the player at the device's microphone, which Robolectric's AudioRecord hears
 * (silence unless told): speak(ms) is a loud voice (a 200 Hz tone) for that long from now, and
 * allowRecording() is the player's answer to the record permission dialog.
 */
package host;

import android.Manifest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

public final class Microphone {
    private static volatile long voiceUntilNanos;

    private Microphone() {}

    public static void speak(long millis) {
        voiceUntilNanos = System.nanoTime() + millis * 1_000_000L;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                boolean voice = System.nanoTime() < voiceUntilNanos;
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short value = voice ? (short) (8000 * Math.sin(2 * Math.PI * 200 * sample / record.getSampleRate())) : 0;
                    buffer[i] = (byte) value;
                    buffer[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    public static void allowRecording() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }
}
