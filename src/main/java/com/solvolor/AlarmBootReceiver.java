/*
 * Re-arms stored alarms after a broadcast, which its logs call the boot receiver. onReceive loads
 * the saved list of alarm ids and passes each to setNotification, which reads that id's stored
 * time. A future time is scheduled again with AlarmManager as a PendingIntent to AlarmReceiver
 * carrying the id. A past time posts the notification at once, drops the id from the list, and
 * then reschedules id 0 or raises the launcher badge. All state lives in one preferences file
 * under per-id keys, and the static share field set by onReceive must exist before setNotification
 * runs.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AlarmBootReceiver extends BroadcastReceiver {

    /**
     * Assigned in onReceive and read directly by setNotification's past-due branch for the id list
     * and badge counter.
     */
    public static SharedPreferences share;
    public static final String MY_PREFERENCES = "MyPrefs" ;
    /**
     * Key prefix joined with the id, e.g. "MyCalendar3", holding that alarm's time in epoch
     * milliseconds.
     */
    public final static String MY_CALENDAR="MyCalendar";
    /**
     * Extra name under which the id travels to AlarmReceiver.
     */
    public final static String MY_ID="ID";
    public final static String MY_TITLE="MyTitle";
    public final static String MY_CONTENT="MyContent";
    /**
     * One counter shared by all ids, not suffixed.
     */
    public final static String MY_BADGE_COUNTER="MyBadgeCounter";
    /**
     * Base name of the id list, stored by saveArray as "IDS_size", "IDS_0", "IDS_1" and so on.
     */
    public final static String MY_IDS="IDS";

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ABR", "Boot Receiver prihvacen");
        // Must be set before the loop because setNotification reads the static field, not only its
        // parameter.
        share = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        // Loaded once, so the loop walks this snapshot while setNotification reloads and rewrites
        // the stored list for each past-due id.
        ArrayList<Integer> IDs=loadArray(MY_IDS,share);
        for(int i=0;i<IDs.size();i++){
            setNotification(IDs.get(i),context,share);
        }
    }

    @TargetApi(16)
    private static void setNotification(int id, Context context,SharedPreferences sharereceiver){
        if (context!=null){
            Calendar cal = Calendar.getInstance();
            // A missing time defaults to now, which fails the after() test below and is handled as
            // past due.
            cal.setTimeInMillis(sharereceiver.getLong(MY_CALENDAR+id,Calendar.getInstance().getTimeInMillis()));
            Log.d("ABR", "Alarm "+id+ " je prihvacen i postavljeno vreme mu je: "+cal.getTimeInMillis());
            // Only a strictly later time is rescheduled; a time equal to now counts as past.
            if(cal.after(Calendar.getInstance())){
                Log.d("ABR", "Alarm "+id+ " zakazan pnovo u: "+cal.getTimeInMillis());
                Intent alarmIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                alarmIntent.putExtra(MY_ID,id);
                // The id as request code keeps each alarm's PendingIntent distinct, and setting an
                // alarm with the same PendingIntent replaces the earlier one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, alarmIntent, 0);
                AlarmManager alarm = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // From KitKat, set may be delivered inexactly, so setExact keeps the stored time.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                    if(alarm!=null){
                        alarm.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                    }
                } else {
                    if (alarm != null) {
                        alarm.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pendingIntent);
                    }
                }
            } else{
                Log.d("ABR", "Alarm "+id+" je trebalo da se desi u: "+cal.getTimeInMillis()+",ali ce se dogoditi sada!");
                ArrayList<Integer> IDs=loadArray(MY_IDS,share);
                // The id fires now, so it leaves the list; id 0 is added back below with its next
                // time.
                IDs.remove(IDs.indexOf(id));
                saveArray(IDs,MY_IDS,share);
                // Stays 0 if the package lookup fails, which skips posting a notification but
                // still runs the id 0 or badge step.
                int smallIconId=0;
                Intent mainActivity=new Intent(context,UnityPlayerNativeActivity.class);
                PendingIntent pIntent = PendingIntent.getActivity(context, id, mainActivity, 0);
                Notification n;
                SharedPreferences sh = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                String title=sh.getString(MY_TITLE+id,"NotificationTitle");
                String content=sh.getString(MY_CONTENT+id,"NotificationContent");
                // This editor takes the calendar or badge write below; the immediate apply has
                // nothing pending.
                SharedPreferences.Editor edit= sh.edit();
                edit.apply();
                int notificationSound=0;
                String pckg = context.getApplicationContext().getPackageName();
                PackageManager pm= context.getPackageManager();
                try {
                    ApplicationInfo appInf=pm.getApplicationInfo(pckg,PackageManager.GET_META_DATA);
                    smallIconId=appInf.icon;
                    // Returns 0 when no raw resource named notification exists, which selects the
                    // system default sound below.
                    notificationSound=context.getResources().getIdentifier("notification","raw",pckg);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if(smallIconId!=0){
                    // Only API 16 takes the getNotification path; every other level calls build().
                    // All four chains share the vibration pattern (start at once, buzz 100 ms,
                    // pause 300, buzz 300), a blue light 3000 ms on and off, auto-cancel, and a
                    // tap that opens UnityPlayerNativeActivity.
                    if(Build.VERSION.SDK_INT==Build.VERSION_CODES.JELLY_BEAN){
                        if(notificationSound!=0){
                            n=new Notification.Builder(context).setContentTitle(title).setContentText(content).setSmallIcon(smallIconId).setVibrate(new long[]{0L,100L,300L,300L}).setSound(Uri.parse("android.resource://" + pckg + "/" + notificationSound)).setAutoCancel(true).setLights(Color.BLUE, 3000, 3000).setContentIntent(pIntent).setAutoCancel(true).getNotification();
                        } else {
                            n=new Notification.Builder(context).setContentTitle(title).setContentText(content).setSmallIcon(smallIconId).setVibrate(new long[]{0L,100L,300L,300L}).setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setAutoCancel(true).setLights(Color.BLUE,3000,3000).setContentIntent(pIntent).setAutoCancel(true).getNotification();
                        }
                    } else {
                        if(notificationSound!=0){
                            n=new Notification.Builder(context).setContentTitle(title).setContentText(content).setSmallIcon(smallIconId).setVibrate(new long[]{0L,100L,300L,300L}).setSound(Uri.parse("android.resource://" + pckg + "/" + notificationSound)).setLights(Color.BLUE, 3000, 3000).setAutoCancel(true).setContentIntent(pIntent).setAutoCancel(true).build();
                        } else {
                            n=new Notification.Builder(context).setContentTitle(title).setContentText(content).setSmallIcon(smallIconId).setVibrate(new long[]{0L,100L,300L,300L}).setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setLights(Color.BLUE,3000,3000).setAutoCancel(true).setContentIntent(pIntent).setAutoCancel(true).build();
                        }
                    }
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(notificationManager!=null) {
                        // Using the alarm id as the notification id replaces any earlier
                        // notification from the same alarm.
                        notificationManager.notify(id, n);
                    }
                }
                // Id 0 is rescheduled instead of raising the badge, and listed again with its next
                // time, so that its delivery and a later boot find it.
                if(id==0){
                    // Alarm 0 repeats: rescheduled three days later at 19:30
                    cal.set(Calendar.HOUR_OF_DAY, 19);
                    cal.set(Calendar.MINUTE, 30);
                    // Example: a stored time of Monday 08:00 becomes Monday 19:30, then Thursday
                    // 19:30. Seconds and milliseconds keep their stored values.
                    cal.add(Calendar.DAY_OF_YEAR, 3);
                    Log.d("ABR", "Alarm "+id+ " zakazan pnovo u: "+cal.getTimeInMillis());
                    Intent alarmIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                    alarmIntent.putExtra(MY_ID,id);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, alarmIntent, 0);
                    AlarmManager alarm = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                        if(alarm!=null){
                            alarm.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                        }} else{
                        if(alarm!=null){
                            alarm.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pendingIntent);
                        }}
                    // Appended at the end, so the list order can change between runs.
                    IDs.add(id);
                    saveArray(IDs,MY_IDS,share);
                    // The new time is stored so a later boot re-arms alarm 0 at it.
                    edit.putLong(MY_CALENDAR+id,cal.getTimeInMillis());
                    edit.apply();
                } else {
                    // Counts every fired alarm other than id 0; a stored 2 becomes 3 and is shown
                    // on the launcher icon.
                    int badgeC = share.getInt(MY_BADGE_COUNTER, 0) + 1;
                    ShortcutBadger.applyCount(context,badgeC);
                    edit.putInt(MY_BADGE_COUNTER, badgeC);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Writes the size and then each element. Slots left over from a longer earlier list stay
     * stored but are ignored, because loadArray reads only size entries.
     */
    private static void saveArray(ArrayList<Integer> array, String arrayName, SharedPreferences prefsSave) {
        SharedPreferences.Editor editor = prefsSave.edit();
        editor.putInt(arrayName +"_size", array.size());
        for(int i=0;i<array.size();i++)
            editor.putInt(arrayName + "_" + i, array.get(i));
        editor.apply();
    }

    /**
     * A missing size gives an empty list, and a missing element reads as 0.
     */
    private static ArrayList<Integer> loadArray(String arrayName, SharedPreferences prefsLoad) {
        int size = prefsLoad.getInt(arrayName + "_size", 0);
        ArrayList<Integer> array = new ArrayList<>();
        for(int i=0;i<size;i++)
            array.add(i,prefsLoad.getInt(arrayName + "_" + i, 0));
        return array;
    }
}
