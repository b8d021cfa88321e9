/*
 * Extends the Firebase C++ ListenerService so incoming messages still reach the base handler, and
 * also keeps a copy of each received message in SharedPreferences. handleIntent caches intents
 * with the receive action while the cache flag is on, which it is by default. cacheMessage turns
 * the intent extras into a string map and appends it to a JSON list stored under one preference
 * key. Static helpers read, replace or prune that list by message id and switch caching on or off.
 * Every append or prune reads the whole list, changes it, and writes it back.
 */
package com.soldanor.freefireth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FFFirebaseMessagingService extends ListenerService
{
    /**
     * Only intents with this action are cached.
     */
    private final static String INTENT_ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Holds the message id extra; cacheMessage requires it, and wipeMessages matches entries on
     * it.
     */
    private final static String INTENT_EXTRA_KEY_MSG_ID = "google.message_id";
    private final static String INTENT_EXTRA_KEY_SENT_TIME = "google.sent_time";
    private final static String LOG_TAG = "FF_FCM_SVC";

    /**
     * The preference file takes its name from the log tag.
     */
    private final static String SHARED_PREFS_NAME = LOG_TAG;
    private final static String SHARED_PREFS_KEY_RMT_MSG = "RMT_MSG";
    private final static String SHARED_PREFS_KEY_CACHE_RMT_MSG = "CACHE_RMT_MSG";

    public FFFirebaseMessagingService() { }

    /**
     * Stores the flag that shouldCacheRmtMsg reads; apply writes it asynchronously, but later
     * reads in the same process already see the new value.
     */
    public static void cacheRmtMsg(Context context, boolean flag)
    {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(SHARED_PREFS_KEY_CACHE_RMT_MSG, flag).apply();
    }

    /**
     * Returns null when nothing is stored or when the stored JSON cannot be parsed; a parse
     * failure is logged, not thrown.
     */
    public static List<FcmRmtMsg> getCachedMessages(Context context)
    {
        String contents = getCachedMessagesString(context);
        if (contents == null) return null;

        Gson gson = new Gson();
        List<FcmRmtMsg> messages = null;
        try
        {
            Type listType = new TypeToken<List<FcmRmtMsg>>() { }.getType();
            messages = gson.fromJson(contents, listType);
        }
        catch (Throwable e)
        {
            Log.e(LOG_TAG, "getCachedMessages: " + e.getMessage(), e);
        }

        return messages;
    }

    /**
     * Returns the raw JSON array text, or null when the key is absent.
     */
    public static String getCachedMessagesString(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(SHARED_PREFS_KEY_RMT_MSG, null);
    }

    /**
     * For a null or empty list, null is written, and putString with null removes the key, so
     * getCachedMessages then returns null. A serialization error also leaves contents null and so
     * clears the stored list.
     */
    public static void setCachedMessages(Context context, List<FcmRmtMsg> messages)
    {
        Gson gson = new Gson();
        String contents = null;
        try
        {
            contents = (messages == null || messages.isEmpty()) ? null : gson.toJson(messages);
        }
        catch (Throwable e)
        {
            Log.e(LOG_TAG, "setCachedMessages: " + e.getMessage(), e);
        }

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(SHARED_PREFS_KEY_RMT_MSG, contents).apply();
    }

    /**
     * Caching defaults to on until cacheRmtMsg(context, false) is called.
     */
    public static boolean shouldCacheRmtMsg(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(SHARED_PREFS_KEY_CACHE_RMT_MSG, true);
    }

    /**
     * Keeps every cached message whose id matches none of msgIds. For example, cached ids a, b, c
     * with msgIds {b} leaves a and c. Removing all of them clears the key. A null or empty msgIds,
     * or an empty cache, returns without writing.
     */
    public static void wipeMessages(Context context, String[] msgIds)
    {
        if (msgIds == null || msgIds.length <= 0) return;

        List<FcmRmtMsg> existings = getCachedMessages(context);
        if (existings == null) return;
        List<FcmRmtMsg> newList = new LinkedList<>();
        for (FcmRmtMsg msg : existings)
        {
            boolean wiped = false;
            for (String msgId : msgIds)
            {
                // A cached message with no id entry never matches, so it is never wiped.
                if (msgId.equals(msg.Data.get(INTENT_EXTRA_KEY_MSG_ID)))
                {
                    wiped = true;
                    break;
                }
            }
            if (!wiped) newList.add(msg);
        }

        setCachedMessages(context, newList);
    }

    @Override
    public void handleIntent(Intent intent)
    {
        // The base handler runs first, so normal Firebase handling does not depend on whether
        // caching is on or succeeds.
        super.handleIntent(intent);
        if (
            INTENT_ACTION_RECEIVE.equals(intent.getAction())
            && shouldCacheRmtMsg(this)
            )
        {
            // getExtras can return null; cacheMessage logs that case and returns.
            cacheMessage(intent.getExtras());
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(@NonNull String token)
    {
        super.onNewToken(token);
    }

    /**
     * Bundle.get(String) is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private void cacheMessage(Bundle data)
    {
        if (data == null)
        {
            Log.w(LOG_TAG, "cacheMessage: bundle is null");
            return;
        }
        if (data.size() <= 0)
        {
            Log.w(LOG_TAG, "cacheMessage: bundle is empty");
            return;
        }

        String msgId = data.getString(INTENT_EXTRA_KEY_MSG_ID);
        // Messages without an id are skipped, so every cached entry can later be targeted by
        // wipeMessages.
        if (msgId == null || msgId.length() <= 0)
        {
            Log.w(LOG_TAG, "cacheMessage: msg id empty");
            return;
        }

        FcmRmtMsg msg = new FcmRmtMsg();
        // RecvTime is the caching time in milliseconds since the epoch, not the server send time.
        msg.RecvTime = System.currentTimeMillis();
        msg.Data = new HashMap<>();
        for (String key : data.keySet())
        {
            // Every extra is stored as its toString text, for example a long value 42 becomes
            // "42", so the cached types are not kept.
            msg.Data.put(key, data.get(key).toString());
        }

        // A parse failure in getCachedMessages also yields null here, so a fresh list replaces the
        // unreadable stored contents.
        List<FcmRmtMsg> existings = getCachedMessages(this);
        if (existings == null) existings = new LinkedList<>();
        existings.add(msg);

        setCachedMessages(this, existings);
    }

    /**
     * Serialized as {"RecvTime":<millis>,"Data":{<extra name>:<text>,...}}.
     */
    private static class FcmRmtMsg
    {
        public long RecvTime;
        public HashMap<String, String> Data;
    }
}
