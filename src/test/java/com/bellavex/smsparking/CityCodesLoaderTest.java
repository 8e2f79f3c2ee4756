/*
 * Checks how CityCodesLoader groups telephone numbers by city and how it picks the city file by
 * language. The first test feeds JSON straight into cityCodesJson without starting the app; the
 * second starts the app, switches the language and reloads.
 */
package com.bellavex.smsparking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules the city list rests on: merging a city's numbers and choosing the file by language. */
@RunWith(RobolectricTestRunner.class)
public class CityCodesLoaderTest {

    @Test
    public void numbersOfOneCityMergeInFileOrder() throws Exception {
        // Three entries, two of them for A; the expected ["1","3"] shows that a later number is
        // appended in file order rather than overwriting.
        CityCodesLoader.cityCodesJson = (JSONArray) new JSONParser().parse(
                "[{\"city\": \"A\", \"telephone\": \"1\"}, {\"city\": \"B\", \"telephone\": \"2\"}, {\"city\": \"A\", \"telephone\": \"3\"}]");
        CityCodesLoader.loadCityPhones();

        assertEquals(Arrays.asList("1", "3"), CityCodesLoader.cityTelephones.get("A"));
        SMSActivity.selectedCity = "A";
        assertArrayEquals(new String[] { "1", "3" }, CityCodesLoader.getCityPhones());
        SMSActivity.selectedCity = "B";
        // One number gives ["2",""], and an unknown city gives two empty strings, never null.
        assertArrayEquals(new String[] { "2", "" }, CityCodesLoader.getCityPhones());
        SMSActivity.selectedCity = "C";
        assertArrayEquals(new String[] { "", "" }, CityCodesLoader.getCityPhones());
    }

    @Test
    public void fileFollowsLanguageAnyCaseAndFallsBackToEnglish() throws Exception {
        AppHost.startApp();

        // Even given as "BG_BG", the language yields Bulgarian city names.
        SettingsFragment.setCurrentLanguage("BG_BG");
        CityCodesLoader.loadCities();
        // idle delivers the loader's result on the main looper before cityNames is checked.
        AppHost.idle();
        assertTrue(CityCodesLoader.cityNames.contains("София"));

        // A language with no file of its own falls back to the English names.
        SettingsFragment.setCurrentLanguage("Deutsch");
        CityCodesLoader.loadCities();
        AppHost.idle();
        assertTrue(CityCodesLoader.cityNames.contains("Sofia"));
    }
}
