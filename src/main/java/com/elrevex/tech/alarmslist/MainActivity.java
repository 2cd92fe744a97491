/*
 * First-run screen that asks for the user's name. callMain saves it under "userName", builds the
 * wake-up texts from it, and opens the alarm list.
 */
package com.elrevex.tech.alarmslist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class MainActivity extends Activity {
    EditText userName;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_username);
        sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
        userName=findViewById(R.id.editText_userName);
    }
    public void callMain(View view){
        // matches("") is true only for an empty field, so a name made of spaces is accepted.
        if(userName.getText().toString().matches("")){
            Toast.makeText(this,"Please Enter uour Name ",Toast.LENGTH_LONG).show();
        }
        else{
            // The name is saved first because AlarmTonesCreator reads it back from these default
            // preferences. apply() updates the in-memory values at once, so that read already sees
            // it.
            sharedPreferences.edit().putString("userName",userName.getText().toString()).apply();
            AlarmTones.AlarmTonesCreator(getApplicationContext());
            Intent intent=new Intent(getApplicationContext(),MainActivityList.class);
            startActivity(intent);
            // finish removes this screen, so Back from the list does not return to name entry.
            finish();
        }
    }
}
