/*
 * Resolves integer log levels to named levels, falling back to Warning for unknown integers, and
 * converts them to Android Log priorities.
 */
package com.ixtefen.android.vodka.model

import android.util.Log

/**
 * Common vodka logging levels.
 */
enum class VodkaLogLevel(val value: Int) {
    Verbose(0),
    Debug(1),
    Info(2),
    Warning(3),
    Error(4),
    Fatal(5);

    companion object {
        private fun fromValue(value: Int): VodkaLogLevel = entries.firstOrNull { it.value == value } ?: Warning

        /**
         * Normalize incoming log levels to a known value; unknown values become Warning.
         */
        fun normalize(value: Int): Int = fromValue(value).value

        /**
         * Map vodka log levels to Android Log priority values.
         */
        fun mapVodkaLogLevelToAndroid(value: Int): Int = when (fromValue(value)) {
            // Android priorities run from VERBOSE 2 to ASSERT 7, so each level shifts up by two:
            // Error 4 gives 6, and unknown 9 gives Warning's 5.
            Verbose -> Log.VERBOSE
            Debug -> Log.DEBUG
            Info -> Log.INFO
            Warning -> Log.WARN
            Error -> Log.ERROR
            Fatal -> Log.ASSERT
        }
    }
}
