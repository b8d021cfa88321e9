/*
 * Part of the stand-ins for the voice changer's native libraries (see ShadowFFVoiceMagicVoiceChanger):
 * 16-bit mono PCM samples, in WAV files (a file without a RIFF header is read as raw 16 kHz PCM),
 * and the tone that stands for a sound effect or a voice.
 */
package host.ffvoice;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public final class Wav {
    public final short[] samples;
    public final int rate;

    public Wav(short[] samples, int rate) {
        this.samples = samples;
        this.rate = rate;
    }

    public static Wav read(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 44 || b.getInt(0) != 0x46464952) return new Wav(toShorts(b.array(), b.limit()), 16000);
        int rate = b.getInt(24);
        int pos = 12;
        while (pos + 8 <= b.limit()) {
            int id = b.getInt(pos);
            int size = b.getInt(pos + 4);
            if (id == 0x61746164) {
                byte[] data = new byte[Math.min(size, b.limit() - pos - 8)];
                b.position(pos + 8);
                b.get(data);
                return new Wav(toShorts(data, data.length), rate);
            }
            pos += 8 + size;
        }
        throw new IOException("no data in " + file);
    }

    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + samples.length * 2).putInt(0x45564157);
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        b.putInt(0x61746164).putInt(samples.length * 2);
        for (short s : samples) b.putShort(s);
        return b.array();
    }

    public void write(File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        Files.write(file.toPath(), toBytes());
    }

    public int durationMs() {
        return (int) (samples.length * 1000L / rate);
    }

    public static short[] toShorts(byte[] pcm, int length) {
        short[] out = new short[length / 2];
        ByteBuffer.wrap(pcm, 0, out.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    public static byte[] toBytes(short[] samples, int offset, int count) {
        ByteBuffer b = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(samples, offset, count);
        return b.array();
    }

    /** Sample `index` of a tone at hz with two overtones: a voice or a sound effect. */
    public static short tone(double hz, long index, int rate, double amplitude) {
        double t = 2 * Math.PI * hz * index / rate;
        return (short) (amplitude * (Math.sin(t) + 0.5 * Math.sin(2 * t) + 0.25 * Math.sin(3 * t)) / 1.75);
    }
}
