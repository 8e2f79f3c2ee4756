/*
 * Sends one interaction event to Google Analytics through the given tracker, to Firebase Analytics
 * and to Answers, all built from the same category, action and label. Any Exception thrown along
 * the way goes to logException, which reports it to Crashlytics only when Fabric is initialized
 * and otherwise drops it.
 */
package com.bellavex.smsparking;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public final class AnalyticsLogger
{
	/**
	 * @param tracker
	 *            Google Analytics tracker used for sending the event
	 */
	public static void logContentViewEvent(Tracker tracker, FirebaseAnalytics firebaseAnalytics, String category, String action, String label)
	{
		try
		{
			HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder();
			
			// These are the Google Analytics event parameter keys for category, action and label.
			hitBuilder.set("&ec", category);
			hitBuilder.set("&ea", action);
			hitBuilder.set("&el", label);
			
			tracker.send(hitBuilder.build());
			
			// Firebase uses the label as the event name and carries category and action as
			// parameters.
			Bundle bundle= new Bundle();
			bundle.putString("category", category);
			bundle.putString("action", action);
			
			// log Firebase analytics event from interaction with content
			firebaseAnalytics.logEvent(label, bundle);
			
			// log content view event in Answers
			Answers.getInstance().logContentView(new ContentViewEvent()
					.putContentName(action)
					.putContentType(category)
					.putContentId(label));
		}
		catch (Exception e)
		{
			AnalyticsLogger.logException(e);
		}
	}
	
	public static void logException(Exception e)
	{
		if (Fabric.isInitialized())
		{
			Crashlytics.logException(e);
		}
	}
}
