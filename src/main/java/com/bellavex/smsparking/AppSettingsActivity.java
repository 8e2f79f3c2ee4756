/*
 * Hosts SettingsFragment as the whole screen and returns to SMSActivity when back is pressed, with
 * every resource read through the context from LocaleHelper.wrap.
 */
package com.bellavex.smsparking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AppSettingsActivity extends AppCompatActivity {

    private SettingsFragment settingsFragment;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // Giving the frame the android.R.id.content id lets the transaction below put the fragment
        // in it, and replace leaves only this one fragment there.
        frame.setId(android.R.id.content);

        setContentView(frame);
        settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment, null).commit();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent upIntent = new Intent(this, SMSActivity.class);
        // After the default back handling, navigateUpTo returns to SMSActivity and finishes this
        // activity if it is still open.
        NavUtils.navigateUpTo(this, upIntent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
