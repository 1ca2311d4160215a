/*
 * Sends analytics events through EasyTracker and holds the category and action strings that
 * callers pass in.
 */
package cz.renlebex.apps.fdb.utils;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;

public class AnalyticsHelper {
	public static String 
		CAT_TV = "TV",
		ACTION_STATION = "TV Stanice",
		
		CAT_FILM = "Filmy",
		ACTION_SEARCH = "Hledání",
		ACTION_OPENED_FILM = "Film (detail)",
		ACTION_OPENED_PERSON = "Osoba (detail)";
	
	public static final void postToStatistics(Context aContext, String aCategory, String aAction, String aLabel, Long aValue){
		// An event is sent only when MyApp.DEBUG is false and Preferences reports analytics
		// enabled for this context; otherwise it is dropped silently.
		if(!MyApp.DEBUG && Preferences.isEnabledAnalytics(aContext)){
			EasyTracker.getInstance(aContext).send(MapBuilder.createEvent(aCategory, aAction, aLabel, aValue).build());
		}
	}

}
