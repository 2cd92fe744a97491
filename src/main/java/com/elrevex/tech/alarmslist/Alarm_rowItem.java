/*
 * Holds one alarm's settings and display text, which Gson turns to and from the JSON kept under
 * "itemToString" in each alarm's preferences file. With Gson's default mapping the field names are
 * the JSON keys. Renaming a field therefore makes values saved before the rename come back empty
 * or default.
 */
package com.elrevex.tech.alarmslist;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Alarm_rowItem {
    private int hour,minute;
    private String alarmNAme, alarmTime,alarm_AmPM, Date, daysToRepeat;
    private int imageResourceID;
    private boolean alarm_status, repeat;
    private boolean isThresholdAdded=false;


    public boolean isThresholdAdded() {
        return isThresholdAdded;
    }

    public void setThresholdAdded(boolean thresholdAdded) {
        isThresholdAdded = thresholdAdded;
    }
    /**
     * isAlarm_status and getAlarm_status read the same flag. It holds the on/off state that the
     * player screens write back after stop or snooze.
     */
    public boolean isAlarm_status() {
        return alarm_status;
    }
    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }


    public String getdaysToRepeat() {
        return daysToRepeat;
    }

    public void setdaysToRepeat(String days) {
        this.daysToRepeat = days;
    }
    public void setAlarm_status(boolean alarm_status) {
        this.alarm_status = alarm_status;
    }
    public boolean getAlarm_status() {
        return alarm_status;
    }
    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getAlarm_AmPM() {
        return alarm_AmPM;
    }

    public void setAlarm_AmPM(String alarm_AmPM) {
        this.alarm_AmPM = alarm_AmPM;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        this.Date = date;
    }

    /**
     * Formats as abbreviated weekday, day of month and abbreviated month. Locale.US keeps English
     * names whatever the device language.
     */
    public void setDate(java.util.Date  date){
        String myFormat="EEE, d MMM";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        this.Date=sdf.format(date);
    }
    public String getAlarmName() {
        return alarmNAme;
    }

    public void setAlarmName(String alarmNAme) {
        this.alarmNAme = alarmNAme;
    }

    public String getAlarmTime() {
        return alarmTime;
    }


}
