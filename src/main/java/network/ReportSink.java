/*
 * Sends the SDK's events (login, join, voice connect, voice quality) as the payloads in model/,
 * in JSON, by POST to each event report address the net configs give.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.EventType;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaJoinPayload;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.VodkaSignalingLoginPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceConnectPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceQualityPayload;

import java.io.IOException;

import logging.Logger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Every report method builds a payload and hands it to post. post drops the payload unless
 * reporting is active, and otherwise sends one asynchronous request per address; no method blocks
 * or returns a result.
 */
public class ReportSink {
    /**
     * Only ENTERED makes reportChannelState send the given error code.
     */
    public static final int CHANNEL_STATE_ENTERED = 0;
    public static final int CHANNEL_STATE_ENTERING = 1;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * The Gson and OkHttp instances are static, so every ReportSink shares one connection pool and
     * dispatcher.
     */
    private static final Gson GSON = new Gson();
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final Context context;
    private final VodkaNetConfigs netConfigs;
    private final String token;
    private final String accountId;
    private final String region;
    private final String appKey;
    private final String sdkVersion;
    private final String serverUrl;

    public ReportSink(Context context, VodkaNetConfigs netConfigs, String token, String accountId,
                      String region, String appKey, String sdkVersion, String serverUrl) {
        this.context = context;
        this.netConfigs = netConfigs;
        this.token = token;
        this.accountId = accountId;
        this.region = region;
        this.appKey = appKey;
        this.sdkVersion = sdkVersion;
        this.serverUrl = serverUrl;
    }

    public boolean isActive() {
        // Reporting needs the event-report switch on and at least one address. With null net
        // configs nothing is sent.
        return netConfigs != null && netConfigs.isEventReportEnable() && !netConfigs.getEventReportAddresses().isEmpty();
    }

    public void reportLoginResult(int responseCode, long durationMs) {
        JsonObject data = new JsonObject();
        // The login event is built as a JsonObject with snake_case keys instead of a payload
        // class.
        data.addProperty("account_id", accountId);
        data.addProperty("region", region);
        data.addProperty("app_key", appKey);
        data.addProperty("server_url", serverUrl);
        data.addProperty("response_code", responseCode);
        data.addProperty("duration_ms", durationMs);
        post(EventType.VodkaAuth, data);
    }

    public void reportChannelState(String channelId, int state, int durationMs, int errorCode, int reserved) {
        // Example: ENTERED with errorCode 0 sends 0, while ENTERING sends -1 whatever errorCode
        // is.
        post(EventType.VodkaJoin, new VodkaJoinPayload(accountId, valueOf(channelId), region, appKey,
                state == CHANNEL_STATE_ENTERED ? errorCode : -1, durationMs));
    }

    /** The channel was entered after durationMs. */
    public void reportChannelState(String channelId, int state, long durationMs) {
        // The long duration is narrowed to int for the payload, and the error code is always
        // SUCCESS.
        reportChannelState(channelId, state, (int) durationMs, ErrorCode.SUCCESS.getCode(), -1);
    }

    public void reportSignalingLogin(String channelId, String signalingIp, int signalingPort, boolean reconnect,
                                     int retryCount, long loginTimeMs, String result) {
        // reconnect is sent as 1 or 0, and the network type is read at the moment of the report.
        post(EventType.VodkaSignalingLogin, new VodkaSignalingLoginPayload(accountId, valueOf(channelId), region, appKey,
                valueOf(signalingIp), signalingPort, networkType(), reconnect ? 1 : 0, retryCount, loginTimeMs, valueOf(result)));
    }

    public void reportConnectState(String channelId, String remoteIp, int remotePort, int reconnectCount,
                                   long durationMs, boolean reconnecting, VodkaConnectState state) {
        // The second field is 0 only for CONNECTED and 1 for every other state, and the state's
        // own value is sent as well.
        post(EventType.VodkaVoiceConnect, new VodkaVoiceConnectPayload(accountId, valueOf(channelId), region, appKey,
                state == VodkaConnectState.CONNECTED ? 0 : 1, valueOf(remoteIp), remotePort, networkType(),
                reconnecting ? 1 : 0, reconnectCount, durationMs, state.getValue()));
    }

    public void reportVoiceQuality(String channelId, long packetsResent, long packetsSent, float lossRate,
                                   String remoteIp, int remotePort, double totalPacketSendDelay, double jitter,
                                   double totalPlayoutDelay, double jitterBufferDelay, double currentRoundTripTime,
                                   double totalRoundTripTime, double bbDelay, double ping, String audioRoute,
                                   String audioRouteDetail) {
        // The network type is appended last and is read when the report is built.
        post(EventType.VodkaVoiceQuality, new VodkaVoiceQualityPayload(accountId, valueOf(channelId), region, appKey,
                packetsResent, packetsSent, lossRate, valueOf(remoteIp), remotePort, totalPacketSendDelay, jitter,
                totalPlayoutDelay, jitterBufferDelay, currentRoundTripTime, totalRoundTripTime, bbDelay, ping,
                audioRoute, audioRouteDetail, networkType()));
    }

    private void post(EventType type, Object payload) {
        // isActive is checked for each event, so a change in the net configs applies to the next
        // report.
        if (!isActive()) {
            return;
        }
        JsonObject event = new JsonObject();
        // Every event shares one envelope: the event name, the SDK version, the token and the
        // payload under "data".
        event.addProperty("event", type.name());
        event.addProperty("sdk_version", sdkVersion);
        event.addProperty("token", token);
        event.add("data", GSON.toJsonTree(payload));
        // One body serves all addresses, since a body created from a string can be written once
        // for each request.
        RequestBody body = RequestBody.create(JSON, GSON.toJson(event));
        for (String address : netConfigs.getEventReportAddresses()) {
            try {
                // enqueue returns at once and the callback runs on OkHttp's threads. A failed
                // address is only logged and never retried.
                HTTP.newCall(new Request.Builder().url(address).post(body).build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.tag("ReportSink").debug("Report %s failed: %s", type, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Closing the response releases its connection; the status is not checked.
                        response.close();
                    }
                });
            } catch (IllegalArgumentException e) {
                // url() throws IllegalArgumentException for a malformed address, and catching it
                // per address lets the remaining addresses still be sent.
                Logger.tag("ReportSink").warn("Bad report address: %s", address);
            }
        }
    }

    private String networkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or missing capabilities for the active network gives
        // OTHER.
        NetworkCapabilities caps = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (caps == null) {
            return "OTHER";
        }
        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports
        // WIFI.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "WIFI"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "MOBILE" : "OTHER";
    }

    private static String valueOf(String value) {
        // Null strings become empty strings, which keeps nulls out of the payloads.
        return value == null ? "" : value;
    }
}
