/*
 * Checks local notifications end to end. A script call stores a task and sets one alarm per
 * showing. The Robolectric main-looper clock fires those alarms, which show the notification and
 * update per-type counts. When the last showing is done, the task is dropped. The tests also cover
 * removing tasks by type and guid, setting them again after a reboot (older store format
 * included), and channels that are closed or have notifications turned off.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Prefix for script calls into the static notification API.
     */
    private static final String N = "com.soldanor.freefireth.FFLocalNotification.";
    private Activity game;
    /**
     * Robolectric views of the notifications shown and the alarms scheduled for the game.
     */
    private ShadowNotificationManager shown;
    private ShadowAlarmManager alarms;

    @Before
    public void start() throws Exception {
        game = EngineHost.startGame();
        shown = shadowOf(game.getSystemService(NotificationManager.class));
        alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // Every test has a "daily" channel at level 3, which reports as enabled. A level-0 channel
        // reports as disabled.
        Calls.run(N + "setLocalNotificationChannel(\"daily\", 3, \"Daily\", \"Daily rewards\")");
    }

    /**
     * Builds the script call. The guid argument is left out when `guid` is null. Title and text
     * are fixed, the time is a long literal, the interval is 1000 ms, and repeats, uri and channel
     * follow.
     */
    private static String schedule(int type, String guid, long at, int repeats, String channel) {
        String g = guid == null ? "" : "\"" + guid + "\", ";
        return N + "scheduleLocalNotification(" + type + ", " + g + "\"Reward\", \"Come back\", " + at + "L, 1000, "
                + repeats + ", \"ff://reward\", \"" + channel + "\")";
    }

    /** The device's clock moves on (the script's wait follows real time, which this need not). */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SharedPreferences prefs() {
        // The shared preferences file where tasks are stored as JSON under "LocalNotifications".
        return game.getSharedPreferences("FreeFireSharedPreference", 0);
    }

    @Test
    public void alarmsShowTheNotificationAtEachRepetitionThenDropTheTask() throws Exception {
        // Due in 500 ms with 2 repeats, so there are 1 + 2 = 3 showings, one second apart.
        Calls.run(schedule(5, null, System.currentTimeMillis() + 500, 2, "daily"));
        assertEquals(0, shown.size());
        later(1000);
        String out = Calls.run(N + "readLocalNotificationRecords()");
        // Counts are kept by type. After the first showing, type 5 has count 1.
        assertTrue(out, out.contains("= \"{\"5\":1}\""));
        // The notification id is 1005 for type 5. Types 6 and 7 below give 1006 and 1007.
        Notification n = shown.getNotification(1005);
        assertEquals("Reward", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("daily", n.getChannelId());
        // tapped while the game runs: the launcher hands the intent to the running game
        n.contentIntent.send();
        // The pending intent starts the launcher, and that started intent is handed to the running
        // game through `onNewIntent`.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(game, shadowOf(game).getNextStartedActivity());
        assertEquals("ff://reward", game.getIntent().getDataString());
        assertEquals(5, game.getIntent().getIntExtra(FFLocalNotification.INTENT_EXTRA_NOTIFY_TYPE, 0));

        later(2000);
        out = Calls.run(N + "readLocalNotificationRecords()");
        // Two more seconds bring the count to 3. The task is then removed from the store and no
        // alarms remain.
        assertTrue(out, out.contains("= \"{\"5\":3}\""));
        assertEquals("{}", prefs().getString("LocalNotifications", null));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        out = Calls.run(N + "clearLocalNotificationRecords()", N + "readLocalNotificationRecords()",
                N + "clearAllNotifications()");
        // Once cleared, the counts read back as null, and clearing all notifications removes the
        // ones shown.
        assertTrue(out, out.contains("= null"));
        assertEquals(0, shown.size());
    }

    @Test
    public void aTaskSetAgainShowsItsNewTextAndEachTypeOpensWithItsOwnType() throws Exception {
        long soon = System.currentTimeMillis() + 500;
        // Type 6 with guid "m" is first scheduled an hour away and then set again, soon, with new
        // text. The second call replaces the first, so only "Squad ready" is shown.
        Calls.run(schedule(6, "m", soon + 3_600_000, 0, "daily"),
                N + "scheduleLocalNotification(6, \"m\", \"Match\", \"Squad ready\", " + soon + "L, 1000, 0, \"ff://reward\", \"daily\")",
                schedule(7, null, soon, 0, "daily"));
        later(1000);
        // A guid task is shown under its guid as the tag, with the id for its type.
        Notification match = shown.getNotification("m", 1006);
        assertEquals("Squad ready", match.extras.getString(Notification.EXTRA_TEXT));
        // the two types share a uri; each tap still reports its own type
        assertEquals(6, shadowOf(match.contentIntent).getSavedIntent().getIntExtra(FFLocalNotification.INTENT_EXTRA_NOTIFY_TYPE, 0));
        assertEquals(7, shadowOf(shown.getNotification(1007).contentIntent).getSavedIntent()
                .getIntExtra(FFLocalNotification.INTENT_EXTRA_NOTIFY_TYPE, 0));
    }

    @Test
    public void guidTasksAreKeptApartAndUnscheduledOneOrAllAtATime() throws Exception {
        long later = System.currentTimeMillis() + 3_600_000;
        Calls.run(schedule(6, "a", later, 0, "daily"), schedule(6, "b", later, 1, "daily"));
        // Task "a" has no repeats (1 alarm) and "b" has one repeat (2 alarms), giving 3 in total.
        assertEquals(3, alarms.getScheduledAlarms().size());

        Calls.run(N + "unscheduleLocalNotification(6, \"b\")");
        // Removing by type and guid cancels only b's two alarms and removes b from the store.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(prefs().getString("LocalNotifications", null).contains("\"a\":"));
        assertFalse(prefs().getString("LocalNotifications", null).contains("\"b\":"));

        Calls.run(schedule(7, null, later, 0, "daily"), N + "unscheduleLocalNotification(6)");
        // Removing type 6 with no guid cancels all of that type's tasks and leaves type 7's single
        // alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calls.run(N + "unscheduleAllLocalNotifications()");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("{}", prefs().getString("LocalNotifications", null));
    }

    @Test
    public void afterBootEveryStoredTaskIsSetAgainOlderStoresIncluded() throws Exception {
        long later = System.currentTimeMillis() + 3_600_000;
        Calls.run(schedule(5, null, later, 1, "daily"), schedule(6, "g", later, 0, "daily"));
        Calls.run("host.Device.reboot()");
        // Reboot sets alarms again from the store: 2 for the repeating type 5 task and 1 for the
        // "g" task.
        assertEquals(3, alarms.getScheduledAlarms().size());

        // the older store: notification id -> task, taken in under the empty guid
        prefs().edit().putString("LocalNotifications", "{\"1008\":{\"notify_type\":8,\"guid\":\"\","
                + "\"notification_id\":1008,\"channel_id\":\"daily\",\"time_ms\":" + later
                + ",\"repeat_interval_ms\":1000,\"repeat_times\":0,\"uri\":\"ff://x\"}}").commit();
        Calls.run("host.Device.reboot()");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The old entry is rewritten with the guid level added, under the empty guid.
        assertTrue(prefs().getString("LocalNotifications", null).startsWith("{\"1008\":{\"\":{"));
    }

    @Test
    public void channelsCarryTheSoundAndAClosedOneShowsNothing() throws Exception {
        // The muted channel reports as off and daily as on. A task due at time 0 on the muted
        // channel shows nothing, but it is still stored.
        String out = Calls.run(N + "setLocalNotificationChannel(\"muted\", 0, \"Muted\", \"Off\")",
                N + "isNotificationChannelEnabled(\"muted\")", N + "isNotificationChannelEnabled(\"daily\")",
                schedule(5, null, 0, 0, "muted"), N + "gotoChannelNotificationSettings(3)");
        assertTrue(out, out.contains("= false\n") && out.contains("= true\n"));
        assertEquals(0, shown.size());
        assertTrue(prefs().getString("LocalNotifications", null).contains("\"1005\""));
        // The channel sound is the app's raw "fflogo" resource, given as a resource URI.
        assertEquals("android.resource://com.soldanor.freefireth/" + FFAPI.R(game, "raw", "fflogo"),
                game.getSystemService(NotificationManager.class).getNotificationChannel("daily").getSound().toString());
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent carries the argument 3 as its channel id string.
        assertEquals("3", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        shown.setNotificationsEnabled(false);
        assertTrue(Calls.run(N + "areNotificationsEnabled()").contains("= false"));
        // With notifications turned off, the API reports false and still nothing is shown.
        assertNull(shown.getNotification(1005));
    }
}
