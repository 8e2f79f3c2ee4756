package com.bellavex.smsparking;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CityCodesLoader
{
	// map for storing city telephone mapped to its name
	public static HashMap<String, ArrayList<String>> cityTelephones;

	// list of names of all cities
	public static List<String> cityNames;

	private static String cityCodesFile = "city_codes_new.json";
	private static String cityCodesFileBg = "city_codes_new_bg.json";

	public static JSONArray cityCodesJson;

	private static AnalyticsLogger errorLogger = new AnalyticsLogger();
	
	public static DualHashBidiMap<String, String> cityNameTranslations = new DualHashBidiMap<String, String>() {
		{
			put("София", "Sofia");
			put("Пловдив", "Plovdiv");
			put("Бургас", "Burgas");
			put("Велико Търново", "Veliko Tarnovo");
			put("Плевен", "Pleven");
			put("Банско", "Bansko");
			put("Благоевград", "Blagoevgrad");
			put("Видин", "Vidin");
			put("Силистра", "Silistra");
			put("Русе", "Ruse");
			put("Пазарджик", "Pazardzhik");
			put("Стара Загора", "Stara Zagora");
			put("Враца", "Vratsa");
			put("Ямбол", "Yambol");
			put("Слънчев бряг", "Sunny Beach");
			put("Албена", "Albena");
			put("Казанлък", "Kazanluk");
			put("Асеновград", "Asenovgrad");
			put("Петрич", "Petrich");
			put("Добрич", "Dobrich");
			put("Сливен", "Sliven");
			put("Карлово", "Karlovo");
			put("Варна", "Varna");
			put("Дупница", "Dupnica");
			put("Самоков", "Samokov");
		}
	};
	
	/**
	 * @return telephone for current city from HashMap
	 */
	public static String[] getCityPhones()
	{
		String[] cityPhones = { "", "" };

		// current city
		String selectedCity = SMSActivity.selectedCity;
		
		// store city telephones in an ArrayList
		ArrayList<String> currCityTelephones = cityTelephones.get(selectedCity);

		if (currCityTelephones != null)
		{
			// copy telephone(s) from ArrayList to String array
			cityPhones[0] = currCityTelephones.get(0);
			if (currCityTelephones.size() == 2)
			{
				cityPhones[1] = currCityTelephones.get(1);				
			}
		}
		
		return cityPhones;
	}
	
	@SuppressLint("UseSparseArrays")
	public static void loadCityPhones()
	{
		// The map is rebuilt from scratch, so a reload after a language change drops the names
		// from the old language. Entries sharing a city name are merged in file order, so two
		// "Sofia" rows give a list of two phones.
		cityTelephones = new HashMap<>();
		
		// Every entry must have "city" and "telephone" keys, because a missing one throws from
		// toString.
		if (cityCodesJson != null)
		{
			// iterate the json array containing all names of city
			// and phones of their SMS parking service, and parking zones 
			for (JSONObject city : (Iterable<JSONObject>) cityCodesJson)
			{   
				// get name of the city
				String cityName = city.get("city").toString();
				// get telephone of city SMS parking service
				String cityTelephone = city.get("telephone").toString();
				
				// put city name and telephone in HashMap
				ArrayList<String> currCityTelephones = cityTelephones.get(cityName);
				if (currCityTelephones == null)
				{
					currCityTelephones = new ArrayList<String>();
				}
				// put city telephone in an arraylist
				currCityTelephones.add(cityTelephone);
			
				cityTelephones.put(cityName, currCityTelephones);
			}
		}
	}
	
	public static void loadCities()
	{
		CityCodesLoadTask citiesTask = new CityCodesLoadTask();
		
		// This runs on the thread pool, so it may overlap other AsyncTasks. The results touch the
		// spinner only in onPostExecute, which runs on the UI thread.
		citiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}
	
	static final class CityCodesLoadTask extends AsyncTask<String, Void, JSONArray>
	{
		@Override
		protected final JSONArray doInBackground(String... params)
		{
			return loadCityCodes();
		}

		@Override
		protected final void onPostExecute(JSONArray cities)
		{
			// cities is null if the file could not be opened, read or parsed. That leaves
			// cityCodesJson null, an empty city map and an empty spinner list.
			try
			{
				// set cities object to global variable for accessing
				// city codes throughout all activities
				cityCodesJson = cities;
				
				loadCityPhones();
				
				// set values from Set to List because Set can't be sorted
				Set<String> set = cityTelephones.keySet();

				// make list by set with codes
				cityNames = new ArrayList<>(set);
				
				// sorting city names list with Collator
				// different collator objects for different locales exist
				// sort city list in alphabetical order
				String currentLanguageCode = "en";
				// The sort locale follows the current language, and any other name falls back to
				// English ordering.
				if (SettingsFragment.getCurrentLanguage().equals("English"))
				currentLanguageCode = "en";
				else if (SettingsFragment.getCurrentLanguage().equals("Български") || SettingsFragment.getCurrentLanguage().equals("Bulgarian"))
				currentLanguageCode = "bg";
					
				Collections.sort(cityNames, Collator.getInstance(new Locale(currentLanguageCode)));
			
				// create string containing message from string resource
				String message = SMSActivity.context.getApplicationContext().getString(R.string.choose_city);
				
				// create an adapter with cities
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(SMSActivity.context, android.R.layout.simple_spinner_item, cityNames);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				// instantiate string description for spinner
		        if (SMSActivity.citySelectionCount == 0)
		        {
		        	// The prompt is set only before the first city selection.
		        	SMSActivity.citySpinner.setPrompt(message);		        	
		        }
				
				// set the array to the cities spinner
				SMSActivity.citySpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, SMSActivity.context));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (errorLogger != null)
				{
					AnalyticsLogger.logException(e);
				}
			}
		}

		/**
		 * Returns null on any open, read or parse failure. Lines are joined without separators,
		 * which JSON allows between tokens.
		 */
		private static JSONArray loadCityCodes()
		{
			String codesFile = selectCityCodesFile();

			InputStream inputStream = null;
			
			StringBuilder builder = new StringBuilder();
			// using UTF-8 character encoding
			// to support Cyrillic letters in city names
			BufferedReader bufferedReader = null;
			
			try
			{
				inputStream = SMSActivity.context.getAssets().open(codesFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (errorLogger != null)
				{
					AnalyticsLogger.logException(e);
				}					
			}
			
			if (inputStream != null)
			{
				try
				{
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					if (errorLogger != null)
					{
						AnalyticsLogger.logException(e);
					}						
				}
			}

			// line read from the city codes file
			String inputString;

			try
			{
				if (bufferedReader != null)
				{
					while ((inputString = bufferedReader.readLine()) != null)
					{
						builder.append(inputString);
					}
				}

				if (bufferedReader != null)
				{
					bufferedReader.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (errorLogger != null)
				{
					AnalyticsLogger.logException(e);
				}					
			}
			
			JSONParser parser = new JSONParser();
			JSONArray list = null;

			try
			{
				list = (JSONArray) parser.parse(builder.toString());
			}
			catch (ParseException jsonParseException)
			{
				jsonParseException.printStackTrace();
				if (errorLogger != null)
				{
					AnalyticsLogger.logException(jsonParseException);
				}
			}

			return list;
		}
	}	
	
	private static String selectCityCodesFile()
	{
		// The English file is the default and is used when the language is null or not recognised.
		// Matching ignores case and also accepts "en_us" and "bg_bg".
		String codesFile = cityCodesFile;

		String currentLanguage = SettingsFragment.getCurrentLanguage();
		
		if (currentLanguage != null)
		{
			if ((currentLanguage.toLowerCase().equals("english")) || (currentLanguage.toLowerCase().equals("en_us")))
			{
				// set city codes file to English
				codesFile = cityCodesFile;
			}
			else if (currentLanguage.toLowerCase().equals("български") || currentLanguage.toLowerCase().equals("bulgarian") || currentLanguage.toLowerCase().equals("bg_bg"))
			{
				// set city codes file to Bulgarian
				codesFile = cityCodesFileBg;
			}
		}
		
		return codesFile;
	}
}
