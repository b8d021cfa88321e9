/*
 * Rewrites the local SDP to the server's net configs: the Opus fmtp parameters, the RTP header
 * extensions that are switched on, the ptime, and with SDP compression only the configured
 * payload type kept in each audio section.
 */
package util;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SdpFormatter {
    /**
     * extensionEnabled matches these by substring, so the two short names match any extmap URI
     * that contains them, whatever its full form.
     */
    private static final String AUDIO_LEVEL = "urn:ietf:params:rtp-hdrext:ssrc-audio-level";
    private static final String ABS_SEND_TIME = "abs-send-time";
    private static final String TRANSPORT_CC = "transport-wide-cc";

    private SdpFormatter() {
    }

    /**
     * Each value is written with String.valueOf in the order put here, and formatParams keeps that
     * order for keys not already on the fmtp line.
     */
    public static Map<String, String> buildFmtpParams(VodkaNetConfigs configs) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("maxplaybackrate", String.valueOf(configs.getAudioOpusMaxPlaybackRate()));
        params.put("maxaveragebitrate", String.valueOf(configs.getAudioOpusMaxAverageBitRate()));
        params.put("useinbandfec", String.valueOf(configs.getAudioOpusUseInbandFec()));
        params.put("sprop-stereo", String.valueOf(configs.getAudioOpusSpropStereo()));
        params.put("stereo", String.valueOf(configs.getAudioOpusStereo()));
        params.put("usedtx", String.valueOf(configs.getAudioOpusUseDtx()));
        return params;
    }

    /** Lays attrs over the fmtp line of the payload type, adding the line after its rtpmap if missing. */
    public static String applyFmtp(String sdp, int payloadType, Map<String, String> attrs) {
        String fmtp = "a=fmtp:" + payloadType + " ";
        String rtpmap = "a=rtpmap:" + payloadType + " ";
        List<String> out = new ArrayList<>();
        List<String> lines = lines(sdp);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith(fmtp)) {
                // Keys already on the line keep their place and value unless attrs has them, and
                // new keys go at the end; for example "minptime=10;useinbandfec=0" with
                // useinbandfec=1 becomes "minptime=10;useinbandfec=1".
                out.add(fmtp + formatParams(line.substring(fmtp.length()), attrs));
            } else {
                out.add(line);
                // An fmtp line counts as present only if it is one or two lines after the rtpmap;
                // when none is there, a new one built from attrs alone follows the rtpmap
                // directly.
                boolean hasFmtp = i + 1 < lines.size() && lines.get(i + 1).startsWith(fmtp)
                        || i + 2 < lines.size() && lines.get(i + 2).startsWith(fmtp);
                if (line.startsWith(rtpmap) && !hasFmtp) {
                    out.add(fmtp + formatParams("", attrs));
                }
            }
        }
        return join(out);
    }

    public static String applyNetConfig(String sdp, VodkaNetConfigs configs) {
        String payloadType = String.valueOf(configs.getAudioPayloadType());
        String ptime = "a=ptime:" + configs.getAudioPtime();
        List<String> out = new ArrayList<>();
        boolean audio = false;
        for (String line : lines(sdp)) {
            // The audio flag holds until the next m= line, so every attribute line below knows
            // which section it is in.
            if (line.startsWith("m=")) {
                audio = line.startsWith("m=audio");
                if (audio && configs.isAudioSdpCompressEnable()) {
                    String[] parts = line.split(" ");
                    // Only the first three fields are kept before the payload type, so "m=audio 9
                    // UDP/TLS/RTP/SAVPF 111 63 0" with payload type 111 becomes "m=audio 9
                    // UDP/TLS/RTP/SAVPF 111"; an m=audio line with fewer than three fields throws
                    // here.
                    line = parts[0] + " " + parts[1] + " " + parts[2] + " " + payloadType;
                }
            } else if (line.startsWith("a=extmap:") && !extensionEnabled(line, configs)
                    || line.startsWith("a=rtcp-fb:") && line.endsWith("transport-cc") && !configs.isAudioRtpExtensionTransportCcEnabled()
                    || line.startsWith("a=ptime:")
                    || audio && configs.isAudioSdpCompressEnable() && isOtherCodecLine(line, payloadType)) {
                // Every ptime line is dropped in every section, and a single one comes back right
                // after the configured payload type's fmtp line in each audio section, so an audio
                // section without that fmtp line ends up with no ptime.
                continue;
            }
            out.add(line);
            if (audio && line.startsWith("a=fmtp:" + payloadType + " ")) {
                out.add(ptime);
            }
        }
        return join(out);
    }

    /** The extmap lines of the SDP, for logs. */
    public static String describeExtmap(String sdp) {
        List<String> extmaps = new ArrayList<>();
        for (String line : lines(sdp)) {
            if (line.startsWith("a=extmap:")) {
                // Nine is the length of "a=extmap:", so only the id and URI part is listed.
                extmaps.add(line.substring(9));
            }
        }
        return extmaps.toString();
    }

    private static boolean extensionEnabled(String line, VodkaNetConfigs configs) {
        if (line.contains(AUDIO_LEVEL)) {
            return configs.isAudioRtpExtensionAudioLevelEnabled();
        }
        if (line.contains(ABS_SEND_TIME)) {
            return configs.isAudioRtpExtensionAbsSendTimeEnabled();
        }
        if (line.contains(TRANSPORT_CC)) {
            return configs.isAudioRtpExtensionTransportCcEnabled();
        }
        return true;
    }

    /**
     * Lines other than rtpmap, fmtp and rtcp-fb are never dropped here; the trailing space keeps
     * payload type 111 from matching a line for 1110.
     */
    private static boolean isOtherCodecLine(String line, String payloadType) {
        for (String prefix : new String[]{"a=rtpmap:", "a=fmtp:", "a=rtcp-fb:"}) {
            if (line.startsWith(prefix)) {
                return !line.startsWith(prefix + payloadType + " ");
            }
        }
        return false;
    }

    private static String formatParams(String existing, Map<String, String> attrs) {
        Map<String, String> params = new LinkedHashMap<>();
        // Pieces without '=' or with nothing before it are skipped, so an empty string adds no
        // keys.
        for (String pair : existing.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        params.putAll(attrs);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            text.append(text.length() > 0 ? ";" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }

    private static List<String> lines(String sdp) {
        List<String> lines = new ArrayList<>();
        // Both CRLF and LF endings are accepted and blank lines removed; join puts the lines back
        // with CRLF and a final CRLF.
        for (String line : sdp.split("\r?\n")) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String join(List<String> lines) {
        return String.join("\r\n", lines) + "\r\n";
    }
}
