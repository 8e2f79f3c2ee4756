package com.bellavex.smsparking;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Shows a full-screen splash for splashDelaySeconds, applies the stored language, then replaces
 * itself with SMSActivity.
 */
public class MainSplashScreen extends Activity {

    private String activityName = MainSplashScreen.class.getName();
    /**
     * Static, so other classes can tell whether the splash has run in this process.
     */
    public static boolean launched;
    private long splashDelaySeconds = 2;
    private boolean backPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        launched = true;

        /***
         * Get the current language name stored in the SharedPrefs under the "currentLanguage" key
         */
        String currentLanguage = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("currentLanguage", "English");
        // Stored in SettingsFragment so that other activities can read it in onResume.
        SettingsFragment.setCurrentLanguage(currentLanguage);

        /***
         * The language name is mapped to a locale code, which is then applied to the resources
         * so the UI is displayed appropriately
         */
        if (currentLanguage.equals("English")) {
            setLocale("en");
        } else if (currentLanguage.equals("Български") || currentLanguage.equals("Bulgarian")) {
            setLocale("bg");
        }

        // requestWindowFeature must come before setContentView, otherwise it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main_splash_screen);

        // start a delayed thread for splash screen time
        if (!backPressed) {
            SplashDelayThread mythread = new SplashDelayThread();
            mythread.start();
        }
    }

    private void setLocale(String localizationCode) {
        /***
         * Sets the given locale as default and updates the resources configuration with it.
         */

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Locale newLocale = new Locale(localizationCode);

        Configuration configuration = getApplicationContext().getResources().getConfiguration();
        configuration.locale = newLocale;
        // Setting the default locale affects formatting across the whole process, not only this
        // activity's resources.
        Locale.setDefault(newLocale);

        resources.updateConfiguration(configuration, displayMetrics);

    }

    private final class SplashDelayThread extends Thread {
        @Override
        public void run() {
            try {
                // With splashDelaySeconds = 2, this sleeps 2000 ms. An interruption is ignored and
                // the transition still happens.
                Thread.sleep(splashDelaySeconds * 1000);
            } catch (Exception e) {
            }
            // Runs on the delay thread, after the sleep, whether or not it completed. After a back
            // press the user has left, so the main screen is not started.
            if (!backPressed) {
                Intent intent = new Intent(MainSplashScreen.this, SMSActivity.class);
                startActivity(intent);
            }
            MainSplashScreen.this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_splash_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
