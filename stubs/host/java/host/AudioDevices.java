/*
 * Stand-in for the device's clock and audio hardware, which Robolectric does not play: a Robolectric
 * plugin (named in META-INF/services, stubs/host/resources) that sets them up before each test and
 * each ./run, so that
 * - the clock shows today's date (Robolectric's starts at 1970),
 * - the microphone (Robolectric's AudioRecord) hears the player's voice, a tone at voiceHz with two
 *   overtones, in real time; after speak(ms), only for that long,
 * - the speaker (Robolectric's AudioTrack) plays what is written in real time and keeps the last
 *   second of it (played()),
 * - the media player (Robolectric's MediaPlayer) knows a WAV file's length,
 * - and the player's answer to the record permission dialog (allowRecording()), which the activity
 *   that asked gets.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import host.ffvoice.ShadowFFVoiceMagicVoiceChanger;
import host.ffvoice.Wav;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class AudioDevices implements TestEnvironmentLifecyclePlugin {
    /** The pitch of the player's voice, in Hz; 150 at each start. */
    public static volatile double voiceHz;

    private static final int KEEP_BYTES = 16000 * 2;
    private static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private static long heard;
    private static volatile long voiceUntilNanos;
    /** When the microphone's next block is due; it may fall behind by its 100 ms buffer at most. */
    private static long micDueNanos;

    @Override
    public void onSetupApplicationState() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        voiceHz = 150;
        voiceUntilNanos = Long.MAX_VALUE;
        synchronized (played) {
            played.reset();
        }
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                return listen(record, buffer, offset, size);
            }
        });
        ShadowAudioTrack.addAudioDataListener(AudioDevices::play);
        ShadowMediaPlayer.setMediaInfoProvider(AudioDevices::mediaInfo);
    }

    /** The last second played (16-bit PCM). */
    public static byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    /** The pitch (Hz) that the player hears in the last second played, 0 for none. */
    public static double playedPitch() {
        byte[] pcm = played();
        return ShadowFFVoiceMagicVoiceChanger.averagePitch(Wav.toShorts(pcm, pcm.length), 16000);
    }

    /** The player speaks for that long from now, then is quiet. */
    public static void speak(long millis) {
        voiceUntilNanos = System.nanoTime() + millis * 1_000_000L;
    }

    /** The player allows recording in the permission dialog; the game's activity, if it asked, gets the answer. */
    public static void allowRecording() {
        String record = Manifest.permission.RECORD_AUDIO;
        Application app = RuntimeEnvironment.getApplication();
        boolean asked = app.checkSelfPermission(record) != PackageManager.PERMISSION_GRANTED;
        Shadows.shadowOf(app).grantPermissions(record);
        Activity activity = UnityPlayer.currentActivity;
        ShadowActivity.PermissionsRequest request = activity == null ? null
                : Shadows.shadowOf(activity).getLastRequestedPermission();
        if (asked && request != null && Arrays.asList(request.requestedPermissions).contains(record)) {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    Arrays.stream(request.requestedPermissions).mapToInt(app::checkSelfPermission).toArray());
        }
    }

    /** The microphone: the voice goes on from recording to recording, and comes in real time. */
    private static synchronized int listen(AudioRecord record, byte[] buffer, int offset, int size) {
        int rate = record.getSampleRate();
        short[] samples = new short[size / 2];
        double amplitude = System.nanoTime() < voiceUntilNanos ? 8000 : 0;
        for (int i = 0; i < samples.length; i++) samples[i] = Wav.tone(voiceHz, heard++, rate, amplitude);
        System.arraycopy(Wav.toBytes(samples, 0, samples.length), 0, buffer, offset, samples.length * 2);
        long now = System.nanoTime();
        micDueNanos = Math.max(micDueNanos, now - 100_000_000L) + samples.length * 1_000_000_000L / rate;
        pace(Math.max(0, (micDueNanos - now) / 1_000_000L));
        return samples.length * 2;
    }

    private static void play(AudioTrack track, byte[] data, AudioFormat format) {
        synchronized (played) {
            played.write(data, 0, data.length);
            byte[] all = played.toByteArray();
            if (all.length > KEEP_BYTES) {
                played.reset();
                played.write(all, all.length - KEEP_BYTES, KEEP_BYTES);
            }
        }
        int bytesPerSecond = format.getSampleRate() * format.getChannelCount()
                * (format.getEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        pace(data.length * 1000L / bytesPerSecond);
    }

    private static void pace(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        try {
            return new ShadowMediaPlayer.MediaInfo(Wav.read(new File(path)).durationMs(), 0);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
