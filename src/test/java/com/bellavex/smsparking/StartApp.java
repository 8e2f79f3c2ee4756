/*
 * Builds the main screen with AppHost.startApp and writes its title, city list, car number and
 * telephone number to standard output.
 */
package com.bellavex.smsparking;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine, where Robolectric is the host: `mvn -B test -Dtest=StartApp`
 * starts the launcher activity and prints the screen that the app reaches. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SMSActivity screen = AppHost.startApp().get();
        Spinner cities = screen.findViewById(R.id.spinner_city);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        System.out.println("City list (" + cities.getCount() + " rows): prompt \"" + cities.getPrompt() + "\"");
        // Row 0 is left out of the list, while the row count printed above includes it.
        for (int i = 1; i < cities.getCount(); i++) {
            System.out.println("  " + cities.getItemAtPosition(i));
        }
        System.out.println("Car number: \"" + AppHost.text(screen, R.id.editText_car_number) + "\"");
        System.out.println("Telephone number: \"" + AppHost.text(screen, R.id.editText_telephone_number) + "\"");
    }
}
