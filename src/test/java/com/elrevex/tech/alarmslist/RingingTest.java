/*
 * Fires scheduled alarms and follows the screen each one opens. fire() calls
 * Alarm_Receiver.onReceive directly with the broadcast intent and returns the activity the
 * receiver started. Tests then build that activity from the intent: the app's MediaPlayer talking
 * screen, or DeviceTonePlayer. The platform player is always written as android.media.MediaPlayer,
 * so it does not clash with the app's class of the same simple name. Tests check the notifications
 * by id (2 for the talking alarm, 1 for the device tone), the vibrator, the text-to-speech shadow,
 * and the alarm status saved in Alarm0.
 */
package com.elrevex.tech.alarmslist;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RingingTest extends AppTest {
    /**
     * Notifications are read by id: 2 is the ongoing talking alarm and 1 is the device-tone alarm.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

    /** Android delivers the scheduled broadcast to the receiver; returns the intent it starts. */
    private Intent fire(Intent broadcast) {
        // The receiver gets the app context and the intent that the alarm carries. Whatever
        // activity it starts is then read from the app's shadow.
        new Alarm_Receiver().onReceive(app, broadcast);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Saves a one-time alarm one hour from now as row 0 and returns the intent of the first
     * scheduled alarm, ready to pass to fire().
     */
    private Intent oneTimeAlarmInAnHour() {
        openList();
        Calendar inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        addAlarm(inAnHour.get(Calendar.HOUR_OF_DAY), inAnHour.get(Calendar.MINUTE));
        return intent(scheduled().get(0));
    }

    /**
     * The started screen gets alarm_No 0 of the fired alarm, and notification 2 carries the title
     * "Ongoing alarm".
     */
    @Test
    public void aFiringAlarmOpensTheTalkingScreenAndPostsTheOngoingNotification() {
        Intent started = fire(oneTimeAlarmInAnHour());
        assertEquals(MediaPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("alarm_No", -1));
        assertEquals("Ongoing alarm", shadowOf(notifications).getNotification(2).extras.getString("android.title"));
    }

    /**
     * The broadcast is built by hand as a weekly repeat for today with base time now. The next
     * trigger must be exactly 7 × 86,400,000 = 604,800,000 ms later and keep request code 4750.
     * Alarm0's "calendar" must move to that trigger.
     */
    @Test
    public void aWeeklyAlarmIsSetAgainForTheSameWeekdayNextWeek() {
        Calendar firedAt = Calendar.getInstance();
        Intent broadcast = new Intent(app, Alarm_Receiver.class).setAction("com.tester.alarmmanager")
                .putExtra("alarm_No", 0).putExtra("repeat", true).putExtra("reqCode", 4750)
                .putExtra("day", firedAt.get(Calendar.DAY_OF_WEEK))
                .putExtra("baseTime_for_reciever", firedAt.getTimeInMillis());
        fire(broadcast);

        ScheduledAlarm next = scheduled().get(0);
        assertEquals(firedAt.getTimeInMillis() + 7 * AlarmManager.INTERVAL_DAY, next.triggerAtTime);
        assertEquals(4750, requestCode(next));
        assertEquals(next.triggerAtTime, app.getSharedPreferences("Alarm0", 0).getLong("calendar", 0));
    }

    /**
     * The test calls the init and utterance-start listeners itself, then lets seven seconds pass.
     * By then three texts have been spoken, the last one naming Sam, and the phone vibrates.
     */
    @Test
    public void theTalkingAlarmSpeaksUntilIAmUpThenSwitchesTheAlarmOffAndCloses() {
        Intent started = fire(oneTimeAlarmInAnHour());
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        MediaPlayer screen = Robolectric.buildActivity(MediaPlayer.class, started).setup().get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(tts).getUtteranceProgressListener().onStart("wakingUpSpeaking");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        assertEquals(3, shadowOf(tts).getSpokenTextList().size());
        assertTrue(shadowOf(tts).getLastSpokenText().contains("Sam"));
        assertTrue(shadowOf(vibrator).isVibrating());
        screen.findViewById(R.id.stopTalking_button).performClick();
        // After stop, one more text is spoken. Vibration ends, notification 2 is removed and the
        // alarm is saved as off. The screen finishes only once the final statement's utterance
        // reports done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(shadowOf(notifications).getNotification(2));
        assertFalse(savedItem(0).getAlarm_status());
        assertEquals(4, shadowOf(tts).getSpokenTextList().size());
        // Gson writes a newline into the stored JSON as a backslash and "n", so the spoken text is
        // escaped the same way before it is looked for among the support statements.
        assertTrue(prefs.getString("supportStatments", "").contains(shadowOf(tts).getLastSpokenText().replace("\n", "\\n")));
        shadowOf(tts).getUtteranceProgressListener().onDone("final_Statement_ID");
        assertTrue(screen.isFinishing());
    }

    /**
     * No UK voice is made available here, yet the stop and snooze buttons must still be visible
     * once the speech starts.
     */
    @Test
    public void withoutAUkVoiceTheButtonsStillShowOnceTheSpeechStarts() {
        MediaPlayer screen = Robolectric.buildActivity(MediaPlayer.class, fire(oneTimeAlarmInAnHour())).setup().get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(tts).getUtteranceProgressListener().onStart("wakingUpSpeaking");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.stopTalking_button).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_snooze).getVisibility());
    }

    /**
     * With "snoozeInterval" set to "10", snoozing finishes the screen and leaves the music volume
     * at the 3 it had. The alarm stays on, and a new alarm for alarm 0 is due 10 minutes after the
     * press.
     */
    @Test
    public void snoozeSetsTheAlarmAgainAfterItsSnoozeMinutes() {
        Intent started = fire(oneTimeAlarmInAnHour());
        app.getSharedPreferences("Alarm0", 0).edit().putString("snoozeInterval", "10").commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        MediaPlayer screen = Robolectric.buildActivity(MediaPlayer.class, started).setup().get();
        long pressed = System.currentTimeMillis();
        screen.findViewById(R.id.button_snooze).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(savedItem(0).getAlarm_status());
        ScheduledAlarm snooze = alarms.peekNextScheduledAlarm();
        assertEquals(0, intent(snooze).getIntExtra("alarm_No", -1));
        // 10 × 60 × 1000 = 600,000 ms. The 5,000 ms margin covers the time between reading the
        // clock and the screen setting the alarm.
        long tenMinutes = 10 * 60 * 1000;
        assertTrue(snooze.triggerAtTime >= pressed + tenMinutes && snooze.triggerAtTime < pressed + tenMinutes + 5000);
    }

    /** Gives alarm 0 the device-tone mode and this tone; holds the media player that is made last. */
    private android.media.MediaPlayer[] deviceTone(Uri tone) {
        app.getSharedPreferences("Alarm0", 0).edit().putString("ToneModelistPrefrence", "Device tone")
                .putString("RingTone", tone.toString()).commit();
        android.media.MediaPlayer[] player = new android.media.MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        return player;
    }

    @Test
    public void aDeviceToneAlarmPlaysOnTheAlarmStreamUntilStopped() {
        Intent broadcast = oneTimeAlarmInAnHour();
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        android.media.MediaPlayer[] player = deviceTone(tone);
        // Media info of 60,000 ms duration with no preparation delay lets the shadow player
        // prepare and play this URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent started = fire(broadcast);
        // The receiver picks DeviceTonePlayer from Alarm0's tone mode and passes the tone on as
        // "toneURI". It posts notification 1 rather than 2.
        assertEquals(DeviceTonePlayer.class.getName(), started.getComponent().getClassName());
        assertEquals(tone.toString(), started.getStringExtra("toneURI"));
        assertNotNull(shadowOf(notifications).getNotification(1));
        DeviceTonePlayer screen = Robolectric.buildActivity(DeviceTonePlayer.class, started).setup().get();

        assertTrue(player[0].isPlaying());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player[0]).getTheAudioStreamType());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Playback raises the alarm stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(vibrator).isVibrating());

        screen.findViewById(R.id.stopTalking_button).performClick();
        assertFalse(player[0].isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(shadowOf(notifications).getNotification(1));
        assertFalse(savedItem(0).getAlarm_status());
        assertTrue(screen.isFinishing());

        // Back leaves the screen too, and what rings stops with it
        ActivityController<DeviceTonePlayer> again = Robolectric.buildActivity(DeviceTonePlayer.class, started).setup();
        assertTrue(shadowOf(vibrator).isVibrating());
        again.get().onBackPressed();
        again.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /**
     * Opening the chosen tone throws an IOException. The player that ends up playing must have the
     * device's default alarm tone as its data source.
     */
    @Test
    public void aToneThatCannotBeOpenedGivesWayToTheDefaultAlarmTone() {
        Intent broadcast = oneTimeAlarmInAnHour();
        Uri deleted = Uri.parse("content://media/internal/audio/media/8");
        android.media.MediaPlayer[] player = deviceTone(deleted);
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, deleted), new IOException("no such tone"));
        Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, fallback), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Robolectric.buildActivity(DeviceTonePlayer.class, fire(broadcast)).setup();

        assertTrue(player[0].isPlaying());
        assertEquals(DataSource.toDataSource(app, fallback), shadowOf(player[0]).getDataSource());
    }
}
