/*
 * Enumerates five event kinds; reordering entries changes their ordinal values.
 */
package com.ixtefen.android.vodka.model

enum class EventType {
    VodkaSignalingLogin,
    VodkaVoiceConnect,
    VodkaVoiceQuality,
    VodkaAuth,
    VodkaJoin
}
