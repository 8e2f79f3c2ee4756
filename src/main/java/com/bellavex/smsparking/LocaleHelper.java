/*
 * Applies the language saved in the default shared preferences to a context before its screen is
 * built. wrap reads the stored display name and maps it to a locale code. setLocale then puts that
 * code on the process default locale and on the context's resources, so strings looked up through
 * them follow it. SMSActivity calls wrap from attachBaseContext.
 */
package com.bellavex.smsparking;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Puts the language chosen in settings on a screen's resources.
 */
public final class LocaleHelper {

    /**
     * Gives back the context in the stored language. The preference "currentLanguage" holds the
     * language's display name; any other name leaves the context as it is.
     */
    public static Context wrap(Context context) {
        // With nothing stored, the default "English" applies, so a first start gets "en".
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("currentLanguage", "English");
        if (language.equals("English")) {
            setLocale(context, "en");
        } else if (language.equals("Български") || language.equals("Bulgarian")) {
            setLocale(context, "bg");
        }
        // The same object that came in is returned; setLocale changed its resources' configuration
        // in place.
        return context;
    }

    /**
     * Sets the locale of the given code as default and updates the context's resources with it.
     */
    public static void setLocale(Context context, String localizationCode) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(localizationCode);
        // Setting the JVM default as well means code that formats with Locale.getDefault() follows
        // the chosen language too.
        Locale.setDefault(configuration.locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
