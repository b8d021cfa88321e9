package com.soldanor.freefireth.mambetwrapper;

/**
 * Reused payload reported back to Unity after an audio buffer is handed to the voice sender.
 */
class AudioDataSent {
    public int id; // audio id
    public int length; // audio length
}
