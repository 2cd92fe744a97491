/*
 * Full-screen alarm screen that plays a chosen ringtone on the alarm stream, vibrates, and offers
 * stop or snooze. Alarm_Receiver starts it with the ringtone URI and alarm number. The number
 * selects the preferences file "Alarm<number>", which holds the saved Alarm_rowItem, the vibrate
 * flag and the snooze interval. Either button stops sound and vibration, cancels notification 1,
 * saves the item's on/off state, may show an interstitial, and closes the task, after which
 * onDestroy releases the player.
 */
package com.elrevex.tech.alarmslist;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.io.IOException;

public class DeviceTonePlayer extends AppCompatActivity {
    private android.media.MediaPlayer mediaPlayer;
    int alarm_No;
    Intent goToReciever_Intent;
    SnoozeController snoozeController;
    SharedPreferences sharedPreferences_alarmLevel;
    AlarmManager alarmManager;
    Vibrator vibrator;
    long[] pattern;
    Alarm_rowItem item;
    boolean vibrate = false;
    Button button_I_am_Up, button_snooze;
    /**
     * The ad object is created with the activity and loaded in onCreate. This gives it the ringing
     * time to finish loading before a button checks isLoaded.
     */
    final InterstitialAd mInterstitialAd = new InterstitialAd(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        // These flags let the screen light up and show over the lock screen when the alarm fires
        // on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        Intent intent = getIntent();
        alarm_No=intent.getIntExtra("alarm_No",0);
        sharedPreferences_alarmLevel = getApplicationContext().getSharedPreferences("Alarm" + String.valueOf(alarm_No), Context.MODE_PRIVATE);
        if (sharedPreferences_alarmLevel.contains("itemToString")) {
            String itemToString = sharedPreferences_alarmLevel.getString("itemToString", "");
            // When the file has no saved item, item stays null and both buttons skip the status
            // update.
            item = new Gson().fromJson(itemToString, Alarm_rowItem.class);
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The pattern starts at once, vibrates 1000 ms, then pauses 300 ms. Repeat index 0 in
        // playSound loops it until cancel.
        pattern = new long[]{0, 1000, 300};
        // A missing "vibrate" key counts as true, so vibration is on unless it was turned off.
        if (sharedPreferences_alarmLevel.getBoolean("vibrate", true)) {
            vibrate = true;
        }
        goToReciever_Intent = new Intent(getApplicationContext(), Alarm_Receiver.class);
        goToReciever_Intent.setAction("com.tester.alarmmanager");
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        button_I_am_Up = findViewById(R.id.stopTalking_button);
        button_snooze = findViewById(R.id.button_snooze);
        // The interval is kept as text, and a missing key gives 5. parseInt throws
        // NumberFormatException if the stored text is not a whole number.
        int snooze_interval = Integer.parseInt(sharedPreferences_alarmLevel.getString("snoozeInterval", "5"));
        snoozeController = new SnoozeController(snooze_interval, getApplicationContext());


        // Uri.parse does not check the string. A tone that cannot be opened is handled in
        // playSound.
        Uri my_alarmTone_uri = Uri.parse(intent.getStringExtra("toneURI"));
        playSound(my_alarmTone_uri);

        button_I_am_Up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mediaPlayer.stop();
                if (vibrate) {
                    vibrator.cancel();
                }
                assert notificationManager != null;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notificationManager.cancel(1);
                }
                else {
                    notificationManager.cancel(1);
                }
                if (item != null) {
                    // Only one-shot alarms are switched off here. A repeating alarm stays on
                    // because Alarm_Receiver has already scheduled its next week.
                    if (!item.isRepeat()) {
                        item.setAlarm_status(false);
                        sharedPreferences_alarmLevel.edit().putString("itemToString", new Gson().toJson(item)).apply();
                    }
                }
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                // finishAndRemoveTask also drops the task from the recent-apps list. Older
                // versions lack it and only finish.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    finishAndRemoveTask();
                }
                else{
                    finish();
                }
            }
        });
        button_snooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mediaPlayer.stop();
                if (vibrate) {
                    vibrator.cancel();
                }
                assert notificationManager != null;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notificationManager.cancel(1);
                }
                else {
                    notificationManager.cancel(1);
                }
                if (item != null) {
                    // Snooze keeps the alarm marked on, even a one-shot one, since it is set to
                    // ring again.
                    item.setAlarm_status(true);
                    sharedPreferences_alarmLevel.edit().putString("itemToString", new Gson().toJson(item)).apply();
                }
                // SnoozeController received this alarm's interval in onCreate and is now given the
                // alarm number along with it.
                snoozeController.setSnooze(alarm_No);
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    finishAndRemoveTask();
                }
                else{
                    finish();
                }
            }
        });

    }

    /**
     * Leaving by the buttons or by Back, the tone and the vibration end with the screen.
     */
    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        if (vibrate) {
            vibrator.cancel();
        }
        super.onDestroy();
    }

    private void playSound(Uri alert) {
        mediaPlayer = new android.media.MediaPlayer();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        assert am != null;
        // The alarm stream is raised to its maximum before playing, and flag 0 changes the device
        // setting without showing a volume panel.
        am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        try {
            mediaPlayer.setDataSource(DeviceTonePlayer.this, alert);
            // With the stream at zero, nothing is prepared or started, and vibration does not
            // start either.
            if (am.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.prepare();
                mediaPlayer.start();
                if (vibrate) {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (IOException e) {
            // If the source cannot be set or prepared, the device's default alarm tone plays
            // instead.
            System.out.println("OOPS");
            Uri defaultAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (!alert.equals(defaultAlarm)) {
                mediaPlayer.release();
                // The old player is released first because this call creates a new one in
                // mediaPlayer. Retrying stops after one attempt, since a failing default URI is
                // not retried.
                playSound(defaultAlarm);
            }
        }

    }
}
