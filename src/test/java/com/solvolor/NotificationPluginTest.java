/*
 * Exercises the notification plug-in under Robolectric, calling AlarmReceiver's static entry
 * points as Unity scripts would. Each test then inspects the shadow AlarmManager and
 * NotificationManager, the plug-in's SharedPreferences and the broadcasts the app sent. The stored
 * state read here is an id list under "IDS_size" and "IDS_<i>", per-id "MyTitle<id>",
 * "MyContent<id>" and "MyCalendar<id>" entries, and a badge counter. Firing an alarm or sending a
 * broadcast must be followed by idling the main looper, so that the receiver runs before the
 * assertions.
 */
package com.solvolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import com.dorvalin.romanticteenadventures.R;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The plug-in's uses, started as the game's Unity scripts and Android start them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {

    /**
     * Only broadcasts with this action count in launcherBadge, and the fake launcher is registered
     * to receive it.
     */
    private static final String BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    /**
     * One minute in milliseconds; setNotification's delay is in minutes, so a delay of 10 is
     * expected to trigger 10 * MINUTE after the call.
     */
    private static final long MINUTE = 60_000L;

    private Activity game;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void startGame() {
        // setupActivity runs onCreate, which makes this activity UnityPlayer.currentActivity; the
        // null-activity tests rely on that.
        game = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
        alarms = shadowOf(game.getSystemService(AlarmManager.class));
        notifications = shadowOf(game.getSystemService(NotificationManager.class));
        // The same preferences file the plug-in writes, so tests read its keys directly.
        prefs = game.getSharedPreferences(AlarmReceiver.MY_PREFERENCES, Context.MODE_PRIVATE);
        // A home launcher that takes badge broadcasts, so that ShortcutBadger has one to update.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "test.launcher";
        launcher.activityInfo.name = "test.launcher.Home";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_UPDATE), launcher);
    }

    /**
     * Matches on the MY_ID extra of the alarm's saved intent rather than its request code, and
     * returns null when no alarm carries the id, so assertNull(alarmFor(x)) means the alarm is
     * gone.
     */
    private ScheduledAlarm alarmFor(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReceiver.MY_ID, -1) == id) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Rebuilds the stored id list in index order; it is empty when "IDS_size" is absent, and a
     * missing entry shows up as -1.
     */
    private List<Integer> listedIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < prefs.getInt("IDS_size", 0); i++) {
            ids.add(prefs.getInt("IDS_" + i, -1));
        }
        return ids;
    }

    /**
     * fireAlarm sends the alarm's PendingIntent, and idling the main looper runs the queued
     * onReceive before the caller asserts.
     */
    private void fire(int id) {
        alarms.fireAlarm(alarmFor(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        game.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the count from the last matching broadcast, so after several fires it reports the
     * latest; -1 means no such broadcast was sent.
     */
    private int launcherBadge() {
        int count = -1;
        for (Intent sent : shadowOf(game.getApplication()).getBroadcastIntents()) {
            if (BADGE_UPDATE.equals(sent.getAction())) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    /**
     * Sets the hour and minute before adding days, and seconds and milliseconds carry over, e.g.
     * 08:00:12 on day 10 becomes 19:30:12 on day 13.
     */
    private static Calendar at1930ThreeDaysAfter(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 19);
        cal.set(Calendar.MINUTE, 30);
        cal.add(Calendar.DAY_OF_YEAR, 3);
        return cal;
    }

    // Schedule a one-off notification.

    @Test
    public void setNotificationSetsAnExactAlarmAndStoresItsText() {
        // The plug-in reads the clock itself, so the trigger time is bracketed between the clock
        // before and after the call.
        long before = System.currentTimeMillis();
        AlarmReceiver.setNotification(5, "Gift", "Open it", 10, game);

        ScheduledAlarm alarm = alarmFor(5);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // WINDOW_EXACT means the alarm was set as an exact alarm rather than an inexact window.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(alarm.triggerAtTime >= before + 10 * MINUTE && alarm.triggerAtTime <= System.currentTimeMillis() + 10 * MINUTE);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The request code equals the id, so each id gets its own PendingIntent.
        assertEquals(5, shadowOf(alarm.operation).getRequestCode());
        assertEquals(Arrays.asList(5), listedIds());
        assertEquals("Gift", prefs.getString("MyTitle5", null));
        assertEquals("Open it", prefs.getString("MyContent5", null));
        // Boot restore reads this stored time, so it must equal the alarm's trigger.
        assertEquals(alarm.triggerAtTime, prefs.getLong("MyCalendar5", 0));
    }

    @Test
    public void schedulingAListedIdAgainReplacesItsAlarm() {
        AlarmReceiver.setNotification(5, "Gift", "Open it", 10, game);
        AlarmReceiver.setNotification(5, "Gift", "Later", 60, game);

        // The second call replaces the first alarm rather than adding one, and id 5 stays listed
        // once.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(prefs.getLong("MyCalendar5", 0), alarmFor(5).triggerAtTime);
        assertEquals(Arrays.asList(5), listedIds());
        assertEquals("Later", prefs.getString("MyContent5", null));
    }

    @Test
    public void aNullActivityUsesUnitysCurrentActivity() {
        // The cast selects the Activity overload; null falls back to the currentActivity set
        // during setup.
        AlarmReceiver.setNotification(5, "Gift", "Open it", 10, (Activity) null);

        assertNotNull(alarmFor(5));
    }

    // Schedule the three-day reminder.

    @Test
    public void threeDayReminderFallsAt1930ThreeDaysOn() {
        // The reminder uses id 0, as the checks below show.
        AlarmReceiver.setNotificationWithThreeDayRepetition("Miss you", "Come back", game);

        Calendar expected = at1930ThreeDaysAfter(System.currentTimeMillis());
        Calendar actual = Calendar.getInstance();
        actual.setTimeInMillis(alarmFor(0).triggerAtTime);
        // Only day, hour and minute are compared, because seconds carry over from two slightly
        // different clock readings.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), actual.get(Calendar.DAY_OF_YEAR));
        assertEquals(19, actual.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, actual.get(Calendar.MINUTE));
        assertEquals(Arrays.asList(0), listedIds());
    }

    @Test
    public void threeDayReminderWithNullContentSchedulesNothing() {
        // Null content leaves both the alarms and the id list empty.
        AlarmReceiver.setNotificationWithThreeDayRepetition("Miss you", null, game);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(listedIds().isEmpty());
    }

    // Cancel a notification.

    @Test
    public void cancelNotificationRemovesOnlyThatAlarm() {
        AlarmReceiver.setNotification(5, "Gift", "Open it", 10, game);
        AlarmReceiver.setNotification(6, "Chapter", "Read it", 10, game);
        AlarmReceiver.CancelNotification(5, game);

        assertNull(alarmFor(5));
        assertNotNull(alarmFor(6));
    }

    // Deliver a notification.

    @Test
    public void firedAlarmPostsTheStoredNotificationAndRaisesTheBadge() {
        AlarmReceiver.setNotification(5, "Gift", "Open it", 10, game);
        AlarmReceiver.setNotification(6, "Chapter", "Read it", 20, game);
        // Only 5 fires here, so the listed ids show that a delivered one-off leaves the list while
        // 6 stays.
        fire(5);

        Notification n = notifications.getNotification(5);
        assertEquals("Gift", shadowOf(n).getContentTitle());
        assertEquals("Open it", shadowOf(n).getContentText());
        assertEquals(R.mipmap.app_icon, n.getSmallIcon().getResId());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(Arrays.asList(6), listedIds());
        // The counter rises by one per delivered one-off: 1 after id 5, then 2 after id 6.
        assertEquals(1, prefs.getInt(AlarmReceiver.MY_BADGE_COUNTER, 0));
        assertEquals(1, launcherBadge());

        fire(6);
        assertEquals(2, prefs.getInt(AlarmReceiver.MY_BADGE_COUNTER, 0));
        assertEquals(2, launcherBadge());
    }

    @Test
    public void firedReminderSetsTheNextOneAndLeavesTheBadge() {
        AlarmReceiver.setNotificationWithThreeDayRepetition("Miss you", "Come back", game);
        // Zeroing the stored time shows that delivery rewrites MyCalendar0 to the next alarm's
        // time, which the assertion below compares against.
        prefs.edit().putLong("MyCalendar0", 0).apply();
        fire(0);

        assertEquals("Come back", shadowOf(notifications.getNotification(0)).getContentText());
        assertEquals(prefs.getLong("MyCalendar0", 0), alarmFor(0).triggerAtTime);
        assertEquals(Arrays.asList(0), listedIds());
        // A delivered reminder keeps id 0 listed and leaves the badge counter at 0.
        assertEquals(0, prefs.getInt(AlarmReceiver.MY_BADGE_COUNTER, 0));
    }

    @Test
    public void broadcastWithoutIdPostsNothing() {
        AlarmReceiver.setNotification(5, "Gift", "Open it", 10, game);
        // An explicit intent with no MY_ID extra: nothing is posted and the id list is unchanged.
        broadcast(new Intent(game, AlarmReceiver.class));

        assertEquals(0, notifications.size());
        assertEquals(Arrays.asList(5), listedIds());
    }

    // Clear the badge.

    @Test
    public void cancelBadgeClearsTheLauncherBadgeAndCounter() {
        AlarmReceiver.setNotification(5, "Gift", "Open it", 10, game);
        fire(5);
        // After one delivery the badge is 1; cancelBadge must broadcast 0 and reset the counter.
        AlarmReceiver.cancelBadge(game);

        assertEquals(0, launcherBadge());
        // Defaulting to -1 makes a removed counter key fail, rather than pass as 0.
        assertEquals(0, prefs.getInt(AlarmReceiver.MY_BADGE_COUNTER, -1));
    }

    // Restore alarms after a reboot.

    @Test
    public void bootRestoresFutureAlarmsAndShowsOverdueOnes() {
        AlarmReceiver.setNotification(9, "Ahead", "Soon", 60, game);
        // A delay of -60 puts the stored time an hour in the past, so the entry is overdue at
        // boot.
        AlarmReceiver.setNotification(10, "Late", "Missed", -60, game);
        AlarmReceiver.setNotificationWithThreeDayRepetition("Miss you", "Come back", game);
        // Rewriting the stored time makes the reminder one minute overdue.
        long reminderDue = System.currentTimeMillis() - MINUTE;
        prefs.edit().putLong("MyCalendar0", reminderDue).apply();
        // Iterates over a copy because cancelling removes entries from the shadow's list.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            game.getSystemService(AlarmManager.class).cancel(alarm.operation); // a reboot drops every alarm
        }
        // On boot, id 9 is rescheduled at its stored time and overdue id 10 is posted at once,
        // raising the badge to 1 and leaving the list. The overdue reminder is posted, and its
        // next alarm is 19:30 three days after its due time, not after now.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(prefs.getLong("MyCalendar9", 0), alarmFor(9).triggerAtTime);
        assertNull(alarmFor(10));
        assertEquals("Missed", shadowOf(notifications.getNotification(10)).getContentText());
        assertEquals(1, prefs.getInt(AlarmReceiver.MY_BADGE_COUNTER, 0));
        assertEquals("Come back", shadowOf(notifications.getNotification(0)).getContentText());
        long next = at1930ThreeDaysAfter(reminderDue).getTimeInMillis();
        assertEquals(next, alarmFor(0).triggerAtTime);
        assertEquals(next, prefs.getLong("MyCalendar0", 0));
        assertEquals(Arrays.asList(9, 0), listedIds());

        // The restored reminder is delivered, and sets its next alarm, like any other.
        game.getSystemService(NotificationManager.class).cancelAll();
        // cancelAll clears the notification posted at boot, so the one checked next comes from
        // this fire.
        fire(0);
        assertEquals("Come back", shadowOf(notifications.getNotification(0)).getContentText());
        assertNotNull(alarmFor(0));
        assertEquals(Arrays.asList(9, 0), listedIds());
    }
}
