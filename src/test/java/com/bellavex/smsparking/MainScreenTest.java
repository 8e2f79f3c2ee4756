/*
 * Drives the app end to end through AppHost. It covers the start and the language, back on the
 * splash, and the sorted city list. It covers one-number and two-number cities with the zone
 * dialog. It covers the ways a send ends: by SmsManager, by the SMS app with its watcher, and by
 * the launcher shortcut. Assertions read the shadows of SmsManager, started services and
 * activities, toasts and dialogs, plus the statics SMSActivity publishes. Preferences committed
 * before the start are read in onCreate; those committed later take effect on the next sendSms.
 */
package com.bellavex.smsparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The start, the city list, city and zone, and sending the parking SMS. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same default preferences file the app reads, so values committed here change the
        // app's behavior.
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ShadowSmsManager smsManager() {
        // The same SmsManager instance the app sends through, so its last message params are the
        // app's.
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void startAppliesStoredLanguageAndOpensMainScreen() throws Exception {
        // commit rather than apply, so the value is written before the app reads it at start.
        preferences.edit().putString("currentLanguage", "Български").commit();

        SMSActivity screen = AppHost.startApp().get();

        // The Bulgarian title shows that LocaleHelper ran before the title string was read.
        assertEquals("SMS Паркиране", screen.getTitle().toString());
        assertEquals("Български", SettingsFragment.getCurrentLanguage());
    }

    @Test
    public void backOnSplashLeavesWithoutOpeningMainScreen() throws Exception {
        AppHost.newProcess();
        MainSplashScreen splash = AppHost.<MainSplashScreen>open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();

        // Back is pressed during the splash's delay.
        splash.onBackPressed();
        Thread.sleep(2200);

        assertTrue(splash.isFinishing());
        // Back during the delay both finishes the splash and keeps it from starting the main
        // screen once the wait is over.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void cityListIsSortedBehindPromptRow() throws Exception {
        AppHost.startApp();

        // 26 rows: the prompt row plus 25 cities.
        assertEquals(26, SMSActivity.citySpinner.getCount());
        // Position 0 is selected at start, and its item is null.
        assertNull(SMSActivity.citySpinner.getSelectedItem());
        assertEquals("Choose city", SMSActivity.citySpinner.getPrompt().toString());
        List<String> cities = new ArrayList<>();
        for (int i = 1; i < SMSActivity.citySpinner.getCount(); i++) {
            cities.add(SMSActivity.citySpinner.getItemAtPosition(i).toString());
        }
        List<String> sorted = new ArrayList<>(cities);
        // The order is checked with an English Collator, the order a locale-aware sort gives.
        sorted.sort(Collator.getInstance(new Locale("en")));
        assertEquals(sorted, cities);
        assertTrue(cities.contains("Yambol"));
    }

    @Test
    public void cityPutsItsNumberAndTwoZoneCityAsksForZone() throws Exception {
        SMSActivity screen = AppHost.startApp().get();

        AppHost.chooseCity("Varna");
        // Varna has one number, which goes straight into the field.
        assertEquals(CityCodesLoader.cityTelephones.get("Varna").get(0), AppHost.text(screen, R.id.editText_telephone_number));

        AppHost.chooseCity("Sofia");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 followed by OK gives "1303", while OK alone in the next test gives "1302", so the
        // dialog's preset choice is not item 0.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("1303", AppHost.text(screen, R.id.editText_telephone_number));
        assertEquals("Sofia", SMSActivity.selectedCity);
    }

    @Test
    public void zoneDialogBlueAndCancel() throws Exception {
        SMSActivity screen = AppHost.startApp().get();
        AppHost.chooseCity("Sofia");
        // OK without choosing takes the dialog's preset zone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("1302", AppHost.text(screen, R.id.editText_telephone_number));

        AppHost.chooseCity("Varna");
        // Choosing Varna records its position in selectedCityPosition, which Cancel later returns
        // to.
        String varnaNumber = AppHost.text(screen, R.id.editText_telephone_number);
        AppHost.chooseCity("Sofia");
        // Cancel moves the spinner back to Varna's position. That position equals
        // selectedCityPosition, so onCitySelected stores "Varna" again and keeps the field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals("Varna", SMSActivity.citySpinner.getSelectedItem());
        assertEquals("Varna", SMSActivity.selectedCity);
        assertEquals(varnaNumber, AppHost.text(screen, R.id.editText_telephone_number));
    }

    @Test
    public void sendSmsSendsCarNumberAndStartsCountdown() throws Exception {
        // "CA1234AB" matches the registration pattern, though validation is off by default.
        SMSActivity screen = AppHost.startReadyToSend("CA1234AB").get();

        // SEND_SMS is granted, so the button's sendSms goes straight to SmsManager.
        screen.findViewById(R.id.button_send_sms).performClick();

        ShadowSmsManager.TextSmsParams sms = smsManager().getLastSentTextMessageParams();
        assertEquals(AppHost.text(screen, R.id.editText_telephone_number), sms.getDestinationAddress());
        assertEquals("CA1234AB", sms.getText());
        // With the countdown setting at its default of true, onSmsSent starts the notification
        // service.
        assertEquals(SMSNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sendSmsRefusesAndAsksFirst() throws Exception {
        // An empty car number makes sendSms stop at the first check with a toast.
        SMSActivity screen = AppHost.startReadyToSend("").get();
        screen.sendSms();
        assertEquals(app.getString(R.string.fill_car_and_telephone_number), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.editText_car_number)).setText("CA12AB");
        // With validation on, "CA12AB" has two digits where four are needed, so it is refused
        // before any permission check.
        preferences.edit().putBoolean("checkbox_car_num_validation_preference", true).commit();
        screen.sendSms();
        assertEquals(app.getString(R.string.invalid_car_number), ShadowToast.getTextOfLatestToast());
        assertNull(smsManager().getLastSentTextMessageParams());

        // A Cyrillic registration passes; without SEND_SMS the app asks and sends once it is given.
        ((EditText) screen.findViewById(R.id.editText_car_number)).setText("СА1234АВ");
        // After the denial, sendSms requests the permission and returns without sending.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        screen.sendSms();
        assertNull(smsManager().getLastSentTextMessageParams());
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Passing the request code back as the system would sends with the fields as they are now.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.SEND_SMS }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("СА1234АВ", smsManager().getLastSentTextMessageParams().getText());
    }

    @Test
    public void sendThroughSmsAppWaitsForTheSmsAppToSend() throws Exception {
        // sendSms reads this setting on every call, so committing it before the send is enough.
        preferences.edit().putBoolean("checkbox_send_sms_by_sms_app_preference", true).commit();
        SMSActivity screen = AppHost.startReadyToSend("CA1234AB").get();

        screen.sendSms();

        Intent smsApp = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, smsApp.getAction());
        assertEquals(Uri.parse("smsto:" + AppHost.text(screen, R.id.editText_telephone_number)), smsApp.getData());
        assertEquals("CA1234AB", smsApp.getStringExtra("sms_body"));
        // In this mode the app itself sends nothing.
        assertNull(smsManager().getLastSentTextMessageParams());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending job shows that sendSms took the API 24 branch at this SDK level.
        JobInfo job = scheduler.getPendingJob(SMSSentJobService.jobId);
        assertEquals(Uri.parse("content://sms"), job.getTriggerContentUris()[0].getUri());
        // No service has started yet: the countdown waits until the SMS app's send is seen.
        assertNull(shadowOf(app).getNextStartedService());

        // The SMS app has sent it: the content trigger runs the job.
        Robolectric.buildService(SMSSentJobService.class).create().get().onStartJob(null);
        // idle runs anything left on the main looper before the checks.
        AppHost.idle();
        assertTrue(SMSActivity.smsSentFromDefaultApp);
        assertEquals(SMSNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void smsJobAfterMainScreenClosedIsScheduledAgainAndFinished() throws Exception {
        // The main screen runs through to destroy, so SMSActivity.instance is null when the job
        // runs.
        AppHost.startApp().pause().stop().destroy();
        SMSSentJobService job = Robolectric.buildService(SMSSentJobService.class).create().get();

        job.onStartJob(null);
        AppHost.idle();

        // Even with no screen alive, the job finishes and schedules itself again for the next
        // change.
        assertTrue(shadowOf(job).getIsJobFinished());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(Uri.parse("content://sms"), scheduler.getPendingJob(SMSSentJobService.jobId).getTriggerContentUris()[0].getUri());
    }

    @Test
    public void smsObserverBelowApi24CallsOnSmsSent() throws Exception {
        AppHost.startReadyToSend("CA1234AB").get();
        // Cleared so that the check below can pass only through the observer.
        SMSActivity.smsSentFromDefaultApp = false;
        // Creating SMSSentService is what lets the content change below reach SmsContentObserver.
        Robolectric.buildService(SMSSentService.class).create();

        app.getContentResolver().notifyChange(Uri.parse("content://sms/sent"), null);
        AppHost.idle();

        assertTrue(SMSActivity.smsSentFromDefaultApp);
        assertEquals(SMSNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void countdownSettingOffStartsNoNotification() throws Exception {
        // With the countdown off, onSmsSent starts nothing.
        preferences.edit().putBoolean("checkbox_sms_notification_preference", false).commit();
        SMSActivity screen = AppHost.startReadyToSend("CA1234AB").get();

        screen.sendSms();

        assertEquals("CA1234AB", smsManager().getLastSentTextMessageParams().getText());
        // The SMS was sent, yet no service was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shortcutSendsToLastNumber() throws Exception {
        // This first send stores its telephone number as the last number.
        AppHost.startReadyToSend("CA1234AB").get().sendSms();
        String lastNumber = smsManager().getLastSentTextMessageParams().getDestinationAddress();
        // A new car number in settings; the shortcut's start reads it in onCreate.
        preferences.edit().putString("edittext_car_num_preference", "PB5678XK").commit();
        smsManager().clearLastSentTextMessageParams();

        // The launcher shortcut's intent, as res/xml/shortcuts.xml declares it.
        XmlResourceParser shortcuts = app.getResources().getXml(R.xml.shortcuts);
        // Skips ahead to the first "intent" element; the loop body is empty because next() does
        // the advancing.
        while (!(shortcuts.next() == XmlPullParser.START_TAG && shortcuts.getName().equals("intent"))) {
        }
        String android = "http://schemas.android.com/apk/res/android";
        // The action and target class come from the resource itself, so the test follows whatever
        // it declares.
        Intent shortcut = new Intent(shortcuts.getAttributeValue(android, "action"))
                .setClassName(app, shortcuts.getAttributeValue(android, "targetClass"));
        // Opening runs onCreate, which sees the shortcut action and sends at once.
        AppHost.open(shortcut);

        ShadowSmsManager.TextSmsParams sms = smsManager().getLastSentTextMessageParams();
        // The destination is the number restored from preferences, not one chosen during this run.
        assertEquals(lastNumber, sms.getDestinationAddress());
        assertEquals("PB5678XK", sms.getText());
    }
}
