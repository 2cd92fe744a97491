/*
 * Checks what saving on the set-alarm screen schedules on the shadow AlarmManager, and what
 * editing or disabling a row changes. As these tests pin them, a one-time alarm's request code is
 * its row id, or the id plus 30 when a row moved by a delete already holds that code. A weekday
 * alarm's code is the day index (Sunday 0) followed by two-digit hour, two-digit minute and the
 * AM_PM digit. Saved alarms fire at second 4 of their minute. The last test covers the defaults of
 * a new alarm's own settings file.
 */
package com.elrevex.tech.alarmslist;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetAlarmTest extends AppTest {

    /**
     * A one-time alarm two hours ahead gets an RTC_WAKEUP alarm with code 0, the receiver's action
     * and alarm_No 0, at the same hour and minute. A toast announces it, and the row shows it in
     * 12-hour form.
     */
    @Test
    public void savingAOneTimeAlarmSchedulesItAndAddsTheRow() {
        openList();
        Calendar in2Hours = Calendar.getInstance();
        in2Hours.add(Calendar.HOUR_OF_DAY, 2);
        addAlarm(in2Hours.get(Calendar.HOUR_OF_DAY), in2Hours.get(Calendar.MINUTE));

        assertEquals(1, scheduled().size());
        ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(0, requestCode(alarm));
        assertEquals("com.tester.alarmmanager", intent(alarm).getAction());
        assertEquals(0, intent(alarm).getIntExtra("alarm_No", -1));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(in2Hours.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(in2Hours.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for 2 hours"));

        View row = row(0);
        // Calendar.HOUR runs 0–11. (h + 11) % 12 + 1 turns 0 into 12 and leaves the rest
        // unchanged, e.g. 0 → 11 % 12 + 1 = 12 and 5 → 16 % 12 + 1 = 5.
        int hour12 = (in2Hours.get(Calendar.HOUR) + 11) % 12 + 1;
        assertEquals(String.format("%02d:%02d", hour12, in2Hours.get(Calendar.MINUTE)), text(row, R.id.TextView_AlarmTime));
        assertEquals(in2Hours.get(Calendar.AM_PM) == 0 ? "a.m." : "p.m.", text(row, R.id.textView_AMPM));
        assertEquals(View.INVISIBLE, list.get().findViewById(R.id.textView_NoAlarms).getVisibility());
    }

    @Test
    public void cancelClosesTheScreenWithoutScheduling() {
        openList();
        Main2Activity screen = tapAddAlarm();
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(scheduled().isEmpty());
    }

    /**
     * Midnight today has passed unless the test runs within its first four seconds, so the alarm
     * must move to tomorrow. The expected day is worked out the same way.
     */
    @Test
    public void aOneTimeAlarmWhoseTimeHasPassedRollsToTomorrow() {
        openList();
        addAlarm(0, 0);
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 0);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 4);
        if (expected.before(Calendar.getInstance())) {
            expected.add(Calendar.DATE, 1);
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled().get(0).triggerAtTime);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(4, at.get(Calendar.SECOND));
    }

    /**
     * Monday is DAY_OF_WEEK 2, so index 1, giving "1" + "07050" = 107050. Wednesday gives 307050.
     * Each alarm repeats and is due within the next seven days.
     */
    @Test
    public void tickingWeekdaysSchedulesOneWeeklyAlarmPerDay() {
        openList();
        addAlarm(7, 5, R.id.checkBox_monday, R.id.checkBox_wedensday);

        assertEquals(2, scheduled().size());
        for (ScheduledAlarm alarm : scheduled()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            int day = at.get(Calendar.DAY_OF_WEEK);
            // the day's index (Sunday 0) followed by hour, minute and AM_PM
            assertEquals(Integer.parseInt((day - 1) + "07050"), requestCode(alarm));
            assertTrue(day == Calendar.MONDAY || day == Calendar.WEDNESDAY);
            assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(5, at.get(Calendar.MINUTE));
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 7 * AlarmManager.INTERVAL_DAY);
            assertTrue(intent(alarm).getBooleanExtra("repeat", false));
        }
        assertEquals("Mo,We", text(row(0), R.id.textView_Date));
    }

    /**
     * Only Wednesday's 307050 is cancelled; Monday's 107050 stays. Save is tapped directly here,
     * since no result needs to reach the list.
     */
    @Test
    public void untickingAWeekdayCancelsItsAlarmOnly() {
        openList();
        addAlarm(7, 5, R.id.checkBox_monday, R.id.checkBox_wedensday);
        Main2Activity screen = tapRow(0);
        screen.findViewById(R.id.checkBox_wedensday).performClick();
        screen.findViewById(R.id.save).performClick();

        assertEquals(1, scheduled().size());
        assertEquals(107050, requestCode(scheduled().get(0)));
    }

    /**
     * Saving the row again at 8:30 keeps two alarms, both moved to hour 8.
     */
    @Test
    public void aNewTimeForAWeeklyAlarmMovesItsAlarms() {
        openList();
        addAlarm(7, 5, R.id.checkBox_monday, R.id.checkBox_wedensday);
        save(tapRow(0), 8, 30);

        assertEquals(2, scheduled().size());
        for (ScheduledAlarm alarm : scheduled()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        }
    }

    /**
     * Padding gives 1:15 on Monday the code 101150 and 11:05 the code 111050. Without padding both
     * would read 11150. Disabling row 0 must leave only the 11 o'clock alarm.
     */
    @Test
    public void weeklyAlarmsAtTimesWithLikeDigitsKeepTheirOwnAlarms() {
        openList();
        addAlarm(1, 15, R.id.checkBox_monday);
        addAlarm(11, 5, R.id.checkBox_monday);
        assertEquals(2, scheduled().size());

        tapRowMenu(0, R.id.Disable);
        assertEquals(1, scheduled().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled().get(0).triggerAtTime);
        assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Picking a date three days ahead turns the weekly row into a one-time alarm on that day at 7.
     * Saving it again unchanged keeps that single alarm.
     */
    @Test
    public void aPickedDateMakesAWeeklyAlarmOneTimeOnThatDateUntilChanged() {
        openList();
        addAlarm(7, 5, R.id.checkBox_monday, R.id.checkBox_wedensday);
        Main2Activity screen = tapRow(0);
        screen.imageView_calendar.performClick();
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DATE, 3);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(inThreeDays.get(Calendar.YEAR), inThreeDays.get(Calendar.MONTH), inThreeDays.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the date pick posted to the main looper before save is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tapSave(screen);

        assertFalse(savedItem(0).isRepeat());
        assertOneAlarmOn(inThreeDays);
        tapSave(tapRow(0));
        assertOneAlarmOn(inThreeDays);
    }

    private void assertOneAlarmOn(Calendar day) {
        assertEquals(1, scheduled().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled().get(0).triggerAtTime);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
    }

    /** Row 0 is moved up by a delete, row 1 added after it. */
    private void oneTimeRowsAfterADelete() {
        openList();
        addAlarm(6, 0);
        addAlarm(7, 0);
        // After the delete, the 07:00 alarm sits at row 0 but still carries code 1, the code it
        // was set with as row 1.
        tapRowMenu(0, R.id.delete);
        addAlarm(8, 0);
        // the new row's code is its id plus 30, clear of the moved row's code 1
        assertEquals(Arrays.asList(1, 31), codes());
    }

    /**
     * Saving row 0 again swaps its code 1 for 0. Row 1 can then take code 1 in place of 31, and
     * disabling row 1 cancels that code 1.
     */
    @Test
    public void aOneTimeAlarmSavedAgainReplacesTheAlarmItHadAfterADelete() {
        oneTimeRowsAfterADelete();
        save(tapRow(0), 7, 30);
        assertEquals(Arrays.asList(0, 31), codes());
        save(tapRow(1), 8, 30);
        assertEquals(Arrays.asList(0, 1), codes());
        tapRowMenu(1, R.id.Disable);
        assertEquals(Arrays.asList(0), codes());
    }

    /**
     * Making row 1 weekly on Monday at 8:00 cancels its one-time code 31 and adds 1, 08, 00, 0 =
     * 108000. The moved row keeps code 1.
     */
    @Test
    public void aOneTimeAlarmSetClearOfAMovedRowIsCancelledWhenItTurnsWeekly() {
        oneTimeRowsAfterADelete();
        save(tapRow(1), 8, 0, R.id.checkBox_monday);
        assertEquals(Arrays.asList(1, 108000), codes());
    }

    /**
     * A new alarm starts silent, with snooze 5 and the talking mode, and the tone picker disabled.
     * Changes go to file Alarm0. Choosing Device tone enables the tone picker and disables
     * vibrate.
     */
    @Test
    public void theSettingsOfANewAlarmAreStoredInItsOwnFile() {
        openList();
        Main2Activity screen = tapAddAlarm();
        PreferenceFragment settings = settings(screen);
        assertEquals("Silent", settings.findPreference("RingTone").getSummary());
        assertEquals("5", settings.findPreference("snoozeInterval").getSummary());
        assertEquals("Talking alarm", settings.findPreference("ToneModelistPrefrence").getSummary());
        assertFalse(settings.findPreference("RingTone").isEnabled());

        ((ListPreference) settings.findPreference("snoozeInterval")).setValue("10");
        ((ListPreference) settings.findPreference("ToneModelistPrefrence")).setValue("Device tone");

        assertEquals("10", app.getSharedPreferences("Alarm0", 0).getString("snoozeInterval", ""));
        assertEquals("10 minutes", settings.findPreference("snoozeInterval").getSummary());
        assertEquals("Device tone", app.getSharedPreferences("Alarm0", 0).getString("ToneModelistPrefrence", ""));
        assertTrue(settings.findPreference("RingTone").isEnabled());
        assertFalse(settings.findPreference("vibrate").isEnabled());
    }
}
