/*
 * Schedules a one-off exact broadcast to Alarm_Receiver a set number of minutes from now, carrying
 * the alarm number and a true alarm_status.
 */
package com.elrevex.tech.alarmslist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class SnoozeController {
    /**
     * Static, so every instance shares it and each new controller overwrites the interval.
     */
    static int snooze_interval;
    private Context applicationContext;
    private Intent goToReciever_Intent;
    private AlarmManager alarmManager;

    public SnoozeController(int snooze, Context context) {
        snooze_interval = snooze;
        this.applicationContext = context;
        this.goToReciever_Intent = new Intent(applicationContext, Alarm_Receiver.class);
        this.goToReciever_Intent.setAction("com.tester.alarmmanager");
        this.alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
    }

    public void setSnooze(int Alarm_no) {

        goToReciever_Intent.putExtra("alarm_status", true);
        goToReciever_Intent.putExtra("alarm_No", Alarm_no);
        goToReciever_Intent.setAction("com.tester.alarmmanager");
        Calendar calendar = Calendar.getInstance();
        // Adds the interval to the current time, e.g. 5 gives a trigger five minutes from now.
        calendar.add(Calendar.MINUTE, snooze_interval);
        long snoozeTime = calendar.getTimeInMillis();
        // The alarm number is the request code, so FLAG_CANCEL_CURRENT replaces any pending snooze
        // for the same alarm; snoozing twice leaves only the latest.
        final PendingIntent pn = PendingIntent.getBroadcast(applicationContext, Alarm_no, goToReciever_Intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, snoozeTime, pn);
    }

}
