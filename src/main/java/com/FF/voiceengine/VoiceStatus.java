/*
 * Plain mutable holder for a volume level and echo and howl flags, which start at zero and false.
 */
package com.FF.voiceengine;

public class VoiceStatus {
    public int volumeLevel = 0;
    public boolean hasEcho = false;
    public boolean hasHowl = false;
}
