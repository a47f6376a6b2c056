/*
 * Schedules local notifications through AlarmManager, keeps their text and fire time in a private
 * SharedPreferences file, and posts them when the alarm broadcast comes back to onReceive. The
 * scheduling methods keep a persisted list of ids, cancel any alarm still pending for an id they
 * already know, set a wakeup alarm, and store the title, content and time under keys that end in
 * the id. onReceive removes the id from that list and reads the stored text back. It builds the
 * notification with the app icon and an optional raw "notification" sound. It then either
 * schedules id 0 again three days later or raises a launcher badge count. Each Activity overload
 * falls back to UnityPlayer.currentActivity and then passes a Context to its matching overload.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Intent extra that carries the alarm id; onReceive ignores any broadcast where it is missing
     * or negative.
     */
    public final static String MY_ID = "ID";
    /**
     * Prefix of the persisted id list, stored as "IDS_size" plus one entry per index such as
     * "IDS_0" and "IDS_1".
     */
    public final static String MY_IDS = "IDS";
    public final static String MY_PREFERENCES = "MyPrefs";
    /**
     * These three prefixes get the id appended, so id 5 uses "MyTitle5", "MyContent5" and
     * "MyCalendar5".
     */
    public final static String MY_CONTENT = "MyContent";
    public final static String MY_TITLE = "MyTitle";
    public final static String MY_CALENDAR = "MyCalendar";
    /**
     * Each notification with a non-zero id raises this counter, and cancelBadge sets it back to 0.
     */
    public final static String MY_BADGE_COUNTER = "MyBadgeCounter";

    /**
     * Every entry point reassigns this from its context before use, so it holds whatever the most
     * recent call opened.
     */
    public static SharedPreferences share;

    @SuppressLint("NewApi")
    public static void setNotificationWithThreeDayRepetition(final String title, final String content, final Activity act) {
        // If both the argument and UnityPlayer.currentActivity are null, the call does nothing.
        Activity activity = act;
        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }
        if (activity != null) {
            setNotificationWithThreeDayRepetition(title, content, activity.getApplicationContext());
        }
    }

    /**
     * Always uses id 0, the one id that onReceive schedules again. Nothing happens when content is
     * null.
     */
    public static void setNotificationWithThreeDayRepetition(final String title, final String content, final Context context) {
        if (content != null) {
            int id = 0;
            share = context.getSharedPreferences(AlarmReceiver.MY_PREFERENCES, Context.MODE_PRIVATE);
            ArrayList<Integer> IDs = loadArray(AlarmReceiver.MY_IDS, AlarmReceiver.share);

            // A known id has its pending alarm cancelled before it is replaced. A new id is
            // appended. Either way each id appears in the list at most once.
            if (IDs.indexOf(id) != -1) {
                CancelNotification(id, context);
            } else {
                IDs.add(IDs.size(), id);
            }
            saveArray(IDs, AlarmReceiver.MY_IDS, AlarmReceiver.share);
            final Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.putExtra(AlarmReceiver.MY_ID, id);

            // The request code is the id. PendingIntent matching ignores extras, so
            // CancelNotification can find this alarm using an intent that has no extra.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, 0);
            final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Example: called at Monday 10:15, the time becomes Monday 19:30 and then Thursday
            // 19:30 after adding three days. Seconds and milliseconds keep their current values.
            int planedHour = 19;
            int planedMinute = 30;
            cal.set(Calendar.HOUR_OF_DAY, planedHour);
            cal.set(Calendar.MINUTE, planedMinute);
            cal.add(Calendar.DAY_OF_YEAR, 3);//add 3 day

            // From API 19, setExact keeps the alarm from being deferred or batched. Older versions
            // use set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (manager != null)
                    manager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else {
                if (manager != null)
                    manager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            }

            final SharedPreferences.Editor editor = AlarmReceiver.share.edit();
            editor.putString(AlarmReceiver.MY_TITLE + id, title);
            editor.putString(AlarmReceiver.MY_CONTENT + id, content);
            // The fire time is stored here, but onReceive reads back only the title and content.
            editor.putLong(AlarmReceiver.MY_CALENDAR + id, cal.getTimeInMillis());
            editor.apply();
        }
    }

    @SuppressLint("NewApi")
    public static void setNotification(final int id, final String title, final String content, final int forTimeInMinutes, final Activity act) {
        // Same fallback as the three-day overload; a null activity with no current Unity activity
        // does nothing.
        Activity activity = act;
        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }
        if (activity != null) {
            setNotification(id, title, content, forTimeInMinutes, activity.getApplicationContext());
        }
    }

    public static void setNotification(final int id, final String title, final String content, final int forTimeInMinutes, final Context context) {
        if (context != null) {
            // Only a null context is rejected here; title and content are stored as given.
            share = context.getSharedPreferences(AlarmReceiver.MY_PREFERENCES, Context.MODE_PRIVATE);
            ArrayList<Integer> IDs = loadArray(AlarmReceiver.MY_IDS, AlarmReceiver.share);

            if (IDs.indexOf(id) != -1) {
                CancelNotification(id, context);
            } else {
                IDs.add(IDs.size(), id);
            }
            saveArray(IDs, AlarmReceiver.MY_IDS, AlarmReceiver.share);
            final Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.putExtra(AlarmReceiver.MY_ID, id);

            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, 0);
            final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Example: 90 minutes added at 10:15 gives 11:45. Zero or a negative value gives a
            // time that has already passed, and AlarmManager fires that alarm at once.
            cal.add(Calendar.MINUTE, forTimeInMinutes);//add minutes

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (manager != null)
                    manager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else {
                if (manager != null)
                    manager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            }
            final SharedPreferences.Editor editor = AlarmReceiver.share.edit();
            editor.putString(AlarmReceiver.MY_TITLE + id, title);
            editor.putString(AlarmReceiver.MY_CONTENT + id, content);
            editor.putLong(AlarmReceiver.MY_CALENDAR + id, cal.getTimeInMillis());
            editor.apply();
        }
    }

    public static void CancelNotification(final int id, final Activity act) {
        Activity activity = act;
        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }
        if (activity != null) {
            // Passes the activity itself as the context, unlike the scheduling overloads, which
            // pass the application context.
            CancelNotification(id, (Context) activity);
        }
    }

    public static void CancelNotification(final int id, final Context context) {
        if (context != null) {
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Intent intent = new Intent(context, AlarmReceiver.class);
            // With FLAG_NO_CREATE this returns null when no matching PendingIntent exists, and
            // then nothing is cancelled. The stored id list and texts are left as they are.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, id, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null && am != null) {
                am.cancel(pendingIntent);
                // The PendingIntent is cancelled as well, so later FLAG_NO_CREATE lookups for this
                // id return null.
                pendingIntent.cancel();
            }
        }
    }


    public static void cancelBadge(final Activity act) {
        Activity activity = act;
        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }
        if (activity != null) {
            AlarmReceiver.share = activity.getSharedPreferences(AlarmReceiver.MY_PREFERENCES, Context.MODE_PRIVATE);
            // Clears the launcher badge first, then zeroes the stored counter so the next
            // notification starts again from 1.
            ShortcutBadger.removeCount(activity.getApplicationContext());
            final SharedPreferences.Editor editor = AlarmReceiver.share.edit();
            editor.putInt(AlarmReceiver.MY_BADGE_COUNTER, 0);
            editor.apply();
        }
    }

    /**
     * Example: the list [0, 3] is written as IDS_size=2, IDS_0=0 and IDS_1=3. Entries past a
     * smaller new size stay in the file but are never read.
     */
    private static void saveArray(ArrayList<Integer> array, String arrayName, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.size());
        for (int i = 0; i < array.size(); i++)
            editor.putInt(arrayName + "_" + i, array.get(i));
        editor.apply();
    }

    private static ArrayList<Integer> loadArray(String arrayName, SharedPreferences prefs) {
        // A missing size gives 0, so an empty list is returned.
        int size = prefs.getInt(arrayName + "_size", 0);
        ArrayList<Integer> array = new ArrayList<Integer>();
        for (int i = 0; i < size; i++)
            array.add(i, prefs.getInt(arrayName + "_" + i, 0));
        return array;
    }

    @Override
    @SuppressLint("NewApi")
    public void onReceive(final Context context, final Intent intent) {
        // A -1 default marks a broadcast with no id extra, and the method returns before touching
        // preferences.
        final int id = intent.getIntExtra(AlarmReceiver.MY_ID, -1);
        if(id < 0) return;

        share = context.getSharedPreferences(AlarmReceiver.MY_PREFERENCES, Context.MODE_PRIVATE);
        ArrayList<Integer> IDs = loadArray(AlarmReceiver.MY_IDS, AlarmReceiver.share);

        // indexOf gives a position, so remove(int) deletes by index rather than by value.
        IDs.remove(IDs.indexOf(id));
        saveArray(IDs, AlarmReceiver.MY_IDS, AlarmReceiver.share);

        final Intent notificationIntent = new Intent(context, UnityPlayerNativeActivity.class);
        // Using the id as request code gives each notification its own tap intent that opens the
        // Unity activity.
        final PendingIntent pIntent = PendingIntent.getActivity(context, id, notificationIntent, 0);

        // The fallback texts appear when no entry is stored for this id.
        final String title = share.getString(AlarmReceiver.MY_TITLE + id, "NotificationTitle");
        final String content = share.getString(AlarmReceiver.MY_CONTENT + id, "NotificationContent");

        final SharedPreferences.Editor editor = share.edit();

        // Both stay 0 if the package lookup throws. An icon of 0 means no notification is posted
        // at all.
        int resIcon = 0;
        int resSound = 0;
        final String packageName = context.getApplicationContext().getPackageName();
        final PackageManager pm = context.getPackageManager();

        try {
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            resIcon = applicationInfo.icon;
            // getIdentifier returns 0 when there is no res/raw/notification, and the branch below
            // then uses the system default sound.
            resSound = context.getResources().getIdentifier("notification", "raw", packageName);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (resIcon != 0) {
            final Notification n;
            if (resSound != 0) {
                // Only API 16 exactly builds with getNotification; every other level uses build().
                // Vibration pattern: wait 0 ms, vibrate 100, pause 300, vibrate 300. The light is
                // blue, on 3000 ms and off 3000 ms.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                    n = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setSmallIcon(resIcon)
                            .setVibrate(new long[]{0, 100, 300, 300})
                            .setSound(Uri.parse("android.resource://" + packageName + "/" + resSound))
                            .setAutoCancel(true)
                            .setLights(Color.BLUE, 3000, 3000).setContentIntent(pIntent).setAutoCancel(true)
                            .getNotification();
                } else {
                    n = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setSmallIcon(resIcon)
                            .setVibrate(new long[]{0, 100, 300, 300})
                            .setSound(Uri.parse("android.resource://" + packageName + "/" + resSound))
                            .setLights(Color.BLUE, 3000, 3000)
                            .setAutoCancel(true)
                            .setContentIntent(pIntent).setAutoCancel(true)
                            .build();
                }
            } else {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                    n = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setSmallIcon(resIcon)
                            .setVibrate(new long[]{0, 100, 300, 300})
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setAutoCancel(true)
                            .setLights(Color.BLUE, 3000, 3000).setContentIntent(pIntent).setAutoCancel(true)
                            .getNotification();
                } else {
                    n = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setSmallIcon(resIcon)
                            .setVibrate(new long[]{0, 100, 300, 300})
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setLights(Color.BLUE, 3000, 3000)
                            .setAutoCancel(true)
                            .setContentIntent(pIntent).setAutoCancel(true)
                            .build();
                }
            }
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Posting with the id replaces any notification already shown with the same id.
                notificationManager.notify(id, n);
            }
        }

        // Id 0 schedules itself again three days later with the same text, which makes a repeating
        // reminder. Any other id raises the badge instead, for example a stored counter of 2
        // becomes 3.
        if (id == 0) {
            setNotificationWithThreeDayRepetition(title, content, context);
        } else {
            int badgeCounter = share.getInt(AlarmReceiver.MY_BADGE_COUNTER, 0);
            badgeCounter = badgeCounter + 1;
            ShortcutBadger.applyCount(context, badgeCounter);
            editor.putInt(AlarmReceiver.MY_BADGE_COUNTER, badgeCounter);
            editor.apply();
        }
    }
}
