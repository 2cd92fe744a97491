/*
 * Handles each alarm broadcast. It loads the alarm's own preferences file, re-arms weekly
 * repeating alarms for their next occurrence, then opens a full-screen player and posts an ongoing
 * notification. The alarm number in the intent picks the file "Alarm<number>", which
 * DeviceTonePlayer also reads. The stored tone mode decides which player opens: the default ring
 * mode goes to MediaPlayer, and anything else goes to DeviceTonePlayer with the chosen ringtone.
 * Each path posts its own notification ID, 2 or 1.
 */
package com.elrevex.tech.alarmslist;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Objects;

public class Alarm_Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context c, Intent activity_intent) {
         boolean alarm_status;
        int alarm_No;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only intents carrying this exact action are handled, and any other broadcast is
            // ignored. Objects.equals keeps a null action from throwing.
            if (activity_intent != null && Objects.equals(activity_intent.getAction(), "com.tester.alarmmanager")) {
                alarm_status = activity_intent.getBooleanExtra("alarm_status", false);
                alarm_No = activity_intent.getIntExtra("alarm_No", 0);
               // A missing alarm_No falls back to 0, which maps to the file "Alarm0".
               final SharedPreferences sharedPreferences_alarmLevel = c.getSharedPreferences("Alarm" + String.valueOf(alarm_No), Context.MODE_PRIVATE);
                if (sharedPreferences_alarmLevel.contains("itemToString")) {
                    String itemToString = sharedPreferences_alarmLevel.getString("itemToString", "");
                   Alarm_rowItem item = new Gson().fromJson(itemToString, Alarm_rowItem.class);
                    sharedPreferences_alarmLevel.edit().putString("itemToString", new Gson().toJson(item)).apply();
                }
                boolean repeat = activity_intent.getBooleanExtra("repeat", false);
               final AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                // One-shot alarms skip this block and are not scheduled again here.
                if (repeat) {
                    // The base time is the moment this alarm was set for, and its time of day
                    // carries over to the next occurrence.
                    long baseTime_for_reciever = activity_intent.getLongExtra("baseTime_for_reciever", 0);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(baseTime_for_reciever);
                    int day = activity_intent.getIntExtra("day", Calendar.SUNDAY);
                    int reqCode = activity_intent.getIntExtra("reqCode", 100);
                   final Intent goToReciever_Intent = new Intent(c, Alarm_Receiver.class);
                    goToReciever_Intent.putExtra("alarm_status", true);
                    goToReciever_Intent.putExtra("alarm_No", alarm_No);
                    goToReciever_Intent.setAction("com.tester.alarmmanager");
                    goToReciever_Intent.putExtra("repeat", true);
                    goToReciever_Intent.putExtra("day", day);
                    goToReciever_Intent.putExtra("reqCode", reqCode);

                    // reschedule the repeating alarm for the same weekday of the next week
                   Calendar currentCalendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_WEEK, day);
                    // Example: an alarm set for Monday 07:00 fires on Monday. Setting DAY_OF_WEEK
                    // to Monday leaves that same instant, which shares today's weekday, so seven
                    // days are added and the next alarm is the following Monday 07:00. The weekday
                    // test also covers a delivery a little early, when the time is not yet before
                    // now.
                    if (calendar.before(currentCalendar) || calendar.get(Calendar.DAY_OF_WEEK) == currentCalendar.get(Calendar.DAY_OF_WEEK)) {
                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                    }
                    baseTime_for_reciever = calendar.getTimeInMillis();
                    goToReciever_Intent.putExtra("baseTime_for_reciever", baseTime_for_reciever);
                    // The new trigger time is also saved under "calendar" in the alarm's own file.
                    sharedPreferences_alarmLevel.edit().putLong("calendar",calendar.getTimeInMillis()).apply();
                    // The same reqCode, component and action match the pending intent that
                    // scheduled this alarm. FLAG_CANCEL_CURRENT cancels that one before creating a
                    // new one with the updated extras.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(c, reqCode, goToReciever_Intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    assert alarmManager != null;
                    // RTC_WAKEUP uses wall-clock time and wakes the device, and setExact asks for
                    // delivery at that moment rather than in a batched window.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }


                // The tone mode defaults to the default ring mode string, so an alarm without a
                // stored choice takes the MediaPlayer path.
                String ToneMode = sharedPreferences_alarmLevel.getString("ToneModelistPrefrence", c.getString(R.string.default_RingMode));
                final NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                if (ToneMode.equals(c.getString(R.string.default_RingMode))) {
                    // MediaPlayer here is this package's activity of that name, not
                    // android.media.MediaPlayer.
                    Intent mediaPlayer = new Intent(c, MediaPlayer.class);
                    mediaPlayer.putExtra("alarm_status",alarm_status);
                    mediaPlayer.putExtra("alarm_No", alarm_No);
                    // NEW_TASK is needed because a broadcast receiver's context is not an
                    // activity.
                    mediaPlayer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(mediaPlayer);
                    // setFlags replaces rather than adds. The intent wrapped for the notification
                    // therefore carries only SINGLE_TOP, so a tap can reuse the player if it is
                    // already on top.
                    mediaPlayer.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(c,10001,mediaPlayer,0);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // Before Android O a notification needs no channel. setProgress with
                        // indeterminate true shows a moving bar rather than a fill level.
                        Notification notification = new Notification.Builder(c)
                                .setContentTitle("Ongoing alarm")
                                .setSmallIcon(R.drawable.clock_icon_on).setProgress(100, 100, true)
                                .setContentIntent(pendingIntent).build();
                        assert notificationManager != null;
                        // ID 2 marks the MediaPlayer-path notification, and posting again with the
                        // same ID replaces the earlier one.
                        notificationManager.notify(2, notification);
                    } else {
                        // From O on, a notification must name a channel, so the channel is created
                        // before the builder uses it. Both paths share the ID "my_channel_01".
                        NotificationChannel channel = new NotificationChannel("my_channel_01", "Nerio", NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription("this is notific");
                        channel.setLightColor(Color.CYAN);
                        channel.enableLights(true);
                        notificationManager.createNotificationChannel(channel);
                        Notification notification = new Notification.Builder(c, "my_channel_01")
                                .setContentTitle("Ongoing alarm")
                                .setSmallIcon(R.drawable.clock_icon_on).setProgress(100, 100, true)
                                .setContentIntent(pendingIntent).build();

                        assert notificationManager != null;
                        notificationManager.notify(2, notification);
                    }
                } else {
                   final Intent deviceTonePlayer_intent = new Intent(c, DeviceTonePlayer.class);
                    // The stored ringtone string goes to DeviceTonePlayer unchanged, and the
                    // fallback text is used when no ringtone was stored.
                    String device_tone_alarm = sharedPreferences_alarmLevel.getString("RingTone", "default ringtone");
                    deviceTonePlayer_intent.putExtra("toneURI", device_tone_alarm);
                    deviceTonePlayer_intent.putExtra("alarm_status",alarm_status);
                    deviceTonePlayer_intent.putExtra("alarm_No", alarm_No);
                    deviceTonePlayer_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(deviceTonePlayer_intent);

                    deviceTonePlayer_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(c,1000,deviceTonePlayer_intent,0);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Notification notification = new Notification.Builder(c)
                                .setContentTitle("Ongoing alarm")
                                .setSmallIcon(R.drawable.clock_icon_on).setProgress(100, 100, true)
                                .setContentIntent(pendingIntent).build();
                        assert notificationManager != null;
                        // ID 1 is the notification that DeviceTonePlayer cancels from either of
                        // its buttons.
                        notificationManager.notify(1, notification);
                    } else {
                        NotificationChannel channel = new NotificationChannel("my_channel_01", "Nerio", NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription("this is notific");
                        channel.setLightColor(Color.CYAN);
                        channel.enableLights(true);
                        notificationManager.createNotificationChannel(channel);
                        Notification notification = new Notification.Builder(c, "my_channel_01")
                                .setContentTitle("Ongoing alarm")
                                .setSmallIcon(R.drawable.clock_icon_on).setProgress(100, 100, true)
                                .setContentIntent(pendingIntent).build();

                        assert notificationManager != null;
                        notificationManager.notify(1, notification);
                    }

                }

            }
        }
    }

}
