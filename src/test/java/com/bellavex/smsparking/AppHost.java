/*
 * Test harness standing in for the phone. startApp and startReadyToSend reset the statics through
 * newProcess, launch the splash, wait it out and build the main screen. open and idle drive
 * activities and the main looper. chooseCity and text work on the views that SMSActivity publishes
 * in statics. Statics live on between tests in one JVM, which is why newProcess resets them by
 * hand.
 */
package com.bellavex.smsparking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part under Robolectric: starts the app from its launcher as a phone does, opens
 * the screens the app asks for, and runs the city loader's task in place.
 */
final class AppHost {

    /** A new process: the app's statics as a fresh start leaves them. */
    static void newProcess() {
        // Runs AsyncTask work on the calling thread, so the city list is filled once the looper
        // goes idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SMSActivity.citySelectionCount = 0;
        SMSActivity.selectedCityPosition = 0;
        SMSActivity.parkingZoneCodes = new String[] { "", "" };
        SettingsFragment.languageChanged = false;
        SettingsFragment.translatedCity = null;
        // A timer left running from an earlier test would keep changing remainingSeconds, so it is
        // cancelled before the value is reset.
        if (SMSNotificationService.countDownTimer != null) {
            SMSNotificationService.countDownTimer.cancel();
            SMSNotificationService.countDownTimer = null;
        }
        SMSNotificationService.remainingSeconds = 0;
    }

    /** Starts the launcher activity, lets the splash pass and returns the main screen. */
    static ActivityController<SMSActivity> startApp() throws InterruptedException {
        newProcess();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = open(launch).get();
        // Sleeps 2200 ms of real time so the splash has started its next activity before that
        // activity is read.
        Thread.sleep(2200);
        return open(shadowOf(splash).getNextStartedActivity());
    }

    /** Starts the app with SEND_SMS granted, the car number typed and Varna chosen. */
    static ActivityController<SMSActivity> startReadyToSend(String carNumber) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        ActivityController<SMSActivity> controller = startApp();
        ((EditText) controller.get().findViewById(R.id.editText_car_number)).setText(carNumber);
        chooseCity("Varna");
        // Clears what setup left behind, so each test sees only the SMS and services caused by its
        // own actions.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return controller;
    }

    /** Opens the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must name one; a null
            // component throws NullPointerException.
            Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start and resume, and idle then runs posted work such as the
            // loader's result.
            ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the city in the main screen's spinner, as a tap in its list does. */
    static void chooseCity(String city) {
        // Starts at 1, past the prompt row, whose null item would throw in equals.
        for (int i = 1; i < SMSActivity.citySpinner.getCount(); i++) {
            if (SMSActivity.citySpinner.getItemAtPosition(i).equals(city)) {
                SMSActivity.citySpinner.setSelection(i);
                // idle lets the spinner deliver onItemSelected before returning.
                idle();
                return;
            }
        }
        throw new AssertionError("no city " + city);
    }

    static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
