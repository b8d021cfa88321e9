/*
 * One frame of captured 16-bit PCM with its format.
 */
package frame;

public class AudioFrame {
    public final byte[] data;
    public final int sampleRate;
    public final int channelCount;

    public AudioFrame(byte[] data, int sampleRate, int channelCount) {
        this.data = data;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }
}
