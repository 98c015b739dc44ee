/*
 * Creates one Tracker from the analytics XML configuration on the first call and sets the library
 * logger to verbose. Every later call returns that same static tracker, whatever activity is
 * passed.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

	private static Tracker tracker = null;
	
	public static Tracker getTracker (Activity activity) {
    	if (tracker == null) {
    		GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
    		
    		tracker = analytics.newTracker(R.xml.analytics);
    		analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
    	}
		return tracker;
	}
}
