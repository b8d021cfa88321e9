/*
 * Holds the vodka client settings, built either through the constructor with named defaults or
 * through a Builder whose setters each return the builder, so calls chain before build copies
 * every field into an immutable config. serverUrl is recomputed on each read by appending the
 * login path to httpServer, so an empty httpServer yields just the path.
 */
package com.ixtefen.android.vodka.model

class VodkaConfig(
    val httpServer: String = "",
    val serverId: Int = 0,
    val appKey: String = "",
    val appSecret: String = "",
    val logLevel: Int = VodkaLogLevel.Warning.value,
    val cachePath: String = "",
    val region: String = "",
    val isDebug: Boolean = false,
    val graphicQuality: Int = 0
) {
    // server_url = http_server + "/MajorLogin"
    val serverUrl: String
        get() = "$httpServer/MajorLogin"

    // Builder pattern class
    class Builder {
        /**
         * The builder default server differs from the constructor's empty default, so a config
         * built without setHttpServer still has a non-empty serverUrl.
         */
        private var httpServer: String = "http://203.0.113.10:39001"
        private var serverId: Int = 0
        private var appKey: String = ""
        private var appSecret: String = ""
        /**
         * Stored as a raw Int and never passed through VodkaLogLevel.normalize here, so unknown
         * values reach the config unchanged.
         */
        private var logLevel: Int = VodkaLogLevel.Warning.value
        private var cachePath: String = ""
        private var region: String = ""
        private var isDebug: Boolean = false
        private var graphicQuality: Int = 0

        fun setHttpServer(httpServer: String) = apply {
            this.httpServer = httpServer
        }

        fun setServerId(serverId: Int) = apply {
            this.serverId = serverId
        }

        fun setAppKey(appKey: String) = apply {
            this.appKey = appKey
        }

        fun setAppSecret(appSecret: String) = apply {
            this.appSecret = appSecret
        }

        fun setLogLevel(logLevel: Int) = apply {
            this.logLevel = logLevel
        }

        fun setCachePath(cachePath: String) = apply {
            this.cachePath = cachePath
        }

        fun setRegion(region: String) = apply {
            this.region = region
        }

        fun setIsDebug(isDebug: Boolean) = apply {
            this.isDebug = isDebug
        }

        fun setGraphicQuality(graphicQuality: Int) = apply {
            this.graphicQuality = graphicQuality
        }

        /**
         * Each call creates a fresh config from the current fields, so later setter calls leave
         * earlier builds untouched.
         */
        fun build(): VodkaConfig = VodkaConfig(
            httpServer = httpServer,
            serverId = serverId,
            appKey = appKey,
            appSecret = appSecret,
            logLevel = logLevel,
            cachePath = cachePath,
            region = region,
            isDebug = isDebug,
            graphicQuality = graphicQuality
        )
    }
}
