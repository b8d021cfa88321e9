/*
 * Schedules, shows and cancels the app's local notifications. Public entry points build a _NtfTask
 * and keep it in a SharedPreferences JSON store keyed by notification id, then guid. They also set
 * one RTC_WAKEUP alarm per repetition, whose broadcast targets FFBroadcastReceiver with the task
 * and its repetition index in the extras. _showLocalNtf posts the notification for one index,
 * counts it in a second per-type store, and after the last index removes the task and cancels its
 * alarms. Scheduling and cancelling must rebuild the same request code and intent identity, so
 * both go through _LegacyNtfReqCode and getLocalNotificationIntent; public methods use
 * FFAPI.MainActivity as context and expect it to be set.
 */
package com.soldanor.freefireth;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.soldanor.freefireth.variant.FreeFireBuildVariant;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.HashMap;

public class FFLocalNotification {
    public static final String LOG_TAG = "FFLocalNtf";
    /**
     * Both stores below live in this one preferences file, always opened in private mode.
     */
    public static final String SHARED_PREFERENCE_NAME = "FreeFireSharedPreference";
    /**
     * Holds the JSON task map: notification id, then guid, then task.
     */
    public static final String SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATIONS = "LocalNotifications";
    /**
     * Holds the JSON count of shown notifications per notify_type, written by
     * _recordLocalNotification and cleared by clearLocalNotificationRecords.
     */
    public static final String SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATION_RECORDS = "LocalNotificationRecords";

    /**
     * Put on the activity intent that a tapped notification opens.
     */
    public static final String INTENT_EXTRA_NOTIFY_TYPE = "FreeFireNotifyType";
    /**
     * This key and the next travel on the alarm broadcast: a Bundle holding the task as a
     * Parcelable, and the repetition index as an int.
     */
    public static final String INTENT_EXTRA_LOCAL_NOTIFICATION_NAME = "LocalNotification";
    public static final String INTENT_EXTRA_LOCAL_NOTIFICATION_INDEX_NAME = "LocalNotificationIndex";

    /**
     * Maps a notify_type to its notification id by adding 1000, e.g. type 5 gives 1005; every task
     * of one type shares that id.
     */
    private static int _NtfId(int notify_type) { return 1000 + notify_type; }
    /**
     * Request code for one repetition's alarm, e.g. id 1005 and repetition 2 give 1005002. Tasks
     * of one type with different guids get equal codes, so getLocalNotificationIntent sets the
     * guid on the intent to tell them apart.
     */
    private static int _LegacyNtfReqCode(_NtfTask task, int times) { return task.notification_id * 1000 + times; }

    /**
     * Adds the task under its notification id and guid, creating the inner map on first use; an
     * entry with the same guid is replaced. Does nothing when the store is null.
     */
    private static void _fileNtfTask(HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks, _NtfTask task) {
        if (ntf_tasks == null) return;

        HashMap<String, _NtfTask> submap = ntf_tasks.get(task.notification_id);

        if (submap == null) {
            submap = new HashMap<>();
        }

        submap.put(task.guid, task);
        ntf_tasks.put(task.notification_id, submap);
    }

    /**
     * Returns null when the store, the id's inner map or the guid entry is absent.
     */
    private static _NtfTask _findNtfTask(HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks, int notification_id, String guid) {
        if (ntf_tasks == null) return null;

        HashMap<String, _NtfTask> submap = ntf_tasks.get(notification_id);

        if (submap == null) {
            return null;
        }

        return submap.get(guid);
    }

    /**
     * Same call as clearAllNotifications, but with the given context instead of
     * FFAPI.MainActivity.
     */
    public static void _hideAllLocalNotifications(Context main_activity) {
        NotificationManagerCompat.from(main_activity).cancelAll();
    }

    /**
     * A non-empty guid picks the call that takes both guid and id, otherwise the id-only call;
     * _showLocalNtf makes the same choice when posting, so a task hides what it posted.
     */
    public static void _hideLocalNtf(Context main_activity, _NtfTask task) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(main_activity);

