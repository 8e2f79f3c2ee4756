package com.bellavex.smsparking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Fragment for application settings changing
 */
@SuppressWarnings("deprecation")
public final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * These fields are static, so they outlive this fragment instance. Each onCreate overwrites
	 * them with the preferences of the newest fragment.
	 */
	public static Tracker analyticsTracker;
	public static FirebaseAnalytics firebaseAnalytics;
	
	// current language for application
	private static String currentLanguage = Locale.getDefault().getDisplayLanguage();
	
	// language list preference
	private static ListPreference languageListPreference = null;
	
	// sms send list preference
	private static ListPreference smsAppListPreference = null;
	
	// car number edittext preference
	public static EditTextPreference carNumberPreference = null;
	
	private static CheckBoxPreference checkBoxCarNumValidationPreference = null;
	private static CheckBoxPreference telephoneColorizationPreference = null;
	public static CheckBoxPreference smsNotificationPreference = null;
	public static CheckBoxPreference extraCheckBoxPreference = null;
	
	private static boolean carNumberValidationEnabled = false;
	private static boolean extraSettingEnabled = true;

	// is there more than one sim card in device?
	public static boolean multiSimChecked = false;
	
	// is there more than one sim card in device and is it enabled by user in settings?
	public static boolean multiSimEnabled = false;
	
	public static String defaultSimName = "SIM 1";
	
	public static boolean extraOptionChecked = false;
	public static boolean extraOptionEnabled = false;
	
	public static boolean telephoneColorizationEnabled = true;
	
	private SharedPreferences sharedPreferences;
	
	// car number shown as summary in car number preference field
	private static String carNumber;
	private static PreferenceCategory smsSettingsCategory;
	
	public static String translatedCity;
	
	// true if application language was changed in settings
	public static boolean languageChanged = false;
	
	private AnalyticsLogger analyticsLogger;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		analyticsLogger = new AnalyticsLogger();
		
		addPreferencesFromResource(R.xml.settings_preferences);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (preferences != null)
		{
			// Registering here makes onSharedPreferenceChanged run for every setting written while
			// the fragment exists.
			preferences.registerOnSharedPreferenceChangeListener(this);
			
			// specify sms settings category for dynamic adding and deleting car num preference depending on checked value
			smsSettingsCategory = (PreferenceCategory) findPreference("sms_settings_preferences");

			// specify language list preference
			languageListPreference = (ListPreference) findPreference("list_language_settings_preference");
			
			// specify car number edittext preference
			carNumberPreference = (EditTextPreference) findPreference("edittext_car_num_preference");
			
			// checkbox for enabling and disabling car number validation
			checkBoxCarNumValidationPreference = (CheckBoxPreference) findPreference("checkbox_car_num_validation_preference");
			// The summary text switches with the checked state and shows whether validation is on.
			checkBoxCarNumValidationPreference.setSummaryOn(R.string.car_number_validation_on);
			checkBoxCarNumValidationPreference.setSummaryOff(R.string.car_number_validation_off);
			
			telephoneColorizationPreference = (CheckBoxPreference) findPreference("checkbox_telephone_number_colorization_preference");
			// The stored value is read with true as the default, which is the same default the
			// change listener uses.
			telephoneColorizationEnabled = preferences.getBoolean("checkbox_telephone_number_colorization_preference", true);
			telephoneColorizationPreference.setChecked(telephoneColorizationEnabled);
			
			// set car number summary if it's already not empty
			if (carNumberPreference != null)
			{
				// This is an empty string when no car number has been saved yet, which gives an
				// empty summary.
				carNumber = preferences.getString("edittext_car_num_preference", "");
				carNumberPreference.setSummary(carNumber);
				
				// get edittext itself
				EditText carNumberEditText = carNumberPreference.getEditText();
				
				// set text color to black
				carNumberEditText.setTextColor(Color.BLACK);
				
				// set car number to be always in upper case (English)
				carNumberEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
			}
			
			smsNotificationPreference = (CheckBoxPreference) findPreference("checkbox_sms_notification_preference");
			
			// accept every change of the sms notification checkbox
			smsNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					return true;
				}
				
			});
			
			// onResume sends a screen view through analyticsTracker, so it must be set here first.
			analyticsTracker = getTracker();
			firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
			// This sets whether the SMS app list is selectable from the stored checkbox before the
			// screen is shown.
			updateSmsAppPreference(preferences);
			multiSimChecked = preferences.getBoolean("is_multi_sim_checked", false);
			multiSimEnabled = preferences.getBoolean("is_multi_sim", false);
		}
	}
	
	/**
	 * The tracker is created once and cached in the static field, so later fragment instances
	 * reuse it. The method is synchronized so two callers cannot both create one.
	 */
	synchronized private Tracker getTracker()
	{
		if (analyticsTracker == null)
		{
			analyticsTracker = GoogleAnalytics.getInstance(getActivity()).newTracker("UA-XXXXXXXX-X");
		}
		
		return analyticsTracker;
	}
	
	// method for changing application language
	private static void applyLanguage(String language)
	{
		// Only "English", "Български" and "Bulgarian" are recognised. Any other name, such as
		// another device language, leaves currentLanguage and the list preference unchanged.
		if (language.equals("English"))
		{
			// set language to ENGLISH
			currentLanguage = "English";
			languageListPreference.setValue("en");
			languageListPreference.setSummary(currentLanguage);
		}
		else if (language.equals("Български") || language.equals("Bulgarian"))
		{
			// set language to BULGARIAN
			currentLanguage = "Български";
			languageListPreference.setValue("bg");
			languageListPreference.setSummary(currentLanguage);
		}
	}
	
	private void applyLocale(String language)
	{
		LocaleHelper.setLocale(getActivity(), language);
	}
	
	/**
	 * The language display name is kept in the bundle under "currentLanguage".
	 */
	public final void onSaveInstanceState(Bundle outState)
	{
		outState.putString("currentLanguage", currentLanguage);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume()
	{
		if (carNumberPreference != null && carNumber != null)
		{
			carNumberPreference.setSummary(carNumber);
		}
		
		// This re-syncs the language list with currentLanguage, which setCurrentLanguage may have
		// changed while the fragment was paused.
		applyLanguage(currentLanguage);
		
		// Language names outside the two handled ones keep the current title and locale.
		if (currentLanguage.equals("English"))
		{
			getActivity().setTitle("Settings");
			applyLocale("en");
		}
		else if (currentLanguage.equals("Български") || currentLanguage.equals("Bulgarian"))
		{
			getActivity().setTitle("Настройки");
			applyLocale("bg");
		}

		// send screen name for app analytics
		analyticsTracker.set("&cd", "AppSettingsActivity");
		analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		super.onResume();
	}
	
    /**
	 * @see {@link SharedPreferences.OnSharedPreferenceChangeListener}
	 * 
	 * 		Listener for changing in preferences property values in
	 *      SharedPreferences storage area. Method is automatically executed
	 *      after change settings checkboxes, entries, and EditText fields.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// A change can arrive while the fragment is detached, when getActivity() would be null, so
		// nothing runs until the fragment is added.
		if (isAdded())
		{
			// get car number entered in settings
			carNumber = sharedPreferences.getString("edittext_car_num_preference", "");
			// The summary is refreshed on every key change, not only when the car number key
			// changes.
			carNumberPreference.setSummary(carNumber);
			
			// get instance of Settings Activity
			AppSettingsActivity settingsActivity = (AppSettingsActivity) getActivity();
			
			// if car number is not empty set that car number in SMSActivity
			if (carNumber != null && settingsActivity != null)
			{
				LayoutInflater inflater = (LayoutInflater) settingsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View viewSmsActivity = null;
				EditText carNumEditText = null;
				
				if (inflater != null)
				{
					viewSmsActivity = inflater.inflate(R.layout.activity_sms, null);
				}
				if (viewSmsActivity != null)
				{
					carNumEditText = viewSmsActivity.findViewById(R.id.editText_car_number);
				}
				
				if (carNumEditText != null)
				{
					carNumEditText.setText(carNumber);
				}
			}
			
			carNumberValidationEnabled = sharedPreferences.getBoolean("checkbox_car_num_validation_preference", false);
			
			this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			
			if (this.sharedPreferences != null)
			{
				SharedPreferences.Editor editor = this.sharedPreferences.edit();
				if (editor != null)
				{
					editor.putBoolean("checkbox_car_num_validation_preference", carNumberValidationEnabled);
					editor.apply();
				}
			}
			
			this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			
			if (this.sharedPreferences != null)
			{
				SharedPreferences.Editor editor = this.sharedPreferences.edit();
				if (editor != null)
				{
					editor.putString("edittext_car_num_preference", carNumber);
					editor.apply();
				}
			}
			
			// The default of true matches onCreate, so an unset key means colorization is on.
			telephoneColorizationEnabled = sharedPreferences.getBoolean("checkbox_telephone_number_colorization_preference", true);
			
			this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			if (this.sharedPreferences != null)
			{
				SharedPreferences.Editor editor = this.sharedPreferences.edit();
				if (editor != null)
				{
					editor.putBoolean("checkbox_telephone_number_colorization_preference", telephoneColorizationEnabled);
					editor.apply();
				}
			}
			
			multiSimEnabled = sharedPreferences.getBoolean("is_multi_sim", false);
            
			// change localisation language
			String newLanguage = (String) languageListPreference.getEntry();
			// newLanguage is the entry text shown in the list and is compared with
			// currentLanguage. newLanguageKey is the value, such as "en" or "bg", that is passed
			// on to the locale.
			String newLanguageKey = languageListPreference.getValue();
			
			// if newLanguage is different than contained in currentLanguage and is not null				
			if (!currentLanguage.equals(newLanguage) && newLanguage != null)
			{
				// ask for translated city name
				try
				{
					// if language key is not Bulgarian
					if (!newLanguageKey.equals("bg"))
					{
			  			// languageChanged is set in both branches. The selected city is read here,
			  			// before loadCities below replaces the spinner adapter, so the selection
			  			// is still the name in the previous language.
			  			languageChanged = true;
					// get city name on Bulgarian currently selected in spinner and translate it in English
					// assign city name translation with Bulgarian key to new city name variable if it will not be changed by user
					Object cityObject = SMSActivity.citySpinner.getSelectedItem();
					if (cityObject != null)
					{
					String cityName = cityObject.toString();
					translatedCity = CityCodesLoader.cityNameTranslations.get(cityName);
					}
					}
					else
					{
						languageChanged = true;
						
						// get city name on English currently selected in spinner and translate it in Bulgarian
						// assign city name translation with English key to new city name variable if it will not be changed by user
						Object cityObject = SMSActivity.citySpinner.getSelectedItem();
						if (cityObject != null)
						{
						String cityName = cityObject.toString();
						translatedCity = CityCodesLoader.cityNameTranslations.getKey(cityName);
						}
					}
				}
				catch (Exception e)
				{
					// Any failure while reading the spinner is only logged, and the language
					// switch below still goes ahead.
					AnalyticsLogger.logException(e);
				}
				
				// applyLanguage must run before loadCities, because it updates currentLanguage,
				// and the loader reads that value to pick the JSON file and the sort locale for
				// the city list.
				applyLanguage(newLanguage);
				
				CityCodesLoader.loadCities();
				
				applyLocale(newLanguageKey);
				
				this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				if (this.sharedPreferences != null)
				{
					SharedPreferences.Editor editor = this.sharedPreferences.edit();
					if (editor != null)
					{
						// This stores the display name, such as "English" or "Български", not the
						// locale key.
						editor.putString("currentLanguage", currentLanguage);
						editor.apply();
					}
				}
				
				// reset language
				AppSettingsActivity resetActivity = (AppSettingsActivity) getActivity();
				Intent intent = resetActivity.getIntent();
				resetActivity.overridePendingTransition(0, 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// The activity is finished and restarted with its own intent so every screen is
				// rebuilt in the new locale. The zero transitions and FLAG_ACTIVITY_NO_ANIMATION
				// keep the restart from looking like a new screen.
				resetActivity.finish();
				resetActivity.overridePendingTransition(0, 0);
				resetActivity.startActivity(intent);
			}
			
			// This runs after every preference change, so the SMS app list always follows the
			// stored checkbox state.
			updateSmsAppPreference(sharedPreferences);
		}
	}
	
	private static void updateSmsAppPreference(SharedPreferences sharedPreferences)
	{
		boolean sendSmsByApp = sharedPreferences.getBoolean("checkbox_send_sms_by_sms_app_preference", false);
		if (smsAppListPreference != null)
		{
			if (sendSmsByApp)
			{
				smsAppListPreference.setSelectable(false);
			}
			else
			{
				smsAppListPreference.setSelectable(true);
			}
		}
	}
	
	public static String getCurrentLanguage()
	{
		return currentLanguage;
	}
	
	public static void setCurrentLanguage(String currentLanguage)
	{
		SettingsFragment.currentLanguage = currentLanguage;
	}
}
