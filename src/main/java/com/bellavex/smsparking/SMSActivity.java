/*
 * Runs the main screen from start to send. onCreate restores the car number and the last telephone
 * number, wires the views, asks CityCodesLoader to fill the city spinner and starts
 * LocalisationService. Choosing a city goes through onCitySelected, which fills the telephone
 * field or opens the zone dialog. sendSms checks the fields and the permission, then sends by
 * SmsManager or hands the message to the SMS app, and onSmsSent restarts the countdown. A new
 * screen overwrites the shared statics in onCreate, and onDestroy clears instance only if it still
 * points to itself.
 */
package com.bellavex.smsparking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Main screen: the city list, the car number and the telephone (parking zone) number, and the
 * button that sends the parking SMS. Its state is static so the loader, the dialog, the settings
 * and the services can reach it.
 */
public class SMSActivity extends AppCompatActivity {

    @SuppressLint("StaticFieldLeak")
    public static Context context;
    @SuppressLint("StaticFieldLeak")
    public static SMSActivity instance;
    @SuppressLint("StaticFieldLeak")
    public static Spinner citySpinner;
    public static String selectedCity;
    /**
     * Spinner position of the city whose number is in the telephone field; the zone dialog's
     * Cancel goes back to it.
     */
    public static int selectedCityPosition;
    /**
     * Counts selections of real cities; the prompt row returns before the increment.
     */
    public static int citySelectionCount;
    @SuppressLint("StaticFieldLeak")
    public static EditText parkingZoneEditText;
    /**
     * Index 0 holds the city's first number and index 1 its second, or "" when it has only one.
     * Both onCitySelected and the colorizer read it.
     */
    public static String[] parkingZoneCodes = { "", "" };
    public static Tracker tracker;
    public static FirebaseAnalytics firebaseAnalytics;
    public static boolean smsSentFromDefaultApp;

    private static final int SEND_SMS_REQUEST_CODE = 100;
    private static final String LAST_TELEPHONE_NUMBER_KEY = "last_telephone_number";

    private SharedPreferences preferences;
    private EditText carNumberEditText;
    /**
     * The field's own colors, taken before any colorizing, so turning the setting off restores
     * them.
     */
    private ColorStateList defaultTelephoneColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        setTitle(R.string.app_name);

        // Assigned first, so everything started later in this method finds the new screen in the
        // statics.
        context = this;
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        carNumberEditText = findViewById(R.id.editText_car_number);
        carNumberEditText.setText(preferences.getString("edittext_car_num_preference", ""));

