/*
 * Part of the Android host (a Robolectric shadow): Robolectric's MediaPlayer plays a clip only
 * once it knows the clip's length. Like a device's decoder, this one reads that length from the
 * clip's MP4 header (the mvhd box) when the player is given an asset's file descriptor.
 */
package host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@Implements(MediaPlayer.class)
public class ShadowVideoPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        ByteBuffer clip = ByteBuffer.allocate((int) length);
        // The stream is left open: the descriptor belongs to the caller.
        new FileInputStream(fd).getChannel().read(clip, offset);
        int box = new String(clip.array(), StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (box >= 0) {
            // version 0: 4-byte times, timescale, 4-byte duration; version 1: 8-byte times and duration
            boolean v1 = clip.get(box + 4) == 1;
            long timescale = clip.getInt(box + (v1 ? 24 : 16)) & 0xFFFFFFFFL;
            long duration = v1 ? clip.getLong(box + 28) : clip.getInt(box + 20) & 0xFFFFFFFFL;
            addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo((int) (duration * 1000 / timescale), 0));
        }
        super.setDataSource(fd, offset, length);
    }
}
