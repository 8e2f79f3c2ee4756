/*
 * Drives the settings, language and About screens the way a user reaches them: a main-screen menu
 * click, then the activity built from the intent that the click started. Preferences are changed
 * through the PreferenceFragment in android.R.id.content. Their effect is checked in the default
 * SharedPreferences, in the static SMSActivity.citySpinner and in main-screen views after a
 * restart. switchLanguage returns a new main-screen controller, which the caller must use from
 * then on.
 */
package com.bellavex.smsparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen, the language switch and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application whose shadow records the activities the screens start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Picks the menu item on the main screen and opens the screen it starts; the main screen stops. */
    private <T extends Activity> T openFromMenu(ActivityController<SMSActivity> main, int itemId) {
        shadowOf(main.get()).clickMenuItem(itemId);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen pauses before the new screen is built and stops after it, in the order
        // Android runs the two lifecycles.
        main.pause();
        T screen = AppHost.<T>open(intent).get();
        main.stop();
        return screen;
    }

    private static PreferenceFragment settingsOf(Activity settings) {
        // The settings screen must place its PreferenceFragment in the content view, or this cast
        // fails.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Chooses the language in settings and goes back up to the main screen, which starts anew. */
    private ActivityController<SMSActivity> switchLanguage(ActivityController<SMSActivity> main, String code, String title) {
        AppSettingsActivity settings = openFromMenu(main, R.id.action_settings);
        ((ListPreference) settingsOf(settings).findPreference("list_language_settings_preference")).setValue(code);
        // Runs what the value change posted, so the restart intent read next has already been
        // started.
        AppHost.idle();
        // The settings screen starts itself again in the new language.
        AppSettingsActivity restarted = AppHost.<AppSettingsActivity>open(shadowOf(settings).getNextStartedActivity()).get();
        assertEquals(title, restarted.getTitle().toString());
        restarted.onBackPressed();
        // The old main screen is destroyed and a new one is built, so that it loads its text in
        // the new language.
        main.destroy();
        return AppHost.open(new Intent(app, SMSActivity.class));
    }

    @Test
    public void languageSwitchTranslatesScreensAndKeepsTheCity() throws Exception {
        ActivityController<SMSActivity> main = AppHost.startApp();
        AppHost.chooseCity("Varna");

        main = switchLanguage(main, "bg", "Настройки");
        assertEquals("Варна", SMSActivity.citySpinner.getSelectedItem());
        // Row 1 of the city list must already be in Bulgarian as well.
        assertEquals("Албена", SMSActivity.citySpinner.getItemAtPosition(1));
        assertEquals("SMS Паркиране", main.get().getTitle().toString());
        assertEquals("Изпрати SMS", ((Button) main.get().findViewById(R.id.button_send_sms)).getText().toString());
        // The stored currentLanguage is the language's own name, not the code passed to setValue.
        assertEquals("Български", PreferenceManager.getDefaultSharedPreferences(app).getString("currentLanguage", ""));
        assertEquals("За приложението", openFromMenu(main, R.id.action_about).getTitle().toString());
        // openFromMenu left the main screen stopped, so it must be restarted and resumed before
        // its menu is used again.
        main.restart().resume();

        main = switchLanguage(main, "en", "Settings");
        assertEquals("Varna", SMSActivity.citySpinner.getSelectedItem());
        assertEquals("SMS Parking", main.get().getTitle().toString());
    }

    @Test
    public void carNumberIsStoredInCapitalsAndShownOnMainScreen() throws Exception {
        ActivityController<SMSActivity> main = AppHost.startApp();
        AppSettingsActivity settings = openFromMenu(main, R.id.action_settings);
        EditTextPreference carNumber = (EditTextPreference) settingsOf(settings).findPreference("edittext_car_num_preference");

        // onClick is called by reflection because DialogPreference keeps it protected; it opens
        // the dialog as a tap would.
        ReflectionHelpers.callInstanceMethod(carNumber, "onClick");
        carNumber.getEditText().setText("ca1234ab");
        ((AlertDialog) carNumber.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // Lower-case input is stored and shown in capitals.
        assertEquals("CA1234AB", PreferenceManager.getDefaultSharedPreferences(app).getString("edittext_car_num_preference", ""));
        assertEquals("CA1234AB", carNumber.getSummary().toString());
        settings.finish();
        main.restart().resume();
        // The car number is checked after the main screen restarts and resumes, the path it takes
        // on return from settings.
        assertEquals("CA1234AB", AppHost.text(main.get(), R.id.editText_car_number));
    }

    @Test
    public void colorizationSettingTakesEffectOnMainScreen() throws Exception {
        ActivityController<SMSActivity> main = AppHost.startApp();
        EditText telephone = main.get().findViewById(R.id.editText_telephone_number);
        // A fresh EditText in the same context gives the text colour used when no colorization
        // applies.
        int defaultColor = new EditText(main.get()).getCurrentTextColor();
        AppHost.chooseCity("Sofia");
        // Choosing Sofia opens a dialog; its first item is picked and confirmed with OK before the
        // green colour is checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Color.rgb(0, 128, 0), telephone.getCurrentTextColor());
        AppHost.chooseCity("Varna");
        assertEquals(Color.BLUE, telephone.getCurrentTextColor());

        AppSettingsActivity settings = openFromMenu(main, R.id.action_settings);
        ((CheckBoxPreference) settingsOf(settings).findPreference("checkbox_telephone_number_colorization_preference")).setChecked(false);
        settings.finish();
        main.restart().resume();

        // The same EditText is checked again, so the setting must reach the existing view on
        // resume.
        assertEquals(defaultColor, telephone.getCurrentTextColor());
    }

    @Test
    public void aboutOpensPrivacyPolicyOrAsksForBrowser() throws Exception {
        AboutAppActivity about = openFromMenu(AppHost.startApp(), R.id.action_about);
        assertEquals("About", about.getTitle().toString());
        assertTrue(((TextView) about.findViewById(R.id.textView_privacy_policy)).getMovementMethod() instanceof LinkMovementMethod);

        about.findViewById(R.id.textView_privacy_policy).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(app.getString(R.string.privacy_policy_link)), browser.getData());

        // From here Robolectric treats intents with no matching activity as unresolvable. The
        // second click then takes the no-browser path, which must show both messages as one toast.
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.textView_privacy_policy).performClick();
        assertEquals(app.getString(R.string.no_app_to_handle_web_request) + app.getString(R.string.install_browser),
                ShadowToast.getTextOfLatestToast());
    }
}
