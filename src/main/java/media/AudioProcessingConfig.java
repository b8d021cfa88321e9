/*
 * The audio processing chosen for one audio device module: the AEC algorithm resolved for the
 * route, the hardware effects handed to the module's builder, the source's constraints, the
 * AEC3 delay from the route cache, and a description for logs and diagnostics.
 */
package media;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import org.webrtc.MediaConstraints;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class AudioProcessingConfig {
    private final VodkaNetConfigs netConfigs;
    private final VodkaNetConfigs.AudioAecAlg aecAlg;
    /**
     * Null means no cached delay, so the AEC3 parameters keep their own delay.default_delay.
     */
    private Integer aec3DefaultDelay;
    /**
     * Both record sources stay -1 until setAudioRecordSource is called; describe formats them
     * either way.
     */
    private int configuredSource = -1;
    private int effectiveSource = -1;
    private String sourceReason = "";
    private boolean dynamicFecEnabled;

    public AudioProcessingConfig(VodkaNetConfigs netConfigs, VodkaNetConfigs.AudioAecAlg aecAlg) {
        this.netConfigs = netConfigs;
        this.aecAlg = aecAlg;
    }

    public VodkaNetConfigs.AudioAecAlg getAecAlg() {
        return aecAlg;
    }

    public boolean usesAec3() {
        // True for both AEC3 variants; any other algorithm leaves the AEC3 parameters empty.
        return aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3 || aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW;
    }

    public boolean isHardwareAecEnabled() {
        return aecAlg == VodkaNetConfigs.AudioAecAlg.HARDWARE;
    }

    public boolean isHardwareNsEnabled() {
        return netConfigs.getAudioNsAlg() == VodkaNetConfigs.AudioNsAlg.HARDWARE;
    }

    public boolean isAgcEnabled() {
        // On only when the AGC algorithm is not NONE and at least one of the two goog flags is
        // set; an algorithm with both flags false leaves AGC off.
        return netConfigs.getAudioAgcAlg() != VodkaNetConfigs.AudioAgcAlg.NONE
                && (netConfigs.isAudioGoogAutoGainControl() || netConfigs.isAudioGoogAutoGainControl2());
    }

    public void applyTo(JavaAudioDeviceModule.Builder builder) {
        // When hardware AEC or NS is chosen here, buildConstraints turns the matching software
        // constraint off, so the two never run together.
        builder.setUseHardwareAcousticEchoCanceler(isHardwareAecEnabled())
                .setUseHardwareNoiseSuppressor(isHardwareNsEnabled());
    }

    public void setAec3DefaultDelay(Integer delayBlocks) {
        aec3DefaultDelay = delayBlocks;
    }

    /** The AEC3 parameters the source gets, the cached route delay laid over them. */
    public String getAec3DelayConfig() {
        // Empty when AEC3 is not used, so describe prints empty parameters and buildConstraints
        // adds no parameters key.
        if (!usesAec3()) {
            return "";
        }
        // Copied into a LinkedHashMap, which keeps the source map's order and leaves the map from
        // netConfigs unchanged by the put below.
        Map<String, String> params = new LinkedHashMap<>(aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW
                ? netConfigs.getAudioGoogAEC3NewParams() : netConfigs.getAudioGoogAEC3Params());
        if (aec3DefaultDelay != null) {
            // Replaces any base delay.default_delay in place, or appends one; a cached 7, for
            // example, is sent as delay.default_delay=7.
            params.put("delay.default_delay", String.valueOf(aec3DefaultDelay));
        }
        return VodkaNetConfigs.formatKeyValueParams(params);
    }

    public void setAudioRecordSource(int configuredSource, int effectiveSource, String sourceReason) {
        this.configuredSource = configuredSource;
        this.effectiveSource = effectiveSource;
        this.sourceReason = sourceReason;
    }

    public void setDynamicFecEnabled(boolean enabled) {
        dynamicFecEnabled = enabled;
    }

    public MediaConstraints buildConstraints(EngineFeatures features) {
        MediaConstraints constraints = new MediaConstraints();
        // Software echo cancellation is on for every algorithm except NONE and HARDWARE, which
        // covers both AEC3 variants.
        boolean softwareAec = aecAlg != VodkaNetConfigs.AudioAecAlg.NONE && !isHardwareAecEnabled();
        add(constraints, "googEchoCancellation", softwareAec);
        add(constraints, "googAutoGainControl", isAgcEnabled());
        // Software noise suppression needs the goog flag on, an NS algorithm other than NONE, and
        // no hardware suppressor.
        add(constraints, "googNoiseSuppression", netConfigs.isAudioGoogNoiseSuppression()
                && netConfigs.getAudioNsAlg() != VodkaNetConfigs.AudioNsAlg.NONE && !isHardwareNsEnabled());
        add(constraints, "googHighpassFilter", netConfigs.isAudioGoogHighpassFilter());
        // Calls name() on the algorithm, so aecAlg must not be null by the time constraints are
        // built.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("vodkaAecAlg", aecAlg.name()));
        if (usesAec3()) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("vodkaAec3Params", getAec3DelayConfig()));
        }
        // Set from EngineFeatures, independent of the network configs.
        add(constraints, "vodkaPcmDump", features.isDumpConfigured());
        return constraints;
    }

    public String describe() {
        // Shows both the resolved algorithm and the configured one, which differ when the route
        // overrides the configuration.
        return "AEC: " + aecAlg + " (configured " + netConfigs.getAudioAecAlg() + ", hardware " + isHardwareAecEnabled() + ")\n"
                + "AEC3 params: " + getAec3DelayConfig() + "\n"
                + "AGC: " + netConfigs.getAudioAgcAlg() + " (enabled " + isAgcEnabled() + ")\n"
                + "NS: " + netConfigs.getAudioNsAlg() + " (level " + netConfigs.getAudioGoogNoiseSuppressionLevel()
                + ", hardware " + isHardwareNsEnabled() + ")\n"
                + "Record source: " + VodkaNetConfigs.formatAudioRecordSource(effectiveSource)
                + " (configured " + VodkaNetConfigs.formatAudioRecordSource(configuredSource) + ", " + sourceReason + ")\n"
                + "Opus: " + netConfigs.getAudioOpusSampleRate() + " Hz, complexity " + netConfigs.getAudioOpusComplexity()
                + ", ptime " + netConfigs.getAudioPtime() + " ms\n"
                + "Dynamic FEC: " + dynamicFecEnabled;
    }

    private static void add(MediaConstraints constraints, String key, boolean value) {
        // Every flag is sent as mandatory, written as the text true or false.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair(key, String.valueOf(value)));
    }
}
