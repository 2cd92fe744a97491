/*
 * Edits one alarm row. It loads the row's saved item and weekday flags from a per-row preferences
 * file named "Alarm" plus the row id, and shows them in an inline time picker, a date field and
 * seven day checkboxes. On save it schedules broadcasts with AlarmManager, then returns to the
 * list screen. Time changes flow through the picker listener into the shared calendar, hour,
 * minute and am_pm fields, while date and day choices update calendar, daysToRepeat_array and
 * if_day_checked_array. setCalendar must run on save before anything is written back, because it
 * reads the previous JSON, deleteSteps and day flags to cancel the old broadcasts. A nested
 * preference fragment edits the row's name, snooze, ring mode, tone and vibrate settings in that
 * same file.
 */
package com.elrevex.tech.alarmslist;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Main2Activity extends Activity {


    /**
     * Label stored with the item: comma-joined day codes such as "Mo,We" for a weekly alarm, a
     * formatted date when a one-time alarm rolls to the next day, or empty.
     */
    String days;
    boolean repeat;
    final InterstitialAd mInterstitialAd = new InterstitialAd(this);

    Intent back_to_mainActivityList;

    static final int threshold = 30;

    /**
     * Hour in 0–23 and minute of the chosen time, written by set_hour_minute from the picker
     * listener.
     */
    int hour;
    int minute;
    long alarm_Row_ID;
    /**
     * Millisecond and Date snapshots of calendar taken in setCalendar; setRepeating copies them,
     * so they must be set before checkRepeatingDays runs.
     */
    long baseTime;

    Date baseDate;


    /**
     * Static, so it is shared by every instance of this activity; it is replaced from JSON in each
     * onCreate.
     */
    static Alarm_rowItem item;

    /**
     * Label kept with the item; updated only while the picker is in 12-hour view.
     */
    String am_pm = "";

    AlarmManager alarmManager;

    TimePickerDialog timePickerDialog;
    Intent goToReciever_Intent;

    /**
     * The one calendar holding the chosen date and time; the listeners, setCalendar and
     * checkRepeatingDays all read and write it.
     */
    final Calendar calendar = Calendar.getInstance();

    /**
     * Per-day change made in this session, Sunday first: 0 untouched, 1 ticked, 2 unticked. A 2
     * makes the save cancel that day's weekly broadcast.
     */
    int[] if_day_checked_array = new int[7];

    ImageView imageView_clockIcon, imageView_calendar;
    EditText edittext_datePicker;
    TimePicker timePicker;
    SharedPreferences sharedPreferences;
    SharedPreferences sharedPreferences_alarmLevel;

    Button save, cancel;
    boolean Is24HourView = false;
    String Su = "", Mo = "", Tu = "", Th = "", Wed = "", Fr = "", Sa = "";

    /**
     * Selected weekdays, index 0 Sunday to 6 Saturday, persisted as a JSON boolean array under
     * "daysToRepeat"; any true entry makes the alarm repeating on save.
     */
    boolean[] daysToRepeat_array = new boolean[7];

    @Override
    public void onBackPressed() {
        // The interstitial is shown only once it has finished loading; otherwise leaving shows
        // nothing.
        super.onBackPressed();
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        // Loading starts here; back and cancel show the ad only if this load has completed.
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        AdView mAdView = findViewById(R.id.adView_Mai2Activity);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        imageView_clockIcon = findViewById(R.id.imageView_clockIcon);
        imageView_calendar = findViewById(R.id.imageView_calendar);
        save = findViewById(R.id.save);
        cancel = findViewById(R.id.cancel);

        timePicker = findViewById(R.id.timePicker);
        edittext_datePicker = findViewById(R.id.editText_datePicker);

        Intent intent = getIntent();
        // A missing extra gives row 0, so row 0's file is opened.
        alarm_Row_ID = intent.getLongExtra("alarm_Row_ID", 0);

        sharedPreferences_alarmLevel = getSharedPreferences("Alarm" + String.valueOf(alarm_Row_ID), MODE_PRIVATE);
        // The lines below call getters on the result, so the row's file must already hold an
        // "itemToString" entry; Gson yields null for an empty string.
        String jsonString = sharedPreferences_alarmLevel.getString("itemToString", "");
        Gson gson = new Gson();
        item = gson.fromJson(jsonString, Alarm_rowItem.class);
        final boolean alarm_status = item.getAlarm_status();
        repeat = item.isRepeat();
        days = item.getdaysToRepeat();
        am_pm = item.getAlarm_AmPM();
        hour = item.getHour();
        minute = item.getMinute();

        String alarmDate = item.getDate();
        // A repeating alarm shows "Repetition"; a one-time alarm shows the date text stored on the
        // item.
        if (item.isRepeat()) {
            updateDateLabel(true);
        } else {
            updateDateLabel(alarmDate);
            // The date shown is the one saved; while it is still ahead, saving again keeps it.
            long savedTime = sharedPreferences_alarmLevel.getLong("calendar", 0);
            if (savedTime > calendar.getTimeInMillis()) {
                calendar.setTimeInMillis(savedTime);
            }
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences_alarmLevel = getSharedPreferences("Alarm" + String.valueOf(alarm_Row_ID), MODE_PRIVATE);
        String daysToRepeat_json = sharedPreferences_alarmLevel.getString("daysToRepeat", "");
        // A seven-element array must be stored here, since the checkboxes read indexes 0 to 6.
        daysToRepeat_array = gson.fromJson(daysToRepeat_json, boolean[].class);

        final CheckBox chk_sunday = findViewById(R.id.checkBox_sunday);
        chk_sunday.setChecked(daysToRepeat_array[0]);

        final CheckBox chk_monday = findViewById(R.id.checkBox_monday);
        chk_monday.setChecked(daysToRepeat_array[1]);

        final CheckBox chk_tuesday = findViewById(R.id.checkBox_tuesday);
        chk_tuesday.setChecked(daysToRepeat_array[2]);

        final CheckBox chk_wednesday = findViewById(R.id.checkBox_wedensday);
        chk_wednesday.setChecked(daysToRepeat_array[3]);

        final CheckBox chk_thursday = findViewById(R.id.checkBox_thursday);
        chk_thursday.setChecked(daysToRepeat_array[4]);

        final CheckBox chk_friday = findViewById(R.id.checkBox_friday);
        chk_friday.setChecked(daysToRepeat_array[5]);

        final CheckBox chk_sat = findViewById(R.id.checkBox_satarday);
        chk_sat.setChecked(daysToRepeat_array[6]);

        // A disabled alarm opens with every box unticked, while daysToRepeat_array keeps the
        // stored values.
        if (!alarm_status) {
            chk_sunday.setChecked(false);
            chk_monday.setChecked(false);
            chk_tuesday.setChecked(false);
            chk_wednesday.setChecked(false);
            chk_thursday.setChecked(false);
            chk_friday.setChecked(false);

            chk_sat.setChecked(false);
        }


        // Ticking a day shows "Repetition". Unticking shows the date again only once no day
        // remains selected, because checkIfAnyIsChecked returns true while any day is still
        // set.
        chk_sunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_sunday.isChecked()) {
                    // Index 0 is Sunday; the 1 or 2 tells checkRepeatingDays whether to arm or
                    // cancel that day on save.
                    if_day_checked_array[0] = 1;
                    updateDateLabel(true);
                    daysToRepeat_array[0] = true;
                } else {
                    if_day_checked_array[0] = 2;
                    daysToRepeat_array[0] = false;
                    if (!checkIfAnyIsChecked()) {
                        updateDateLabel(false);
                    }
                }

            }
        });
        chk_monday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_monday.isChecked()) {
                    if_day_checked_array[1] = 1;
                    daysToRepeat_array[1] = true;
                    updateDateLabel(true);
                } else {
                    if_day_checked_array[1] = 2;
                    daysToRepeat_array[1] = false;
                    if (!checkIfAnyIsChecked()) {
                        updateDateLabel(false);
                    }
                }

            }
        });
        chk_tuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_tuesday.isChecked()) {
                    if_day_checked_array[2] = 1;
                    updateDateLabel(true);
                    daysToRepeat_array[2] = true;

                } else {
                    if_day_checked_array[2] = 2;
                    daysToRepeat_array[2] = false;
                    if (!checkIfAnyIsChecked()) {
                        updateDateLabel(false);
                    }
                }

            }
        });

        chk_wednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_wednesday.isChecked()) {
                    if_day_checked_array[3] = 1;
                    updateDateLabel(true);
                    daysToRepeat_array[3] = true;
                } else {
                    if_day_checked_array[3] = 2;
                    daysToRepeat_array[3] = false;
                    if (!checkIfAnyIsChecked()) {
                        updateDateLabel(false);
                    }
                }
            }
        });
        chk_thursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_thursday.isChecked()) {
                    if_day_checked_array[4] = 1;
                    daysToRepeat_array[4] = true;
                    updateDateLabel(true);
                } else {
                    if_day_checked_array[4] = 2;
                    daysToRepeat_array[4] = false;
                    if (!checkIfAnyIsChecked()) {
                        updateDateLabel(false);
                    }
                }
            }
        });
        chk_friday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_friday.isChecked()) {
                    if_day_checked_array[5] = 1;
                    daysToRepeat_array[5] = true;
                    updateDateLabel(true);
                } else {
                    if_day_checked_array[5] = 2;
                    daysToRepeat_array[5] = false;
                    if (!checkIfAnyIsChecked()) {
                        updateDateLabel(false);
                    }
                }
            }
        });
        chk_sat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_sat.isChecked()) {
                    if_day_checked_array[6] = 1;
                    updateDateLabel(true);
                    daysToRepeat_array[6] = true;
                } else {
                    if_day_checked_array[6] = 2;
                    daysToRepeat_array[6] = false;
                    if (!checkIfAnyIsChecked()) {
                        updateDateLabel(false);
                    }
                }

            }
        });

        // The view starts in 12-hour mode and switches only when the global preference reads
        // exactly "24 hours"; the default "12 hours" or any other value keeps 12-hour mode.
        timePicker.setIs24HourView(Is24HourView);
        String timeFormat = sharedPreferences.getString("TimeFormatlistPrefrence", "12 hours");
        if (timeFormat.equals("24 hours")) {
            Is24HourView = true;
            timePicker.setIs24HourView(Is24HourView);
        }

        TimePickerDialog.OnTimeSetListener timePickerDialogListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setTimePicker(hourOfDay, minute);
            }
        };

        // A time dialog opens at once with the stored hour and minute. Its result moves the inline
        // picker through setTimePicker, so the picker's listener does the actual update.
        timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, timePickerDialogListener, hour, minute, Is24HourView);
        timePickerDialog.show();

        // Blocks the picker's child views from taking focus.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        // The file name must be set before the transaction commits, because the fragment's
        // onCreate reads it to point its preferences at this row's file.
        AlarmSettings_Fragment alarmSettings_fragment = new AlarmSettings_Fragment();
        alarmSettings_fragment.set_sharedPrefrences_fileName(alarm_Row_ID);

        getFragmentManager().beginTransaction().replace(R.id.pref_content, alarmSettings_fragment).commit();
        // Applies the XML defaults to the default preferences file, and with false only if they
        // were never applied before.
        PreferenceManager.setDefaultValues(this, R.xml.alarm_settings, false);
        // Return intent used on save; SINGLE_TOP reuses the list activity when it is already on
        // top.
        back_to_mainActivityList = new Intent(getApplicationContext(), MainActivityList.class);
        back_to_mainActivityList.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One intent object is shared by every schedule and cancel call. A PendingIntent match
        // uses its action, component and request code and ignores extras, so the extras left from
        // earlier calls do not affect cancels.
        goToReciever_Intent = new Intent(this, Alarm_Receiver.class);

        alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);


        // Registered before setTimePicker below so that loading the stored time, when it changes
        // the shown value, goes through here into calendar, hour and minute. Calendar AM_PM 0 is
        // a.m. and 1 is p.m. In 24-hour view am_pm is left as loaded.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Example: choosing 14:30 sets HOUR_OF_DAY 14, AM_PM then reads PM, and am_pm
                // becomes "p.m.".
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                if (!timePicker.is24HourView()) {
                    int am = calendar.get(Calendar.AM_PM);
                    if (am == Calendar.AM) {
                        am_pm = "a.m.";
                    } else if (am == Calendar.PM) {
                        am_pm = "p.m.";
                    }
                    item.setAlarm_AmPM(am_pm);
                }
                set_hour_minute(hourOfDay, minute);
            }
        });

        setTimePicker(hour, minute);


        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is 0-based, as Calendar.MONTH expects, so it is stored unchanged.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);
                // Choosing a date makes the alarm one-time. The boxes are cleared with setChecked,
                // which does not run their click listeners, so the days are cleared here as well.
                item.setRepeat(false);
                Arrays.fill(daysToRepeat_array, false);
                Arrays.fill(if_day_checked_array, 0);

                item.setDate(calendar.getTime());
                days = "";
                chk_sunday.setChecked(false);
                chk_monday.setChecked(false);
                chk_tuesday.setChecked(false);
                chk_wednesday.setChecked(false);
                chk_thursday.setChecked(false);
                chk_friday.setChecked(false);
                chk_sat.setChecked(false);

                // isRepeat was just set to false, so the label shows the newly picked date.
                updateDateLabel(item.isRepeat());
            }

        };
        imageView_calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(Main2Activity.this, R.style.CustomDatePickerDialog, date, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // Days before today cannot be picked; the dialog opens on the date currently in
                // calendar.
                datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 10000);
                datePickerDialog.show();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setCalendar schedules and cancels the broadcasts and returns the hour to
                // display: 1–12 in 12-hour view, 0–23 in 24-hour view.
                int hourToBeShownInListText = setCalendar();
                String stringHour = Integer.toString(hourToBeShownInListText);
                // Zero-pads both parts, e.g. hour 7 and minute 5 give "07:05".
                if (hourToBeShownInListText < 10) {
                    stringHour = "0" + Integer.toString(hourToBeShownInListText);
                }
                String stringMinute = Integer.toString(minute);
                if (minute < 10) {
                    stringMinute = "0" + Integer.toString(minute);
                }

                String alarmTime = stringHour + ":" + stringMinute;
                item.setAlarmTime(alarmTime);
                item.setAlarm_AmPM(am_pm);

                // The item keeps the 0–23 hour, while the "hour" key in default prefs gets the
                // display hour.
                item.setHour(hour);
                item.setMinute(minute);
                item.setAlarm_status(true);
                // The name is read from this row's file, where the settings fragment stores it.
                String alarmName = sharedPreferences_alarmLevel.getString("AlarmName", "");
                item.setAlarmName(alarmName);

                Gson gson_ = new Gson();
                String itemToString = gson_.toJson(item);
                // These writes replace the previous state that setCalendar read to find what to
                // cancel, so they must stay after setCalendar.
                sharedPreferences_alarmLevel.edit().putString("itemToString", itemToString).apply();

                String daysToRepeat_json = gson_.toJson(daysToRepeat_array);
                sharedPreferences_alarmLevel.edit().putString("daysToRepeat", daysToRepeat_json).apply();

                sharedPreferences_alarmLevel.edit().putInt("inSnoozeState", 0).apply();
                sharedPreferences.edit().putInt("hour", hourToBeShownInListText).apply();
                sharedPreferences.edit().putInt("minute", minute).apply();
                String key = "deleteSteps" + String.valueOf(alarm_Row_ID);
                // This row's deleteSteps is reset only after setCalendar has used it to build the
                // codes to cancel.
                sharedPreferences.edit().putInt(key, 0).apply();
                back_to_mainActivityList.putExtra("alarm_Row_ID", alarm_Row_ID);
                back_to_mainActivityList.putExtra("source_Activity", "Main2Activity");
                startActivity(back_to_mainActivityList);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving; nothing was scheduled or cancelled in this screen.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                finish();
            }

        });
    }

    private void set_hour_minute(int hour_, int minute_) {
        hour = hour_;
        minute = minute_;
    }

    /**
     * Shows "Repetition" when repeat is true; otherwise shows calendar's date as short weekday,
     * day and short month in the device locale.
     */
    private void updateDateLabel(boolean repeat) {
        String myFormat = "EEE, d MMM";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, getResources().getConfiguration().locale);
        if (repeat) {
            edittext_datePicker.setText("Repetition");
        } else {
            edittext_datePicker.setText(sdf.format(calendar.getTime()));
        }
    }

    /**
     * Shows the stored date text exactly as given.
     */
    private void updateDateLabel(String alarmDate) {
        edittext_datePicker.setText(alarmDate);
    }

    /**
     * Performs the scheduling part of a save. It cancels the old weekly and one-time broadcasts,
     * then sets either one exact one-time alarm or the weekly ones through checkRepeatingDays. It
     * also updates the item's repeat flag, days and date, shows a countdown toast for a one-time
     * alarm, and stores calendar's time. It returns the hour for the list label.
     */
    public int setCalendar() {
        // Fixes seconds at 4, so the alarm fires four seconds into the chosen minute.
        calendar.set(Calendar.SECOND, 4);

        // setRepeating copies these snapshots, so they must be taken before any weekly alarm is
        // set.
        baseTime = calendar.getTimeInMillis();
        baseDate = calendar.getTime();
        goToReciever_Intent.putExtra("alarm_status", true);
        goToReciever_Intent.putExtra("alarm_No", (int) alarm_Row_ID);
        goToReciever_Intent.setAction("com.tester.alarmmanager");
        // Weekly request codes carry the time they were set for, so the days saved for this row
        // are cancelled by the saved time before any are set again.
        boolean[] savedDays = new Gson().fromJson(sharedPreferences_alarmLevel.getString("daysToRepeat", ""), boolean[].class);
        // Rebuilds checkRepeatingDays' code format from the stored item. hour / 12 is 0 for hours
        // 0–11 and 1 for 12–23, the same digit Calendar.AM_PM gives. Example: a saved 19:45
        // Tuesday alarm cancels 2 + "1945" + "1" = 219451.
        String savedReqNo = String.format(Locale.US, "%02d%02d%d", item.getHour(), item.getMinute(), item.getHour() / 12);
        // These cancels use only the stored days, before the new flags are looked at; a day that
        // is still selected is armed again further down.
        for (int i = 0; i < savedDays.length; i++) {
            if (savedDays[i]) {
                cancelRepeat(Integer.valueOf(i + savedReqNo));
            }
        }
        repeat = false;
        // repeat is recomputed from daysToRepeat_array rather than from the checkboxes.
        for (int i = 0; i < daysToRepeat_array.length; i++) {
            if (daysToRepeat_array[i]) {
                repeat = true;
                break;
            }
        }

        item.setRepeat(repeat);
        // determining whether to set a repeating or a one-time alarm
        boolean is_Any_chkBox_unchecked_inThisRound = checkIfAnyIsUnChecked_inThisRound();

        PendingIntent pn;
        if (!item.isRepeat()) {
            days = "";
            // A time already past today moves to tomorrow, and days then holds that date's label.
            if (calendar.before(Calendar.getInstance())) {
                calendar.add(Calendar.DATE, 1);
                String myFormat = "EEE, d MMM";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, getResources().getConfiguration().locale);
                days = sdf.format(calendar.getTime());
            }

            // Row 0 always uses its own id as the request code. Other rows switch to id +
            // threshold (e.g. row 3 becomes 33) when the previous row's deleteSteps is above 0 and
            // the stored item is not repeating, and the item records whether the offset was added.
            int reqCode = (int) alarm_Row_ID;
            // An enabled one-time alarm saved before is cancelled by the code the row menu builds
            // for it: row, its deleteSteps, and the threshold if one was added.
            Alarm_rowItem savedItem = new Gson().fromJson(sharedPreferences_alarmLevel.getString("itemToString", ""), Alarm_rowItem.class);
            if (savedItem.getAlarm_status() && !savedItem.isRepeat()) {
                cancelRepeat(reqCode + sharedPreferences.getInt("deleteSteps" + String.valueOf(alarm_Row_ID), 0) + (savedItem.isThresholdAdded() ? threshold : 0));
            }
            item.setThresholdAdded(false);
            if (alarm_Row_ID != 0) {
                String key = "deleteSteps" + String.valueOf(alarm_Row_ID - 1);
                int deleteSteps = sharedPreferences.getInt(key, 0);
                // savedItem comes from this row's stored JSON, not from item, so it reflects
                // the state before this save.
                if (deleteSteps > 0 && !savedItem.isRepeat()) {
                    reqCode = (int) alarm_Row_ID + threshold;
                    item.setThresholdAdded(true);
                }
            }
            // FLAG_CANCEL_CURRENT replaces any pending broadcast with the same code, so the new
            // extras take effect.
            pn = PendingIntent.getBroadcast(this, reqCode, goToReciever_Intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // One exact wake-up at calendar's time; no repeat interval is given.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pn);

        }

        // checkIfAnyIsUnChecked_inThisRound cancels only the first unticked day, and this call
        // handles the rest. It also runs for one-time saves, and it resets days as it goes.
        if (is_Any_chkBox_unchecked_inThisRound) {
            checkRepeatingDays();
        }

        if (item.isRepeat()) {
            String key = "deleteSteps" + String.valueOf(alarm_Row_ID);
            int deleteSteps = sharedPreferences.getInt(key, 0);
            int reqCode_deletedSteps = (int) alarm_Row_ID + deleteSteps;
            // Cancels code row + deleteSteps only when the list adapter exists and holds fewer
            // rows than that code plus one. Example: row 2 with deleteSteps 3 cancels code 5 only
            // when the list has at most 5 items.
            if (deleteSteps != 0 && MainActivityList.mAdapter != null) {
                if (MainActivityList.mAdapter.getCount() < reqCode_deletedSteps + 1) {
                    cancelRepeat(reqCode_deletedSteps);
                }
            }
            // A one-time alarm's code is the row id plus its deleteSteps, plus the threshold if
            // one was added, so that alarm is cleared before the weekly ones are set.
            cancelRepeat(reqCode_deletedSteps + (item.isThresholdAdded() ? threshold : 0));
            checkRepeatingDays();
        }


        // days now holds the weekday codes, a rolled-over date label, or an empty string.
        item.setdaysToRepeat(days);

        item.setDate(calendar.getTime()); // setting date to be used in method updateDateLabel(String alarmDate)

        // Counts down from now to calendar in days, hours and minutes. Leftover seconds round the
        // minutes up, and the carries move upward. Example: 23 h 59 min 30 s gives minutes 60,
        // then 0 with hours 24, then 0 with days 1, so the toast reads "Alarm set for 1 day  from
        // now".
        if (item.isRepeat() == false) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long waitTime = calendar.getTimeInMillis();
            long diff = Math.abs(currentTime - waitTime);

            long seconds = diff / 1000 % 60;
            long minutes = diff / (60 * 1000) % 60;
            long hours = diff / (60 * 60 * 1000) % 24;
            if (seconds != 0) {
                minutes++;
            }
            if (minutes == 60) {
                minutes = 0;
                hours++;
            }

            long different = Math.abs(currentTime - waitTime);

            int days = (int) TimeUnit.MILLISECONDS.toDays(different);
            String time = "", differenceTotoast = "Alarm set for ";
            if (hours == 0 && minutes == 0 && seconds == 0) {
                days++;
            }
            if (hours == 24) {
                hours = 0;
                days++;
            }
            if (days != 0) {
                if (days == 1) {
                    time = days + " day ";
                } else {
                    time = days + " days ";
                }
            }
            if (hours != 0) {
                if (days != 0) {
                    time = time + " and " + hours + " hours ";
                } else {
                    time = time + hours + " hours ";
                }

            }
            // Example: 2 h 14 min 30 s gives "Alarm set for 2 hours  and 15 minutes from now".
            if (minutes != 0) {
                if (hours != 0) {
                    time = time + " and " + minutes + " minutes";
                } else {
                    time = time + minutes + " minutes";
                }

            }
            differenceTotoast = differenceTotoast + time + " from now";
            Toast.makeText(Main2Activity.this, differenceTotoast, Toast.LENGTH_LONG).show();
        }


        // onCreate reads this back and reuses it for a one-time alarm while that time is still
        // ahead.
        sharedPreferences_alarmLevel.edit().putLong("calendar", calendar.getTimeInMillis()).apply();

        // Converts to a 12-hour display: 13 gives 1, 0 gives 12, and 12 stays 12. In 24-hour view
        // the hour is returned unchanged.
        if (hour > 12 && !timePicker.is24HourView()) {
            return Math.abs(hour - 12);
        } else if (hour == 0 && !timePicker.is24HourView()) {
            return 12;
        } else {
            return hour;
        }
    }

    /**
     * Walks from Sunday to Saturday. It arms each selected day through setRepeating and cancels
     * each day unticked in this session, while rebuilding days from scratch in week order; for
     * example, Monday and Friday give "Mo,Fr".
     */
    private void checkRepeatingDays() {

        // Request codes for weekly alarms are the day index followed by the two-digit hour,
        // two-digit minute and AM_PM, all as decimal digits. For example, Monday (1) at 7:05 a.m.
        // gives "1" + "07" + "05" + "0" = 107050, and Saturday (6) at 23:59 p.m. gives 623591, the
        // largest possible, which still fits in an int. setRepeating and
        // checkIfAnyIsUnChecked_inThisRound build the same string, so any change here must be made
        // in all three places or cancels stop matching.
        String reqNo = String.format(Locale.US, "%02d%02d", hour, minute) + String.valueOf(calendar.get(Calendar.AM_PM));
        days = "";

        int reqCode;

        // A day is armed when ticked in this session or stored as selected; the click listeners
        // keep both values in step.
        if (if_day_checked_array[0] == 1 || daysToRepeat_array[0]) {
            setRepeating(Calendar.SUNDAY, 0, getApplicationContext());
            Su = "Su";
            if (days.equals("")) {
                days = Su;
            } else if (!days.contains(Su)) {
                days = days + "," + Su;
            }
        } else if (if_day_checked_array[0] == 2) {
            // The code is the day index followed by reqNo. Example: Sunday at 06:30 a.m. gives "0"
            // + "06300", which Integer.valueOf reads as 6300 because the leading zeros drop;
            // setRepeating produces the same number.
            reqCode = Integer.valueOf("0" + reqNo);
            cancelRepeat(reqCode);
            if (days.equals("Su")) {
                days = "";
            } else {
                days = days.replace("Su,", "");
            }
        }

        if (if_day_checked_array[1] == 1 || daysToRepeat_array[1]) {
            setRepeating(Calendar.MONDAY, 1, getApplicationContext());
            Mo = "Mo";
            if (days.equals("")) {
                days = Mo;
            } else if (!days.contains(Mo)) {
                days = days + "," + Mo;
            }
        } else if (if_day_checked_array[1] == 2) {
            if (days.equals("Mo")) {
                days = "";
            } else {
                days = days.replace(",Mo", "");
            }
            reqCode = Integer.valueOf("1" + reqNo);
            cancelRepeat(reqCode);
        }

        if (if_day_checked_array[2] == 1 || daysToRepeat_array[2]) {
            setRepeating(Calendar.TUESDAY, 2, getApplicationContext());
            Tu = "Tu";
            if (days.equals("")) {
                days = Tu;
            } else if (!days.contains(Tu)) {
                days = days + "," + Tu;
            }
        } else if (if_day_checked_array[2] == 2) {
            if (days.equals("Tu")) {
                days = "";
            } else {
                days = days.replace(",Tu", "");
            }
            reqCode = Integer.valueOf("2" + reqNo);
            cancelRepeat(reqCode);
        }

        if (if_day_checked_array[3] == 1 || daysToRepeat_array[3]) {
            setRepeating(Calendar.WEDNESDAY, 3, getApplicationContext());
            Wed = "We";
            if (days.equals("")) {
                days = Wed;
            } else if (!days.contains(Wed)) {
                days = days + "," + Wed;
            }
        } else if (if_day_checked_array[3] == 2) {
            if (days.equals("Wed")) {
                days = "";
            } else {
                days = days.replace(",Wed", "");
            }
            reqCode = Integer.valueOf("3" + reqNo);
            cancelRepeat(reqCode);
        }

        if (if_day_checked_array[4] == 1 || daysToRepeat_array[4]) {
            setRepeating(Calendar.THURSDAY, 4, getApplicationContext());
            Th = "Th";
            if (days.equals("")) {
                days = Th;
            } else if (!days.contains(Th)) {
                days = days + "," + Th;
            }
        } else if (if_day_checked_array[4] == 2) {
            if (days.equals("Th")) {
                days = "";
            } else {
                days = days.replace(",Th", "");
            }
            reqCode = Integer.valueOf("4" + reqNo);
            cancelRepeat(reqCode);
        }

        if (if_day_checked_array[5] == 1 || daysToRepeat_array[5]) {
            setRepeating(Calendar.FRIDAY, 5, getApplicationContext());
            Fr = "Fr";
            if (days.equals("")) {
                days = Fr;
            } else if (!days.contains(Fr)) {
                days = days + "," + Fr;
            }
        } else if (if_day_checked_array[5] == 2) {
            if (days.equals("Fr")) {
                days = "";
            } else {
                days = days.replace(",Fr", "");
            }
            reqCode = Integer.valueOf("5" + reqNo);
            cancelRepeat(reqCode);
        }


        if (if_day_checked_array[6] == 1 || daysToRepeat_array[6]) {
            setRepeating(Calendar.SATURDAY, 6, getApplicationContext());
            Sa = "Sa";
            if (days.equals("")) {
                days = Sa;
            } else if (!days.contains(Sa)) {
                days = days + "," + Sa;
            }
        } else if (if_day_checked_array[6] == 2) {
            if (days.equals("Sa")) {
                days = "";
            } else {
                days = days.replace(",Sa", "");
            }
            reqCode = Integer.valueOf("6" + reqNo);
            cancelRepeat(reqCode);
        }
    }

    /**
     * Arms the alarm for one weekday. day is a Calendar weekday constant, SUNDAY 1 to SATURDAY 7,
     * and the incoming reqCode is the 0–6 index that becomes the first digit of the code. The date
     * starts at baseTime, moves to that weekday and, if the result is already past, moves one week
     * later.
     */
    public void setRepeating(int day, int reqCode, Context context) {
        PendingIntent pn;

        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);


        Calendar calendar = Calendar.getInstance();
        calendar.setTime(baseDate);
        calendar.setTimeInMillis(baseTime);
        // AM_PM is read from the copy of baseTime, which carries calendar's hour, so the code
        // matches the one checkRepeatingDays cancels.
        String reqNo = String.format(Locale.US, "%02d%02d", hour, minute) + String.valueOf(calendar.get(Calendar.AM_PM));
        reqCode = Integer.valueOf(reqCode + reqNo);

        // Example: on a Wednesday, a Monday alarm moves to the Monday of the same calendar week,
        // which is past, so 7 days are added. For today's own weekday the date stays, and a time
        // already passed also gets 7 days added.
        if (day != currentDay)
            calendar.set(Calendar.DAY_OF_WEEK, day);


        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 7);
        }
        long baseTime_for_reciever = calendar.getTimeInMillis();
        // These extras are fixed into this PendingIntent when it is created below.
        goToReciever_Intent.putExtra("baseTime_for_reciever", baseTime_for_reciever);
        goToReciever_Intent.putExtra("day", day);
        goToReciever_Intent.putExtra("reqCode", reqCode);
        goToReciever_Intent.putExtra("repeat", item.isRepeat());

        AlarmManager alarmManager2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pn = PendingIntent.getBroadcast(context, reqCode, goToReciever_Intent, PendingIntent.FLAG_CANCEL_CURRENT);

        assert alarmManager2 != null;
        alarmManager2.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pn);

    }

    /**
     * Rebuilds a PendingIntent for the code from the shared intent, then cancels both that
     * PendingIntent and any alarm registered with a matching one. A code that was never scheduled
     * still gets a PendingIntent created and cancelled.
     */
    private void cancelRepeat(int reqCode) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, reqCode, goToReciever_Intent, PendingIntent.FLAG_CANCEL_CURRENT);
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Setting the picker fires its time-changed listener when the value differs, and that listener
     * updates calendar, hour and minute. API 23 and later use setHour and setMinute; older
     * versions use setCurrentHour and setCurrentMinute.
     */
    public void setTimePicker(int hours, int minutes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hours);
            timePicker.setMinute(minutes);
        } else {
            timePicker.setCurrentHour(hours);
            timePicker.setCurrentMinute(minutes);

        }
    }

    /**
     * Cancels the weekly code of the first day unticked in this session, built from the current
     * hour, minute and AM_PM, and reports whether any day was unticked. The later unticked days
     * are left to checkRepeatingDays.
     */
    private boolean checkIfAnyIsUnChecked_inThisRound() {
        String reqNo = String.format(Locale.US, "%02d%02d", hour, minute) + String.valueOf(calendar.get(Calendar.AM_PM));
        for (int i = 0; i < if_day_checked_array.length; i++) {
            if (if_day_checked_array[i] == 2) {
                int reqCode = Integer.valueOf(i + reqNo);
                cancelRepeat(reqCode);
                return true;
            }
        }
        return false;
    }

    /**
     * True while any weekday remains selected in daysToRepeat_array, whatever the checkboxes show.
     */
    private boolean checkIfAnyIsChecked() {

        for (int i = 0; i < daysToRepeat_array.length; i++) {
            if (daysToRepeat_array[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Preference screen for one alarm, stored in that alarm's own preferences file rather than the
     * default one; the activity reads its AlarmName entry on save. Summaries mirror the stored
     * values, and the ring-mode and tone choices enable or disable the tone picker and the vibrate
     * switch.
     */
    public static class AlarmSettings_Fragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        public static final String KEY_LIST_PREFERENCE_Snooze = "snoozeInterval";
        public static final String KEY_EditText_PREFERENCE_alarmName = "AlarmName";
        public static final String KEY_LIST_PREFERENCE_RingMode = "ToneModelistPrefrence";
        public static final String KEY_RingTone = "RingTone";
        public static final String KEY_vibrate = "vibrate";

        private ListPreference listPreference_Snooze;
        private ListPreference listPreference_RingMode;
        private EditTextPreference editTextPreference;
        private RingtonePreference ringtonePreference;
        private SwitchPreference switchPreference;

        String[] alarmToneModes;
        /**
         * Must be set through set_sharedPrefrences_fileName before onCreate runs.
         */
        String sharedPrefrences_fileName;
        private String ringTone;
        private String toneTitle;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceManager prefMgr = getPreferenceManager();
            // Switches storage from the default file to "Alarm" + id.
            prefMgr.setSharedPreferencesName(sharedPrefrences_fileName);
            prefMgr.setSharedPreferencesMode(MODE_PRIVATE);
            addPreferencesFromResource(R.xml.alarm_settings);

            // Entry 0 of this array is the ring mode that turns the tone picker off.
            alarmToneModes = getResources().getStringArray(R.array.AlarmToneMode);
            listPreference_Snooze = (ListPreference) getPreferenceScreen().findPreference(KEY_LIST_PREFERENCE_Snooze);
            editTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(KEY_EditText_PREFERENCE_alarmName);
            listPreference_RingMode = (ListPreference) getPreferenceScreen().findPreference(KEY_LIST_PREFERENCE_RingMode);
            ringtonePreference = (RingtonePreference) getPreferenceScreen().findPreference(KEY_RingTone);
            switchPreference = (SwitchPreference) getPreferenceScreen().findPreference(KEY_vibrate);
        }

        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            // Registered on the row's file, so edits made on this screen reach
            // onSharedPreferenceChanged.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            String snooze = sharedPreferences.getString(KEY_LIST_PREFERENCE_Snooze, "5");
            listPreference_Snooze.setSummary(snooze);
            String alarmName = sharedPreferences.getString(KEY_EditText_PREFERENCE_alarmName, "");
            editTextPreference.setSummary(alarmName);
            String ringMode = sharedPreferences.getString(KEY_LIST_PREFERENCE_RingMode, getActivity().getString(R.string.default_RingMode));
            listPreference_RingMode.setSummary(ringMode);

            // An empty stored tone is parsed as an empty Uri.
            ringTone = sharedPreferences.getString(KEY_RingTone, "");
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), Uri.parse(ringTone));
            // Android 15 gives no Ringtone for a tone it cannot open; older versions titled it
            // "Unknown ringtone", which the checks below expect.
            toneTitle = ringtone == null ? "Unknown ringtone" : ringtone.getTitle(getActivity().getApplicationContext());
            ringtonePreference.setSummary(toneTitle);
            if (toneTitle.equals("Unknown ringtone")) {
                ringtonePreference.setSummary("Silent");
            }
            // Mode 0 disables the tone picker and enables vibrate. Other modes enable the tone
            // picker, and they disable vibrate when the tone is shown as silent.
            if (ringMode.equals(alarmToneModes[0])) {
                ringtonePreference.setEnabled(false);
                switchPreference.setEnabled(true);
            } else {
                ringtonePreference.setEnabled(true);
                if (toneTitle.equals("Unknown ringtone")) {
                    switchPreference.setEnabled(false);
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Updates summaries as values change. The ring-mode case compares the entry label with
            // alarmToneModes[0], so the list entries and that array must share the same text.
            switch (key) {
                case KEY_LIST_PREFERENCE_Snooze:
                    listPreference_Snooze.setSummary(listPreference_Snooze.getEntry() + " minutes");
                    break;
                case KEY_EditText_PREFERENCE_alarmName:
                    editTextPreference.setSummary(editTextPreference.getText());
                    break;
                case KEY_LIST_PREFERENCE_RingMode:
                    listPreference_RingMode.setSummary(listPreference_RingMode.getEntry());
                    if (listPreference_RingMode.getEntry().equals(alarmToneModes[0])) {
                        ringtonePreference.setEnabled(false);
                        switchPreference.setEnabled(true);
                        break;
                    } else {
                        ringtonePreference.setEnabled(true);
                        // Uses the tone title cached by onResume or by the last KEY_RingTone
                        // change.
                        if (toneTitle.equals("Unknown ringtone")) {
                            ringtonePreference.setSummary("Silent");
                            switchPreference.setEnabled(false);
                        }
                    }
                    break;
                case KEY_RingTone:
                    // Re-reads the tone title, so a later ring-mode change sees the newly picked
                    // tone.
                    Ringtone picked = RingtoneManager.getRingtone(getActivity().getApplicationContext(), Uri.parse(sharedPreferences.getString(KEY_RingTone, "")));
                    toneTitle = picked == null ? "Unknown ringtone" : picked.getTitle(getActivity().getApplicationContext());
                    if (toneTitle.equals("Unknown ringtone")) {
                        switchPreference.setEnabled(false);
                    } else {
                        switchPreference.setEnabled(true);
                    }
                    break;
            }
        }

        /**
         * Builds the same "Alarm" + id name the activity uses for the row's file.
         */
        public void set_sharedPrefrences_fileName(long alarm_Row_ID) {
            sharedPrefrences_fileName = "Alarm" + String.valueOf(alarm_Row_ID);
        }
    }

}
