/*
 * Entry screen that starts analytics and ads and forces US English resources for the app. It then
 * routes onward: a stored "userName" means setup is done and the alarm list opens, and otherwise
 * the name-entry screen opens.
 */
package com.elrevex.tech.alarmslist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

public class LuncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.Builder builder=new FlurryAgent.Builder().withLogEnabled(true);
        builder.build(this, "YOUR_FLURRY_API_KEY");
       MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        Configuration config = getApplicationContext().getResources().getConfiguration();
        // updateConfiguration on the application context applies the locale to resources loaded
        // after this point, so later screens load US-locale resources.
        config.locale = Locale.US;
        getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
        if(sharedPreferences.contains("userName")){
            startActivity(new Intent(getApplicationContext(),MainActivityList.class));
        }
        else{
            startActivity(new Intent(getApplicationContext(),MainActivity.class));
        }
    }
}