        parkingZoneEditText = findViewById(R.id.editText_telephone_number);
        defaultTelephoneColors = parkingZoneEditText.getTextColors();
        // Added before the stored number is set below, so that setText already triggers the
        // colorizing.
        parkingZoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                colorizeTelephoneNumber();
            }
        });
        // Restores the number of the last send; sendSms stores it only after the checks and the
        // permission pass.
        parkingZoneEditText.setText(preferences.getString(LAST_TELEPHONE_NUMBER_KEY, ""));

        findViewById(R.id.button_send_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });

        citySpinner = findViewById(R.id.spinner_city);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onCitySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The loader fills citySpinner; with the prompt row at position 0, the first selection has
        // a null item.
        CityCodesLoader.loadCities();

        startService(new Intent(this, LocalisationService.class));

        // A launcher shortcut opens this screen with action SEND_SMS_SHORTCUT. It then sends at
        // once with the restored car number and the last telephone number.
        if ("SEND_SMS_SHORTCUT".equals(getIntent().getAction())) {
            sendSms();
        }
    }

    /**
     * Decides what a selection does to the telephone field. For a real city it stores the name and
     * its numbers first. Reselecting the position whose number is already in the field changes
     * nothing. A one-number city writes its number and records its position. A two-number city
     * opens ParkingZoneDialogFragment and leaves the field and selectedCityPosition for the dialog
     * to set.
     */
    private void onCitySelected(int position) {
        Object city = citySpinner.getItemAtPosition(position);
        if (city == null) {
            // The prompt row: a new city list after a language switch chooses the city chosen
            // before, under its translated name, until the user chooses another.
            selectedCityPosition = 0;
            if (SettingsFragment.languageChanged) {
                // Starts at 1 to skip the prompt row, whose null item would make equals throw.
                // There is no break, so the last match wins.
                for (int i = 1; i < citySpinner.getCount(); i++) {
                    if (citySpinner.getItemAtPosition(i).equals(SettingsFragment.translatedCity)) {
                        selectedCityPosition = i;
                        // setSelection calls onItemSelected again for the translated city. Since
                        // selectedCityPosition already equals i, that call keeps the field's
                        // number.
                        citySpinner.setSelection(i);
                    }
                }
            }
            return;
        }

        citySelectionCount++;
        selectedCity = city.toString();
        // getCityPhones reads selectedCity, so the name must be stored before this call.
        parkingZoneCodes = CityCodesLoader.getCityPhones();
        // The city whose number is already in the telephone field keeps it.
        if (position == selectedCityPosition) {
            return;
        }
        // Cleared only once a different city is chosen; the reselection after a language switch
        // returns above and leaves the flag set.
        SettingsFragment.languageChanged = false;
        // Example: a city with ["2", ""] writes "2" and records its position, while one with ["1",
        // "3"] opens the dialog instead.
        if (parkingZoneCodes[1].isEmpty()) {
            selectedCityPosition = position;
            parkingZoneEditText.setText(parkingZoneCodes[0]);
        } else {
            new ParkingZoneDialogFragment().show(getFragmentManager(), "parkingZone");
        }
    }

    /**
     * Shows the green zone's number in green and any other in blue, while colorization is on.
     */
    private void colorizeTelephoneNumber() {
        // Defaults to true, so with no stored setting colorization is on.
        if (!preferences.getBoolean("checkbox_telephone_number_colorization_preference", true)) {
            parkingZoneEditText.setTextColor(defaultTelephoneColors);
        } else if (parkingZoneEditText.getText().toString().equals(parkingZoneCodes[1])) {
            parkingZoneEditText.setTextColor(Color.rgb(0, 128, 0));
        } else {
            parkingZoneEditText.setTextColor(Color.BLUE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the car number from its setting whenever the screen comes back, so a change made
        // in settings shows.
        carNumberEditText.setText(preferences.getString("edittext_car_num_preference", ""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recolors on every return, since the colorization setting is read afresh each time.
        colorizeTelephoneNumber();
    }

    @Override
    protected void onDestroy() {
        // The location service runs only as long as this screen.
        stopService(new Intent(this, LocalisationService.class));
        // A newer screen may already have replaced instance; clearing only our own keeps the newer
        // one reachable for SmsContentObserver.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied before onCreate reads any resources, so the title and layout come
        // in the stored language.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Sends the car number to the number in the telephone field, by SmsManager or, when the
     * setting says so, through the phone's SMS app.
     */
    public void sendSms() {
        // Trimmed, so a field holding only spaces counts as empty.
        String telephoneNumber = parkingZoneEditText.getText().toString().trim();
        String carNumber = carNumberEditText.getText().toString().trim();

        if (telephoneNumber.isEmpty() || carNumber.isEmpty()) {
            Toast.makeText(this, R.string.fill_car_and_telephone_number, Toast.LENGTH_LONG).show();
            return;
        }
        // A Bulgarian registration: one or two letters, four digits, one or two letters.
        if (preferences.getBoolean("checkbox_car_num_validation_preference", false) && !carNumber.matches("\\p{L}{1,2}\\d{4}\\p{L}{1,2}")) {
            Toast.makeText(this, R.string.invalid_car_number, Toast.LENGTH_LONG).show();
            return;
        }

        // Sending through the SMS app needs no SEND_SMS here, so the check is made only for a
        // direct send.
        boolean sendBySmsApp = preferences.getBoolean("checkbox_send_sms_by_sms_app_preference", false);
        if (!sendBySmsApp && ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Stops here; onRequestPermissionsResult calls sendSms again once the permission is
            // granted, reading the fields anew.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, SEND_SMS_REQUEST_CODE);
            return;
        }

        // Saved only for a send that goes ahead; onCreate restores it on the next start, which the
        // shortcut relies on.
        preferences.edit().putString(LAST_TELEPHONE_NUMBER_KEY, telephoneNumber).apply();

        if (sendBySmsApp) {
            // The watcher calls onSmsSent() once the SMS app has sent the message.
            smsSentFromDefaultApp = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SMSSentJobService.buildJobInfo(this);
                SMSSentJobService.scheduleJob(this);
            } else {
                startService(new Intent(this, SMSSentService.class));
            }
            // The watcher is set up before the SMS app opens, so it is already watching when that
            // app writes the message.
            Intent smsAppIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + telephoneNumber));
            smsAppIntent.putExtra("sms_body", carNumber);
            startActivity(smsAppIntent);
        } else {
            // Both PendingIntent arguments are null, and onSmsSent follows straight after the
            // call.
            SmsManager.getDefault().sendTextMessage(telephoneNumber, null, carNumber, null, null);
            onSmsSent();
        }
    }

    /**
     * Restarts the countdown notification, which adds an hour to the time left. Stopping the
     * service cancels its running timer.
     */
    public void onSmsSent() {
        // Defaults to true, so with no stored setting the countdown runs.
        if (preferences.getBoolean("checkbox_sms_notification_preference", true)) {
            Intent notificationIntent = new Intent(this, SMSNotificationService.class);
            stopService(notificationIntent);
            // ContextCompat uses startForegroundService from API 26 and plain startService below
            // it.
            ContextCompat.startForegroundService(this, notificationIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as from a cancelled request, or a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only code 100 resends. Any other request code, such as the location service's,
            // restarts LocalisationService.
            if (requestCode == SEND_SMS_REQUEST_CODE) {
                sendSms();
            } else {
                // LocalisationService asked for a location permission: it reads the location again.
                startService(new Intent(this, LocalisationService.class));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_splash_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, AppSettingsActivity.class));
            return true;
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
