/*
 * Batches game events into JSON reports and posts them to a remote server while a stream key is
 * set and the server reports the channel as streaming. A key arrives through handleIntent or
 * handleMambetInfo and is saved to shared preferences. Setting it starts a 30-second main-looper
 * poll that refreshes streamId and isStreaming and flushes a partly filled batch. pushEvent fills
 * the current SdkEventBuilder; a full batch is uploaded at once or queued behind a running upload,
 * and each finished upload sends the next queued batch. A 401 or 403 clears the key if it is still
 * the one that was sent, and pausing the last resumed activity stops the poll; batch state is
 * shared under lock.
 */
package com.obriren.gamesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MambetSdkLibrary implements Application.ActivityLifecycleCallbacks {

    /**
     * Caps the batches waiting behind a running upload; adding an eleventh drops the oldest one at
     * the head.
     */
    private static final int MAX_QUEUE_SIZE = 10;
    private static final int RETRY_INTERVAL_RANDOM = 3;
    private static final int RETRY_INTERVAL = 5;
    /**
     * Milliseconds, as passed to postDelayed.
     */
    private static final int POLLING_INTERVAL = 30000;
    /**
     * An item is retried at most this many times, then dropped.
     */
    private static final int MAX_RETRY_COUNT = 10;

    private static final String SERVER_URL = "https://booyah.live/api/v3";
    private static final String TEST_SERVER_URL = "https://test.connect.booyah.live/api/v3";
    /**
     * The %d is filled with gameId through String.format.
     */
    private static final String EVENT_PATH = "/reports/gameevents/%d/reports";
    private static final String POLLING_PATH = "/channel/check";

    private static final String PREF_NAME = "mambet_sdk";

    /**
     * Preference keys that keep the key and device id across restarts; the constructor reads them
     * back.
     */
    private static final String PREF_KEY_STREAM_KEY = "stream_key";
    private static final String PREF_KEY_DEVICE_ID = "device_id";

    /**
     * Intent extra names read by parseIntent and handleIntent.
     */
    private static final String KEY_STREAM_KEY = "MAMBET_STREAM_KEY";
    private static final String KEY_DEVICE_ID = "MAMBET_DEVICE_ID";

    private static final String TAG = "MambetSDK";

    /**
     * Volatile for the double-checked locking in init; null until init runs.
     */
    private static volatile MambetSdkLibrary instance = null;

    /**
     * Batch being filled by pushEvent, read and replaced only under lock; null until the next
     * event after a flush.
     */
    private SdkEventBuilder currentEventBuilder;

    private String streamKey;
    private String deviceId;
    /**
     * Taken from each successful channel check and copied into batches created after it.
     */
    private String streamId;
    private String packageVersion;
    /**
     * Empty until setCurrentAccountID; only batches created afterwards carry a new value.
     */
    private String gameAccountId = "";
    private int gameId;
    private boolean debugEnv;

    private final Object lock = new Object();

    /**
     * True while an upload chain (request, retries, queue drain) is running, so pushEvent queues
     * full batches instead of starting a second upload.
     */
    private volatile Boolean uploading = false;
    /**
     * While false, pushEvent drops events; set from poll responses and cleared when the key is
     * cleared.
     */
    private boolean isStreaming = false;

    /**
     * Retries made for the current item; adds five seconds to each retry delay and goes back to 0
     * on success, give-up or auth failure.
     */
    private int retryCount = 0;
    /**
     * Number of currently resumed activities; 0 means the app is in the background.
     */
    private int resumedCount = 0;

    /**
     * Maps each in-flight request to the key it was sent with, so an auth failure clears the key
     * only if no newer key was set meanwhile.
     */
    private ConcurrentHashMap<Request, String> requestStreamKeyMap = new ConcurrentHashMap<>();

    final Context context;
    final Gson gson;
    final OkHttpClient okHttpClient;

    private final Handler mainHandler;

    private final ConcurrentLinkedQueue<SdkEventBuilder> dataCacheQueue = new ConcurrentLinkedQueue<>();

    /**
     * Runs on the main looper: polls channel status, flushes the partial batch when no upload is
     * running, then reposts itself until removeCallbacks in setStreamKey or onActivityPaused.
     */
    private final Runnable scheduleTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                Log.d(TAG, "it time to check...");
                updateChannelStatus();

                if (currentEventBuilder != null && !uploading) {
                    uploadingAsync(currentEventBuilder.toString());
                    currentEventBuilder = null;
                }
            }

            mainHandler.postDelayed(this, POLLING_INTERVAL);
        }
    };

    /**
     * Registers for lifecycle callbacks so foreground tracking starts at once, and loads the
     * stored key and device id; polling for a stored key begins at the next foreground transition.
     * packageVersion stays null if the package lookup fails.
     */
    private MambetSdkLibrary(Application application, int gameId, boolean debugEnv) {
        this.context = application;
        this.gameId = gameId;
        this.debugEnv = debugEnv;

        gson = new Gson();
        application.registerActivityLifecycleCallbacks(this);
        okHttpClient = new OkHttpClient.Builder().build();
        mainHandler = new Handler(application.getMainLooper());

        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            packageVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        streamKey = getStreamKey();
        deviceId = getDeviceId();
    }

    /**
     * Caller holds lock; drops batches built under the previous key so they are not uploaded
     * later.
     */
    private void clearCache() {
        dataCacheQueue.clear();
        currentEventBuilder = null;
    }

    /**
     * Returns an empty string when nothing is stored.
     */
    private String getDeviceId() {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(PREF_KEY_DEVICE_ID, "");
    }

    /**
     * Null until init has run.
     */
    public static MambetSdkLibrary getInstance()
    {
        return instance;
    }

    /** The fixed hosts, unless the settings gamesdk.server_url / gamesdk.test_server_url name others. */
    private String getServerUrl() {
        return debugEnv ? System.getProperty("gamesdk.test_server_url", TEST_SERVER_URL)
                : System.getProperty("gamesdk.server_url", SERVER_URL);
    }

    private String getStreamKey() {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(PREF_KEY_STREAM_KEY, "");
    }

    /**
     * Must run on the main thread; once an instance exists, later calls and their arguments are
     * ignored.
     */
    public static void init(Application application, int gameId, boolean debugEnv)
    {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new AssertionError("should call init method on mainThread");
        }

        if (instance == null)
        {
            synchronized (MambetSdkLibrary.class)
            {
                if (instance == null)
                {
                    instance = new MambetSdkLibrary(application, gameId, debugEnv);
                }
            }
        }
    }

    /**
     * Missing extras give null fields; nothing is applied until the result is passed to
     * handleMambetInfo.
     */
    public static MambetInfo parseIntent(Intent intent) {
        String streamKey = intent.getStringExtra(MambetSdkLibrary.KEY_STREAM_KEY);
        String deviceId = intent.getStringExtra(MambetSdkLibrary.KEY_DEVICE_ID);

        return new MambetInfo(streamKey, deviceId);
    }

    /**
     * Schedules one retry on the main handler. The delay in ms is 1000 * (1 + 3 * random + 5 *
     * retryCount), taken before the count is raised: 1 to 4 s at count 0, 46 to 49 s at count 9.
     * On give-up the item is dropped and uploading goes false, so a later full batch or flush can
     * start a new chain.
     */
    private void retrySend(String item) {
        if (retryCount >= MAX_RETRY_COUNT) {
            Log.d(TAG, "reached max retry count, give up");
            uploading = false;
            retryCount = 0;
            return;
        }

        Log.e(TAG, "failed uploading events, retry after several seconds...");

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retryCount += 1;
                uploadingAsync(item);

                Log.d(TAG, "retry uploading events...");
            }
        }, (long) (1000.0 * ((1.0 + RETRY_INTERVAL_RANDOM * Math.random()) + RETRY_INTERVAL * retryCount)));
    }

    /**
     * Replaces the key and drops pending batches under lock, persists it, and restarts the poll.
     * It is called on the main thread from handleIntent and handleMambetInfo, and on OkHttp
     * callback threads after a 401 or 403.
     */
    private void setStreamKey(String key) {
        synchronized (lock) {
            streamKey = key;

            clearCache();
        }

        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_KEY_STREAM_KEY, key).apply();

        // Removing first keeps only one scheduleTask chain posted.
        mainHandler.removeCallbacks(scheduleTask);

        // An empty key stops polling; a non-empty one checks at once, then every POLLING_INTERVAL.
        if (TextUtils.isEmpty(streamKey)) {
            Log.d(TAG, "clear stream key, stop schedule");
            isStreaming = false;
        } else {
            updateChannelStatus();
            Log.d(TAG, "set stream key, start schedule");
            mainHandler.postDelayed(scheduleTask, POLLING_INTERVAL);
        }

    }

    /**
     * Posts the key and device id asynchronously and does nothing while the key is empty; the
     * response updates streamId and isStreaming on an OkHttp thread.
     */
    private void updateChannelStatus() {
        if (TextUtils.isEmpty(streamKey)) {
            return;
        }

        RequestBody requestBody = RequestBody.create(
                MediaType.get("application/json; charset=UTF-8"),
                gson.toJson(new CheckChannelRequest(streamKey, deviceId)));

        Request.Builder builder = new Request.Builder();
        builder.url(getServerUrl() + POLLING_PATH);
        builder.post(requestBody);
        Request request = builder.build();

        Call call = okHttpClient.newCall(request);

        // Recorded before enqueue so the callback can compare against the current key.
        requestStreamKeyMap.put(request, streamKey);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "polling status failed");

                requestStreamKeyMap.remove(call.request());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    if (response.body() == null) {
                        Log.d(TAG, "empty response");
                        return;
                    }
                    try {
                        CheckChannelResponse checkChannelResponse = gson.fromJson(response.body().string(), CheckChannelResponse.class);

                        streamId = checkChannelResponse.getStreamId();
                        // Status 0 means not streaming; any other value counts as streaming.
                        isStreaming = checkChannelResponse.getStatus() != 0;

                        Log.d(TAG, "is streaming " + isStreaming);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "can't parse response");
                    }
                } else {
                    // The body is not read on failure, so it is closed here to release the
                    // connection.
                    response.close();
                    if (response.code() == 403 || response.code() == 401) {
                        Log.d(TAG, response.code() + " received, clear token");

                        // only clear the key if it is still the one this request was sent with
                        if (TextUtils.equals(requestStreamKeyMap.get(call.request()), streamKey)) {
                            setStreamKey("");
                        }

                    }
                }

                requestStreamKeyMap.remove(call.request());
            }
        });

    }


    /**
     * Posts one serialized batch; the chain goes on through retrySend or by draining
     * dataCacheQueue on completion. An empty key ends the chain instead.
     */
    private void uploadingAsync(String item) {

        // A retry or queue drain that finds the key cleared ends the chain, so later batches can start.
        if (TextUtils.isEmpty(streamKey)) {
            uploading = false;
            retryCount = 0;
            return;
        }
        // Set before the request goes out so concurrent pushEvent calls queue rather than start
        // another upload.
        uploading = true;

        RequestBody requestBody = RequestBody.create(
                MediaType.get("application/json; charset=UTF-8"),
                item);

        Request.Builder builder = new Request.Builder();
        // For gameId 42 this gives the base URL plus /reports/gameevents/42/reports.
        builder.url(getServerUrl() + String.format(EVENT_PATH, gameId));
        builder.post(requestBody);
        Request request = builder.build();

        Call call = okHttpClient.newCall(request);

        requestStreamKeyMap.put(request, streamKey);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures retry the same payload.
                retrySend(item);

                requestStreamKeyMap.remove(call.request());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status is read; the request's key entry is taken once for every path.
                response.close();
                String sentKey = requestStreamKeyMap.remove(call.request());
                if (response.isSuccessful()) {
                    Log.d(TAG, "upload events successful");
                } else {
                    Log.d(TAG, "upload events failed code:" + response.code());

                    if (response.code() == 403 || response.code() == 401) {
                        Log.d(TAG, response.code() + " received, clear token");

                        if (TextUtils.equals(sentKey, streamKey)) {
                            setStreamKey("");
                        }

                        // Auth failures end the chain with no retry; if the key matched,
                        // setStreamKey has already emptied the queue.
                        uploading = false;
                        retryCount = 0;
                        return;
                    }
                    // Only these server errors are retried; other failing codes such as 400 fall
                    // through and are treated as finished, moving on to the next batch.
                    if (response.code() == 500 || response.code() == 502 || response.code() == 503 || response.code() == 504) {
                        retrySend(item);
                        return;
                    }
                }

                // Reached on success or on a failing code that is not retried.
                retryCount = 0;

                // Under the lock pushEvent queues with, so a batch queued meanwhile is not stranded.
                synchronized (lock) {
                    if (!dataCacheQueue.isEmpty()) {
                        Log.d(TAG, "continue uploading events...");

                        final SdkEventBuilder poll = dataCacheQueue.poll();
                        if (poll != null) {
                            uploadingAsync(poll.toString());
                        }
                    } else {
                        Log.d(TAG, "events uploaded");
                        uploading = false;
                    }
                }
            }
        });
    }

    /**
     * Main thread only. An intent without a key is ignored, so a missing extra never clears an
     * existing key; the device id is saved before setStreamKey starts the first check that sends
     * it.
     */
    public void handleIntent(Intent intent) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new AssertionError("should call handle intent method on mainThread");
        }

        String streamKey = intent.getStringExtra(KEY_STREAM_KEY);

        if (!TextUtils.isEmpty(streamKey)) {
            deviceId = intent.getStringExtra(KEY_DEVICE_ID);

            SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            preferences.edit().putString(PREF_KEY_DEVICE_ID, deviceId).apply();

            setStreamKey(streamKey);
        }
    }

    /**
     * Same as handleIntent, for values already taken out by parseIntent.
     */
    public void handleMambetInfo(MambetInfo mambetInfo) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new AssertionError("should call handle intent method on mainThread");
        }

        String streamKey = mambetInfo.getStreamKey();

        if (!TextUtils.isEmpty(streamKey)) {
            deviceId = mambetInfo.getDeviceId();

            SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            preferences.edit().putString(PREF_KEY_DEVICE_ID, deviceId).apply();

            setStreamKey(streamKey);
        }
    }

    //ActivityLifecycleCallbacks 实现
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * On the move from no resumed activity to one, a set key gets an immediate check and a fresh
     * poll schedule.
     */
    @Override
    public void onActivityResumed(Activity activity)
    {
        if (resumedCount == 0)
        {
            Log.d(TAG, "app goes foreground");

            if (!TextUtils.isEmpty(streamKey)) {
                mainHandler.removeCallbacks(scheduleTask);
                updateChannelStatus();
                mainHandler.postDelayed(scheduleTask, POLLING_INTERVAL);
            }
        }

        // Paired with the decrement in onActivityPaused.
        resumedCount++;
    }

    /**
     * When the last resumed activity pauses, polling stops and a partial batch is flushed if no
     * upload is running; that upload finishes in the background.
     */
    @Override
    public void onActivityPaused(Activity activity)
    {
        resumedCount--;

        synchronized (lock) {
            Log.d(TAG, "onPaused");

            if (resumedCount == 0) {
                Log.d(TAG, "app goes background");

                mainHandler.removeCallbacks(scheduleTask);

                if (currentEventBuilder != null && !uploading) {
                    uploadingAsync(currentEventBuilder.toString());

                    currentEventBuilder = null;
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
    //结束 ActivityLifecycleCallbacks 实现

    //SDK API

    public void pushEvent(String eventType, Parcelable eventInfo) {
        // Gson turns the object's fields into the JSON payload.
        pushEvent(eventType, gson.toJson(eventInfo));
    }

    /**
     * Dropped silently without a key or while not streaming. Each event gets the current time; a
     * batch is created lazily with the session values at that moment. When addEvent reports 200
     * events the batch is uploaded directly if idle, otherwise queued.
     */
    public void pushEvent(String eventType, String jsonStr) {
        if(TextUtils.isEmpty(streamKey)) {
            return;
        }

        if(!isStreaming) {
            return;
        }

        String newEvent = new GameEventBuilder(eventType, System.currentTimeMillis(), jsonStr).toString();

        synchronized (lock) {
            if (currentEventBuilder == null) {
                currentEventBuilder = new SdkEventBuilder(context.getPackageName(), streamId, streamKey, packageVersion, gameAccountId, deviceId);
            }

            if (currentEventBuilder.addEvent(newEvent)) {
                if (!uploading) {
                    Log.d(TAG, "reach max count, start uploading events...");
                    uploadingAsync(currentEventBuilder.toString());
                } else {
                    dataCacheQueue.add(currentEventBuilder);
                    // With 10 already queued, the add makes 11 and poll removes the oldest.
                    if (dataCacheQueue.size() > MAX_QUEUE_SIZE) {
                        dataCacheQueue.poll();
                    }

                    if (!uploading) {
                        Log.d(TAG, "queue not empty,start uploading events...");

                        final SdkEventBuilder poll = dataCacheQueue.poll();
                        if (poll != null) {
                            uploadingAsync(poll.toString());
                        }
                    }
                }
                // The full batch now belongs to the upload or the queue; the next event starts a
                // new one.
                currentEventBuilder = null;
            }
        }
    }

    /**
     * Not under lock; only batches created after this call carry the new id.
     */
    public void setCurrentAccountID(String account_id)
    {
        gameAccountId = account_id;
    }

    //结束SDK API

}
