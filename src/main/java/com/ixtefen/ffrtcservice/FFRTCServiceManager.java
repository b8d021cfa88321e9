package com.ixtefen.ffrtcservice;

/**
 * Provides APIs start in background RTC
 *
 */

public class FFRTCServiceManager {
    /**
     * Start in background RTC
     *
     * @param channel RTC channel to join
     * @param token   RTC token
     */
    public static void startInBackgroundRTC(String channel, String token) {
        // No checks here: channel and token, even null or empty, go straight to
        // FFRTCService.start.
        FFRTCService.start(channel, token);
    }

    /**
     * Stop in background RTC
     */
    public static void stopInBackgroundRTC() {
        FFRTCService.stop();
    }
}