        if (task.guid != null && task.guid.length() > 0) {
            manager.cancel(task.guid, task.notification_id);
        }
        else {
            manager.cancel(task.notification_id);
        }
    }

    /**
     * Returns null when no records are stored, an empty map for an empty string or when parsing
     * throws, and otherwise the parsed type-to-count map.
     */
    private static HashMap<Integer, Integer> _loadLocalNotificationRecords(Context main_activity) {
        Gson gson = new Gson();

        HashMap<Integer, Integer> ret;

        String json = _readLocalNotificationRecords(main_activity);

        if (json == null) return null;

        ret = new HashMap<>();

        try {
            if (json.length() > 0) {
                ret = gson.fromJson(json, new com.google.gson.reflect.TypeToken<HashMap<Integer, Integer>>(){}.getType());
            }
        }
        catch (JsonSyntaxException ex) {
        }
        catch (NullPointerException ex) {
        }

        return ret;
    }

    /**
     * Returns an empty map when the key is missing or holds an empty string, and the parsed map
     * otherwise. It returns null when the text fits neither the nested format nor the older flat
     * one.
     */
    private static HashMap<Integer, HashMap<String, _NtfTask>> _loadNtfTasks(Context main_activity) {
        Gson gson = new Gson();
        SharedPreferences prefer = main_activity.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        String json = prefer.getString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATIONS, null);

        HashMap<Integer, HashMap<String, _NtfTask>> ret = new HashMap<>();

        if (json != null) {
            try {
                if (json.length() > 0) {
                    Type olderType = new com.google.gson.reflect.TypeToken<HashMap<Integer, _NtfTask>>(){}.getType();
                    Type mergedType = new com.google.gson.reflect.TypeToken<HashMap<Integer, HashMap<String, _NtfTask>>>(){}.getType();

                    // current format: notification id -> guid -> task
                    try {
                        HashMap<Integer, HashMap<String, _NtfTask>> mapping = gson.fromJson(json, mergedType);
                        if (mapping != null) {
                            return mapping;
                        }
                    }
                    catch (Throwable ex_merged_taskMaps) {

                    }

                    // older format: notification id -> task, converted with an empty guid
                    try {
                        HashMap<Integer, _NtfTask> mapping = gson.fromJson(json, olderType);

                        if (mapping != null) {
                            // Each old entry becomes a one-entry inner map under the empty guid,
                            // the same key that guid-less tasks get from the first
                            // scheduleLocalNotification.
                            HashMap<Integer, HashMap<String, _NtfTask>> mapping_up = new HashMap<>();

                            for (int notification_id : mapping.keySet()) {
                                HashMap<String, _NtfTask> subtaskMap = new HashMap<>();

                                subtaskMap.put("", mapping.get(notification_id));

                                mapping_up.put(notification_id, subtaskMap);
                            }

                            return mapping_up;
                        }
                    }
                    catch (Throwable ex_older_taskMap) {

                    }

                    return null;
                }
            }
            catch (JsonSyntaxException ex0) {
                Log.e(LOG_TAG, "_loadNtfTasks: " + json, ex0);
            }
            catch (NullPointerException ex1) {
                Log.e(LOG_TAG, "_loadNtfTasks: " + json, ex1);
            }
        }

        return ret;
    }

    /**
     * Returns the raw JSON of the per-type counts, or null when nothing is stored or the
     * preferences object is null.
     */
    private static String _readLocalNotificationRecords(Context main_activity) {
        SharedPreferences prefer = main_activity.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefer == null) return null;

        return prefer.getString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATION_RECORDS, null);
    }

    /**
     * Increments the shown count for notify_type and writes the whole map back, e.g. {3:1} becomes
     * {3:2}. Missing or empty records start from an empty map, so the first call stores {3:1}.
     */
    private static void _recordLocalNotification(Context main_activity, int notify_type) {
        HashMap<Integer, Integer> records = _loadLocalNotificationRecords(main_activity);
        if (records == null) records = new HashMap<>();

        if (!records.containsKey(notify_type)) {
            records.put(notify_type, 1);
        }
        else {
            records.put(notify_type, records.get(notify_type) + 1);
        }

        _saveLocalNotificationRecords(main_activity, records);
    }

    /**
     * Re-arms the alarms of every stored task from its stored time and interval, then writes the
     * same map back. It iterates the result of _loadNtfTasks directly, so it needs that result to
     * be a map.
     */
    static void _rescheduleAllLocalNtfs(Context main_activity) {
        HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks = _loadNtfTasks(main_activity);

        for (HashMap<String, _NtfTask> tasks : ntf_tasks.values()) {
            for (_NtfTask task : tasks.values()) {
                _scheduleLocalNtf(main_activity, task);
            }
        }

        _saveNtfTasks(main_activity, ntf_tasks);
    }

    private static void _saveLocalNotificationRecords(Context main_activity, HashMap<Integer, Integer> records) {
        Gson gson = new Gson();
        SharedPreferences prefer = main_activity.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        String json = null;

        // A null map stores a null string under the key, which _readLocalNotificationRecords then
        // reports as null.
        if (records != null) {
            json = gson.toJson(records);
        }

        // commit writes synchronously, so a read that follows sees the new value.
        prefer.edit().putString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATION_RECORDS, json).commit();
    }

    /**
     * Overwrites the whole task store; every caller loads the full map, changes it and saves it
     * back.
     */
    static void _saveNtfTasks(Context main_activity, HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks) {
        Gson gson = new Gson();
        SharedPreferences prefer = main_activity.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        String json = gson.toJson(ntf_tasks);
        prefer.edit().putString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATIONS, json).commit();
    }

    static void _scheduleLocalNtf(Context main_activity, _NtfTask task) {
        //  set one alarm per repetition by Android Alarm Manager

        AlarmManager alarmManager = (AlarmManager)main_activity.getSystemService(Context.ALARM_SERVICE);

        Log.v(LOG_TAG, String.format("+: type: %d, guid: %s, time: %s, rpt: %s, intv: %s", task.notify_type, task.guid, task.time_ms, task.repeat_times, task.repeat_interval_ms));

        long first_time_ms = task.time_ms;

        // Indices run from 0 to repeat_times inclusive, so repeat_times 2 sets three alarms: at
        // time_ms, at time_ms + interval and at time_ms + 2 * interval.
        for (int i = 0; i <= task.repeat_times; i++) {
            // The cast to long keeps i * repeat_interval_ms from overflowing int when intervals
            // are long or repetitions many.
            final long time = first_time_ms + (long) i * task.repeat_interval_ms;

            int request_code = _LegacyNtfReqCode(task, i);
            // Each repetition gets its own request code so the alarms do not replace one another;
            // _unscheduleLocalNtf must build the same code and intent to cancel them. A task
            // scheduled again updates the extras of its earlier alarm's intent.
            PendingIntent intent = PendingIntent.getBroadcast(main_activity, request_code, getLocalNotificationIntent(main_activity, task, i), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            alarmManager.set(AlarmManager.RTC_WAKEUP, time, intent);
        }
    }

    /**
     * Called with a task and the repetition index from an alarm. It hides the task's current
     * notification, returns early if the channel is off, and otherwise posts it. An index past
     * repeat_times only removes the task and cancels its alarms; the last index posts and then
     * removes.
     */
    public static void _showLocalNtf(Context app_context, _NtfTask ntf_task, int times) {
        _hideLocalNtf(app_context, ntf_task);

        // When the channel is off, the method returns before the removal steps, so the task stays
        // stored.
        if (!isChannelEnabled(app_context, ntf_task.channel_id)) return;

        NotificationManagerCompat manager = NotificationManagerCompat.from(app_context);

        // Tapping opens FFMainActivity with the task's uri as data and its notify_type as an
        // extra.
        Intent intent = new Intent(app_context, FFMainActivity.class);

        intent.setData( Uri.parse(ntf_task.uri) );
        intent.putExtra(INTENT_EXTRA_NOTIFY_TYPE, ntf_task.notify_type);

        HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks = _loadNtfTasks(app_context);
        _findNtfTask(ntf_tasks, ntf_task.notification_id, ntf_task.guid);

        // For example, with repeat_times 2, index 3 lands here and nothing is shown.
        if (times > ntf_task.repeat_times) {
            if (ntf_task.guid != null && ntf_task.guid.length() > 0) {
                _wipeNtfTask(ntf_tasks, ntf_task.notification_id, ntf_task.guid);
            }
            else {
                _wipeNtfTask(ntf_tasks, ntf_task.notification_id);
            }

            _saveNtfTasks(app_context, ntf_tasks);

            _unscheduleLocalNtf(app_context, ntf_task);

            return;
        }

        // The request code is the type's notification id, so types sharing a uri keep their own
        // intent and notify_type.
        PendingIntent pendingIntent = PendingIntent.getActivity(app_context, ntf_task.notification_id, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app_context, ntf_task.channel_id);


        builder.setContentTitle(ntf_task.title)
               .setContentText(ntf_task.content)
               .setContentIntent(pendingIntent)
               .setAutoCancel(true)
        ;

        // Below API 26 the builder also gets the raw fflogo resource URI; from API 26 on,
        // setLocalNotificationChannel attaches that same URI to the channel as its sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(Uri.parse("android.resource://" + FreeFireBuildVariant.GetPackageName() + "/" + FFAPI.R(app_context, "raw", "fflogo")), AudioManager.STREAM_NOTIFICATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Drawable ids are looked up by name at run time through FFAPI.
            builder.setLargeIcon(BitmapFactory.decodeResource(app_context.getResources(), FFAPI.R_drawable(app_context, "notify_icon")));
        }

        builder.setSmallIcon(FFAPI.R_drawable(app_context, "small_icon"));

        // Counted before posting, once per shown repetition.
        _recordLocalNotification(app_context, ntf_task.notify_type);

        Notification notif = builder.build();

        // Posted with the same guid-or-id choice as _hideLocalNtf, so a later hide clears it.
        if (ntf_task.guid != null && ntf_task.guid.length() > 0) {
            manager.notify(ntf_task.guid, ntf_task.notification_id, notif);
        }
        else {
            manager.notify(ntf_task.notification_id, notif);
        }

        Log.v(LOG_TAG, String.format("@ ntf: type %d guid %s, %d of %d", ntf_task.notify_type, ntf_task.guid, times, ntf_task.repeat_times));

        // The last index, where times equals repeat_times, is shown and then removes the task, so
        // no stored entry outlives its final alarm.
        if (times >= ntf_task.repeat_times) {
            if (ntf_task.guid != null && ntf_task.guid.length() > 0) {
                _wipeNtfTask(ntf_tasks, ntf_task.notification_id, ntf_task.guid);
            }
            else {
                _wipeNtfTask(ntf_tasks, ntf_task.notification_id);
            }

            _saveNtfTasks(app_context, ntf_tasks);

            _unscheduleLocalNtf(app_context, ntf_task);
        }
    }

    /**
     * Rebuilds each repetition's PendingIntent with FLAG_NO_CREATE, which returns null instead of
     * creating one when none matches, and cancels only those found. The result depends on
     * task.repeat_times and guid equalling the values used when scheduling.
     */
    static void _unscheduleLocalNtf(Context main_activity, _NtfTask task) {
        AlarmManager alarmManager = (AlarmManager)main_activity.getSystemService(Context.ALARM_SERVICE);

        Log.v(LOG_TAG, String.format("- type: %d, guid: %s", task.notify_type, task.guid));

        for (int i = 0; i <= task.repeat_times; i++) {
            int request_code = _LegacyNtfReqCode(task, i);

            PendingIntent intent = PendingIntent.getBroadcast(main_activity, request_code, getLocalNotificationIntent(main_activity, task, i), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);

            if (intent != null) {
                alarmManager.cancel(intent);
            }
        }
    }

    /**
     * Cancels and drops every task under the type's id, whatever its guid, then saves; it returns
     * without saving when the id has no entry.
     */
    static void _unscheduleLocalNtfs(Context main_activity, int notify_type) {
        HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks = _loadNtfTasks(main_activity);

        int ntf_id = _NtfId(notify_type);

        if (!ntf_tasks.containsKey(ntf_id)) return;

        HashMap<String, _NtfTask> tasks = ntf_tasks.get(ntf_id);

        for (_NtfTask task : tasks.values()) {
            _unscheduleLocalNtf(main_activity, task);
        }

        ntf_tasks.remove(ntf_id);

        _saveNtfTasks(main_activity, ntf_tasks);
    }

    /**
     * Cancels every stored task's alarms, then saves an empty store.
     */
    static void _unscheduleAllLocalNtfs(Context main_activity) {
        HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks = _loadNtfTasks(main_activity);

        for (HashMap<String, _NtfTask> tasks : ntf_tasks.values()) {
            for (_NtfTask task : tasks.values()) {
               _unscheduleLocalNtf(main_activity, task);
            }
        }

        ntf_tasks.clear();

        _saveNtfTasks(main_activity, ntf_tasks);
    }

    /**
     * Drops every guid stored under the id.
     */
    private static void _wipeNtfTask(HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks, int notification_id) {
        if (ntf_tasks == null) return;

        ntf_tasks.remove(notification_id);
    }

    /**
     * Drops one guid and removes the id once its inner map is empty, so the containsKey check in
     * _unscheduleLocalNtfs sees no empty id.
     */
    private static void _wipeNtfTask(HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks, int notification_id, String guid) {
        if (ntf_tasks == null) return;

        HashMap<String, _NtfTask> submap = ntf_tasks.get(notification_id);

        if (submap == null) {
            return;
        }

        submap.remove(guid);

        if (submap.size() <= 0) {
            ntf_tasks.remove(notification_id);
        }
    }

    /**
     * Uses FFAPI.MainActivity, which must already be set.
     */
    public static boolean areNotificationsEnabled() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(FFAPI.MainActivity);
        return manager.areNotificationsEnabled();
    }

    /**
     * Does nothing while FFAPI.MainActivity is null.
     */
    public static void clearAllNotifications() {
        if (FFAPI.MainActivity != null) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(FFAPI.MainActivity);
            manager.cancelAll();
        }
    }

    public static void clearLocalNotificationRecords() {
        // Stores a null string; see _saveLocalNotificationRecords.
        _saveLocalNotificationRecords(FFAPI.MainActivity, null);
    }

    /**
     * Builds the broadcast for one repetition: it targets FFBroadcastReceiver explicitly and
     * carries the task in a Bundle plus the index as an int extra. PendingIntent matching ignores
     * extras, so the guid goes into the identifier from API 29 on, or into the MIME type before
     * that, to keep same-type tasks apart under a shared request code.
     */
    private static Intent getLocalNotificationIntent(Context main_activity, _NtfTask task, int times) {
        Intent intent = new Intent("com.soldanor.freefireth.action.LOCAL_NOTIFICATION");
        intent.setClass(main_activity, FFBroadcastReceiver.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.setIdentifier(task.guid);
        }
        else if (task.guid != null && task.guid.length() > 0) {
            intent.setType(task.guid);
        }

        Bundle task_bundle = new Bundle();
        task_bundle.putParcelable(INTENT_EXTRA_LOCAL_NOTIFICATION_NAME, task);

        intent.putExtra(INTENT_EXTRA_LOCAL_NOTIFICATION_NAME, task_bundle);
        intent.putExtra(INTENT_EXTRA_LOCAL_NOTIFICATION_INDEX_NAME, times);

        return intent;
    }

    public static void gotoChannelNotificationSettings(int channel_id) {
        // Does nothing below API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, FFAPI.MainActivity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, String.valueOf(channel_id));
            FFAPI.MainActivity.startActivity(intent);
        }
    }

    public static boolean hasNotificationChannels() {
        // Notification channels exist from API 26 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Returns false only when the channel's importance is NONE or, from API 28 on, its group is
     * blocked. A missing channel, a missing group or an API level below 26 all count as enabled.
     */
    private static boolean isChannelEnabled(Context app_context, String channel_id) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(app_context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(channel_id);

            if (channel != null) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String channel_group_id = channel.getGroup();

                    if (channel_group_id != null) {
                        NotificationChannelGroup channel_group = manager.getNotificationChannelGroup(channel_group_id);
                        if (channel_group != null) {
                            if (channel_group.isBlocked()) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    public static boolean isNotificationChannelEnabled(String channel_id) {
        return isChannelEnabled(FFAPI.MainActivity, channel_id);
    }

    public static String readLocalNotificationRecords() {
        return _readLocalNotificationRecords(FFAPI.MainActivity);
    }

    /**
     * Guid-less form: clears every task stored under the type's id, cancels alarms matching the
     * new task, stores it under the empty guid and sets its alarms, so each call replaces the
     * type's earlier stored schedule.
     */
    public static void scheduleLocalNotification(int notify_type, String title, String msg, long time_ms, int repeat_interval_ms, int repeat_times, String uri, String channelId) {
        _NtfTask task = new _NtfTask();

        task.notify_type = notify_type;
        task.guid = "";
        task.notification_id = _NtfId(notify_type);
        task.channel_id = channelId;

        task.title = title;
        task.content = msg;

        task.time_ms = time_ms;
        task.repeat_interval_ms = repeat_interval_ms;
        task.repeat_times = repeat_times;

        task.uri = uri;

        HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks = _loadNtfTasks(FFAPI.MainActivity);

        _wipeNtfTask(ntf_tasks, task.notification_id);

        // Cancellation rebuilds intents from the new task, so it matches alarms of this type with
        // the same empty guid for indices 0 through the new repeat_times.
        _unscheduleLocalNtf(FFAPI.MainActivity, task);

        _fileNtfTask(ntf_tasks, task);

        _saveNtfTasks(FFAPI.MainActivity, ntf_tasks);
        _scheduleLocalNtf(FFAPI.MainActivity, task);
    }

    /**
     * Guid form: adds or replaces only this guid's entry and keeps the type's other tasks stored,
     * then sets alarms for this one.
     */
    public static void scheduleLocalNotification(int notify_type, String guid, String title, String msg, long time_ms, int repeat_interval_ms, int repeat_times, String uri, String channelId) {
        _NtfTask task = new _NtfTask();

        task.notify_type = notify_type;
        task.guid = guid;
        task.notification_id = _NtfId(notify_type);
        task.channel_id = channelId;

        task.title = title;
        task.content = msg;

        task.time_ms = time_ms;
        task.repeat_interval_ms = repeat_interval_ms;
        task.repeat_times = repeat_times;

        task.uri = uri;

        HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks = _loadNtfTasks(FFAPI.MainActivity);

        _fileNtfTask(ntf_tasks, task);

        _saveNtfTasks(FFAPI.MainActivity, ntf_tasks);
        _scheduleLocalNtf(FFAPI.MainActivity, task);
    }

    public static void setLocalNotificationChannel(String channelId, int importance, String name, String description) {
        // From API 26 on, builds a channel with badges on and the raw fflogo sound under
        // notification usage; below API 26 it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);

            channel.setSound(
                Uri.parse("android.resource://" + FreeFireBuildVariant.GetPackageName() + "/" + FFAPI.R(FFAPI.MainActivity, "raw", "fflogo")),
                new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            );

            NotificationManagerCompat.from(FFAPI.MainActivity).createNotificationChannel(channel);
        }
    }

    public static void unscheduleAllLocalNotifications() {
        _unscheduleAllLocalNtfs(FFAPI.MainActivity);
    }

    /**
     * Cancels every task of the type whatever its guid, then drops the id and saves; it returns
     * without saving when nothing is stored for the type.
     */
    public static void unscheduleLocalNotification(int notify_type) {
        HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks = _loadNtfTasks(FFAPI.MainActivity);

        int notification_id = _NtfId(notify_type);
        HashMap<String, _NtfTask> tasks = ntf_tasks.get(notification_id);

        if (tasks == null) return;

        for (_NtfTask task : tasks.values()) {
            _unscheduleLocalNtf(FFAPI.MainActivity, task);
        }

        _wipeNtfTask(ntf_tasks, notification_id);

        _saveNtfTasks(FFAPI.MainActivity, ntf_tasks);
    }

    /**
     * Cancels and removes one guid's task; an unknown id or guid returns without saving.
     */
    public static void unscheduleLocalNotification(int notify_type, String guid) {
        int notification_id = _NtfId(notify_type);

        HashMap<Integer, HashMap<String, _NtfTask>> ntf_tasks = _loadNtfTasks(FFAPI.MainActivity);

        _NtfTask task = _findNtfTask(ntf_tasks, notification_id, guid);

        if (task == null) return;

        _unscheduleLocalNtf(FFAPI.MainActivity, task);
        _wipeNtfTask(ntf_tasks, notification_id, guid);

        _saveNtfTasks(FFAPI.MainActivity, ntf_tasks);
    }


}
