/* Stand-in for WebRTC's MediaStream (org.webrtc), which no registry here serves: a remote stream, announced from an msid line, with its audio tracks. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
