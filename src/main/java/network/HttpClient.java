/*
 * The HTTP login: POST {httpServer}/MajorLogin with a CSMajorLoginReq; the CSMajorLoginResp's
 * token, signalling address and settings become a LoginResponseResult and its VodkaNetConfigs.
 */
package network;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import protohttp.Http;

/**
 * Each login call is a separate blocking request on the one shared client.
 */
public class HttpClient {
    private static final MediaType PROTOBUF = MediaType.get("application/x-protobuf");
    private final VodkaConfig config;
    private final String sdkVersion;
    /**
     * callTimeout bounds the whole call, including connect, write and reading the answer, at 10
     * seconds.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build();

    public HttpClient(VodkaConfig config, String sdkVersion) {
        this.config = config;
        this.sdkVersion = sdkVersion;
    }

    /** Blocks until the server answers; an unreachable server or a bad answer is MAJOR_LOGIN_FAILED. */
    public LoginResponseResult login(String accountId) {
        // The start time is taken before the request is built, so durationTime covers the whole
        // login, failures included.
        long start = System.currentTimeMillis();
        Http.CSMajorLoginReq req = Http.CSMajorLoginReq.newBuilder()
                .setAccountId(accountId)
                .setAppKey(config.getAppKey())
                .setServerId(config.getServerId())
                .setRegion(config.getRegion())
                .setSdkVersion(sdkVersion)
                .build();
        // The server URL is used exactly as configured, with no path added.
        Request request = new Request.Builder()
                .url(config.getServerUrl())
                .post(RequestBody.create(PROTOBUF, req.toByteArray()))
                .build();
        LoginResponseResult result;
        // This stays 0 when no HTTP answer arrived, so a responseCode of 0 marks a network
        // failure.
        int status = 0;
        try (Response response = http.newCall(request).execute()) {
            status = response.code();
            // A non-2xx status or a missing body fails before parsing, with the status as the
            // message, e.g. "HTTP 503".
            if (!response.isSuccessful() || response.body() == null) {
                result = new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, "HTTP " + status);
            } else {
                // A body that is not a valid CSMajorLoginResp makes parseFrom throw an
                // IOException, which the catch turns into MAJOR_LOGIN_FAILED.
                Http.CSMajorLoginResp resp = Http.CSMajorLoginResp.parseFrom(response.body().bytes());
                // A failed server code keeps the server's message but is reported under
                // MAJOR_LOGIN_FAILED, not the server's own code.
                if (resp.getCode() != ErrorCode.SUCCESS.getCode()) {
                    result = new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, resp.getMsg());
                } else {
                    result = new LoginResponseResult(ErrorCode.SUCCESS, resp.getMsg());
                    // data is filled only on success, with the token, the signalling address and
                    // net configs built from the same response.
                    result.data = new LoginResponseResult.Data();
                    result.data.token = resp.getToken();
                    result.data.signalingIP = resp.getSignalingIp();
                    result.data.signalingPort = resp.getSignalingPort();
                    result.data.netConfigs = new VodkaNetConfigs();
                    result.data.netConfigs.updateData(resp);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            result = new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, String.valueOf(e.getMessage()));
        }
        // Both fields are set after the try for every outcome, so failed logins carry a status and
        // a duration too.
        result.responseCode = status;
        result.durationTime = System.currentTimeMillis() - start;
        return result;
    }
}
