/*
 * The default AEC3 tuning of the AEC3_NEW algorithm, as '#'-separated key=value pairs.
 */
package com.ixtefen.android.vodka.model;

public final class VodkaAEC3Config {
    public static final String AUDIO_GOOG_AEC3_NEW_PARAM = String.join(
            "#",
            "delay.default_delay=5",
            "delay.down_sampling_factor=4",
            "filter.refined.length_blocks=13",
            "suppressor.normal_tuning.mask_lf.enr_transparent=0.3"
    );

    private VodkaAEC3Config() {
    }
}
