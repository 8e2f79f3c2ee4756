/*
 * Shows the about screen with a tappable privacy policy text and reports a screen view each time
 * it resumes. onCreate inflates the layout and sets up the Google Analytics tracker, crash
 * reporting and Firebase. onResume applies the language stored by SettingsFragment, inflates the
 * layout again so its text comes from the new locale, and sends the screen-view hit. onClick opens
 * the privacy policy address from resources in another app, and shows a toast when no app can open
 * it.
 */
package com.bellavex.smsparking;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class AboutAppActivity extends AppCompatActivity {

    private Menu menu;
    private TextView privacyPolicyView;
    private Tracker tracker;

    private AnalyticsLogger eventLogger;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app_settings);
        privacyPolicyView = findViewById(R.id.textView_privacy_policy);
        privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());

        tracker = getTracker();

        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        eventLogger = new AnalyticsLogger();
    }

    /**
     * Creates the tracker on the first call and returns that same tracker afterwards; onCreate is
     * the first caller, so tracker is already set when onResume uses it.
     */
    synchronized private Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-00000000-0");
        }
        return tracker;
    }


    @Override
    public void onResume() {
        String language = SettingsFragment.getCurrentLanguage();

        // Only these three language names change the title and locale; any other value leaves both
        // as they are.
        if (language.equals("English")) {
            setTitle("About");
            LocaleHelper.setLocale(this, "en");
        } else if (language.equals("Български") || language.equals("Bulgarian")) {
            setTitle("За приложението");
            LocaleHelper.setLocale(this, "bg");
        }

        setContentView(R.layout.activity_about_app_settings);
        // The layout is inflated again, so the new text view needs its own LinkMovementMethod.
        privacyPolicyView = findViewById(R.id.textView_privacy_policy);
        privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());

        onPrepareOptionsMenu(menu);

        // "&cd" is the screen name parameter, so the hit sent next is recorded as a view of this
        // screen.
        tracker.set("&cd", "AboutAppSettings");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onResume();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any resources are read, makes the whole activity read resources
        // through the context returned by LocaleHelper.wrap.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /***
     * onClick is used for directing the user to the specified website when he clicks on the
     * text that he must use for reading the privacy policy
     */
    public void onClick(View v) {

        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacy_policy_link)));
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the view intent; the two messages are joined
            // with no separator between them.
            Toast.makeText(this, getResources().getString(R.string.no_app_to_handle_web_request) + getResources().getString(R.string.install_browser), Toast.LENGTH_LONG).show();
            AnalyticsLogger.logException(e);

            e.printStackTrace();
        }

    }
}
