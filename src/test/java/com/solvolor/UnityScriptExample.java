package com.solvolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Date;

/**
 * The start example: does what the game's Unity scripts do, with Robolectric standing in for
 * Android. Run it with: mvn -q test -Dtest=UnityScriptExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {

    @Test
    public void run() {
        Activity game = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
        // Due in 1 minute.
        AlarmReceiver.setNotification(1, "Daily gift", "Your daily gift is waiting.", 1, game);
        // A null activity: the plug-in falls back to UnityPlayer.currentActivity.
        AlarmReceiver.setNotification(2, "New chapter", "A new chapter is out.", 60, (Activity) null);
        AlarmReceiver.setNotificationWithThreeDayRepetition("We miss you", "Come back and play!", game);

        // Time passes: each alarm set so far fires, in order, as AlarmManager would fire it.
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // Only the alarms set before the loop fire. Ones the receiver sets meanwhile, such as the
        // reminder's next, stay pending.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
        }

        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("pending alarm: id " + shadowOf(alarm.operation).getSavedIntent()
                    .getIntExtra(AlarmReceiver.MY_ID, -1) + " at " + new Date(alarm.triggerAtTime));
        }
        for (StatusBarNotification posted : shadowOf(game.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("notification " + posted.getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Mode 0 is MODE_PRIVATE. The two one-off deliveries raise the count, and the reminder
        // does not.
        System.out.println("badge count: " + game.getSharedPreferences(AlarmReceiver.MY_PREFERENCES, 0)
                .getInt(AlarmReceiver.MY_BADGE_COUNTER, 0));
    }
}
