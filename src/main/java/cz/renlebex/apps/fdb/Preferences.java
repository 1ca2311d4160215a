/*
 * Shows the app's settings screen from the preferences XML resource, and offers static getters and
 * setters that the rest of the program uses to read or write single settings without opening that
 * screen. The activity wires three preferences. Two are cache-clearing entries that ask for
 * confirmation before deleting search-provider rows and cached files. The third is the offline
 * switch, whose new value is passed to SyncReceiver. Almost all values live in the default
 * SharedPreferences, while both password entries sit in a separate private preferences file; every
 * setter writes with commit().
 */
package cz.renlebex.apps.fdb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.Log;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import cz.renlebex.apps.fdb.data.CleanCache;
import cz.renlebex.apps.fdb.data.SearchProvider;
import cz.renlebex.apps.fdb.data.SyncReceiver;
import cz.renlebex.apps.fdb.widgets.TvTipWidgetSettings;

/**
 * Activity for the settings screen; its static methods need only a Context, so callers use them
 * without an instance of this activity.
 */
public class Preferences extends SherlockPreferenceActivity {

	/**
	 * Each setting pairs a key string with a _DEF constant that the matching getter returns when
	 * the key has never been written.
	 */
	private static final String URL_IMAGE = "url_picture";
	private static final String URL_IMAGE_DEF = "http://img.moviedb.example/obrazky_mn/";
	private static final String URL_IMAGE_ICON = "url_picture_icon";
	private static final String URL_IMAGE_ICON_DEF = "http://img.moviedb.example/obrazky_mi/";
	private static final String URL_GALLERY_LIST = "url_picture";
	private static final String URL_GALLERY_LIST_DEF = "http://img.moviedb.example/galerie_ms/";
	private static final String URL_GALLERY = "url_picture";
	private static final String URL_GALLERY_DEF = "http://img.moviedb.example/galerie_mn/";
	private static final String URL_IMAGE_LIST = "url_picture_list";
	private static final String URL_IMAGE_LIST_DEF = "http://img.moviedb.example/obrazky_ms/";
	private static final String URL_TV_LOGO = "url_tv_logo";
	private static final String URL_TV_LOGO_DEF = "http://img.moviedb.example/tv56/";
	private static final String URL_TV_LOGO2X_DEF = "http://img.moviedb.example/tv112/";
	private static final String URL_API = "url_api";
	private static final String URL_API_DEF = "http://www.moviedb.example/mobileapi/api_v7.0.php";
	private static final String SHOW_MAP = "pref_show_map";
	private static final boolean SHOW_MAP_DEF = true;
	private static final String SORT_CINEMA = "pref_sort_cinema_by_distance";
	private static final boolean SORT_CINEMA_DEF = false;
	private static final String LAST_LAT = "last_lat";
	/**
	 * Fallback coordinates for getLastPosition when nothing has been saved; kept as float to match
	 * how setLastPosition stores values.
	 */
	private static final float LAST_LAT_DEF = (float) 49.74375;
	private static final String LAST_LON = "last_lot";
	private static final float LAST_LON_DEF = (float) 15.338639;
	private static final String ENABLE_ANALYTICS = "pref_enable_analytics";
	private static final boolean ENABLE_ANALYTICS_DEF = true;
	private static final String OFFLINE_ONLYWIFI = "pref_offline_onlywifi";
	private static final boolean OFFLINE_ONLYWIFI_DEF = false;
	private static final String OFFLINE_TURNON = "pref_offline_turnon";
	private static final boolean OFFLINE_TURNON_DEF = true;
	private static final String RUN_MORE = "pref_run_more";
	private static final boolean RUN_MORE_DEF = true;
	private static final String NOTIFY_ONETIME = "pref_notify_onetime";
	private static final boolean NOTIFY_ONETIME_DEF = false;
	private static final String NOTIFY_ONETIME_DEL = "pref_notify_onetime_del";
	/**
	 * Kept as an int but read through getString in getNotifyOnetimeDel, where String.valueOf turns
	 * it into the text "300" to serve as the default.
	 */
	private static final int NOTIFY_ONETIME_DEL_DEF = 300;

	private static final String ANIM_IMAGE = "pref_img_anim";
	private static final boolean ANIM_IMAGE_DEF = true;
	private static final String EPISODE_IMAGE = "pref_img_episodes";
	private static final boolean EPISODE_IMAGE_DEF = true;
	private static final String ICON_IMAGE = "pref_img_icon";
	private static final boolean ICON_IMAGE_DEF = true;
	private static final String SEARCH_IMAGE = "pref_img_search";
	private static final boolean SEARCH_IMAGE_DEF = true;
	private static final String TV_IMAGE = "pref_img_tv";
	private static final boolean TV_IMAGE_DEF = true;

	private static final String NOTIFY_SOUND = "pref_notify_sound";
	/**
	 * A string because notifySound returns the stored text as it is, without parsing it.
	 */
	private static final String NOTIFY_SOUND_DEF = "0";
	private static final String NOTIFY_VIBRATE = "pref_notify_vibrate";
	private static final boolean NOTIFY_VIBRATE_DEF = true;

	private static final String FILTER_TV_TIPS = "pref_filter_tv_tips";
	private static final boolean FILTER_TV_TIPS_DEF = true;
	private static final String FILTER_TV_TIMES = "pref_filter_tv_times";
	private static final boolean FILTER_TV_TIMES_DEF = true;
	private static final String HIDE_TV_TIPS = "pref_hide_tv_tips";
	private static final boolean HIDE_TV_TIPS_DEF = true;
	private static final String HIDE_USERBAR = "pref_fdb_hide_userbar";
	private static final boolean HIDE_USERBAR_DEF = false;

	private static final String SEARCH_LIMIT = "pref_search_limit";
	/**
	 * Stored as text and parsed in searchLimit, whose parse fallback repeats the literal 30, so
	 * change both together.
	 */
	private static final String SEARCH_LIMIT_DEF = "30";

	/**
	 * Both password entries are read and written in the private file named by USER_PREFERENCES,
	 * never in the default preferences.
	 */
	private static final String MD5PASSWORD = "md5password";
	private static final String MD5PASSWORD_DEF = "";
	private static final String PASSWORD = "password";
	private static final String PASSWORD_DEF = "";
	private static final String EMAIL = "email";
	private static final String EMAIL_DEF = "";
	private static final String USER = "user";
	private static final String USER_DEF = "demouser";

	private static final String USER_SORT_SEEN = "user_filter_seen";
	private static final int USER_SORT_SEEN_DEF = 0;
	private static final String USER_SORT_FILM = "user_filter_film";
	private static final int USER_SORT_FILM_DEF = 0;
	private static final String USER_SORT_DVD = "user_filter_dvd";
	private static final int USER_SORT_DVD_DEF = 0;
	/**
	 * Name of a separate private SharedPreferences file, not a key inside the default one.
	 */
	private static final String USER_PREFERENCES = "user_preferences";

	private static final String LAST_KRAJ = "last_kraj";
	private static final int LAST_KRAJ_DEF = 0;

	private static final String LAST_CHANGE = "last_change";
	private static final int LAST_CHANGE_DEF = 0;
	private static final String RUN_TYPE = "run_type";
	/**
	 * Public so callers pass these to setRunType and compare them with getRunType's result;
	 * RUN_TYPE_RUN also serves as the default when nothing is stored.
	 */
	public static final int RUN_TYPE_RUN = 0;
	public static final int RUN_TYPE_TIMELINE = 1;
	private static final String TIMELINE_RATING = "pref_timeline_rating";
	private static final boolean TIMELINE_RATING_DEF = true;
	private static final String TIMELINE_SCALE = "timeline_scale";
	private static final int TIMELINE_SCALE_DEF = 4;
	private static final String TIMELINE_COLOR_HELP = "timeline_color_help";
	private static final boolean TIMELINE_COLOR_HELP_DEF = false;
	private static final String TIMELINE_NOCOLOR = "pref_timeline_nocolor";
	private static final boolean TIMELINE_NOCOLOR_DEF = false;
	private static final String TIMELINE_DEFAULTCOLOR = "pref_timeline_defaultcolor";
	private static final int TIMELINE_DEFAULTCOLOR_DEF = 5;

	/**
	 * Prefix only: the widget id is appended to make one key per widget, and the null default
	 * marks a widget that has no saved settings.
	 */
	private static final String TV_TIP_WIDGET_SETTINGS = "tv_tip_widget_settings_";
	private static final String TV_TIP_WIDGET_SETTINGS_DEF = null;

	/**
	 * Looked up with findPreference in onCreate; if the XML lacks either key, findPreference
	 * returns null and attaching the listener throws.
	 */
	private static final String DELETE_CACHE = "pref_delete_cache";
	private static final String DELETE_LONG_CACHE = "pref_delete_long_cache";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference calls, which only find preferences already added from
		// this resource.
		addPreferencesFromResource(R.xml.preferences);

		// A positive answer deletes search-provider rows on a new background thread, and
		// CleanCache.cleanOther runs on that same thread after the delete returns.
		findPreference(DELETE_CACHE).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Preferences.this);
						builder.setMessage(
								getString(R.string.dialog_pref_delete_cache))
								.setCancelable(true)
								.setPositiveButton(
										getString(R.string.dialog_yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// A plain Thread keeps the provider delete and the
												// file cleanup out of the dialog's click callback;
												// nothing joins it or reports back when it ends.
												new Thread() {

													@Override
													public void run() {
														// ContentResolver.delete returns the number of
														// removed rows, which is written to the log.
														Log.i(getContentResolver()
																.delete(SearchProvider.CONTENT_URI,
																		"", null)
																+ " deleted");
														// Delete old cache
														CleanCache.cleanOther();
													}
												}.start();

												// Shown as soon as the thread has started, so it
												// does not wait for the deletion to finish.
												Toast.makeText(
														Preferences.this,
														R.string.cache_deleted,
														Toast.LENGTH_SHORT)
														.show();
											}
										})
								.setNegativeButton(
										getString(R.string.dialog_no),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Cancelling only closes the dialog; nothing is
												// deleted.
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
						// Returning true marks the click as handled by this listener.
						return true;
					}
				});
		// Uses the same confirmation text as the entry above, but the positive answer calls
		// CleanCache.cleanSDCache with this activity instead of cleanOther.
		findPreference(DELETE_LONG_CACHE)
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Preferences.this);
						builder.setMessage(
								getString(R.string.dialog_pref_delete_cache))
								.setCancelable(true)
								.setPositiveButton(
										getString(R.string.dialog_yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Unlike the first handler, the provider delete and
												// cleanSDCache run directly inside the click
												// callback, and no toast follows.
												Log.i(getContentResolver()
														.delete(SearchProvider.CONTENT_URI,
																"", null)
														+ " deleted");
												// Delete old cache
												CleanCache
														.cleanSDCache(Preferences.this);
											}
										})
								.setNegativeButton(
										getString(R.string.dialog_no),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
						return true;
					}
				});
		// Keeps SyncReceiver in step with the offline switch whenever the user changes it on this
		// screen.
		findPreference(OFFLINE_TURNON).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Boolean.valueOf yields true only for the text "true" in any letter case,
						// so any other value passes false.
						SyncReceiver.setEnabled(getApplicationContext(),
								Boolean.valueOf(newValue.toString()));
						// Returning true lets the preference save newValue after SyncReceiver has
						// been updated.
						return true;
					}
				});
	}

	/**
	 * Like the boolean getters after it, this opens the default SharedPreferences for the context
	 * and returns the stored flag, or its _DEF constant when the key is absent.
	 */
	public static boolean searchImg(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(SEARCH_IMAGE, SEARCH_IMAGE_DEF);
	}

	public static boolean programImg(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(TV_IMAGE, TV_IMAGE_DEF);
	}

	public static boolean detailEpisode(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(EPISODE_IMAGE, EPISODE_IMAGE_DEF);
	}

	public static boolean detailIcon(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(ICON_IMAGE, ICON_IMAGE_DEF);
	}

	public static boolean imageAnim(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(ANIM_IMAGE, ANIM_IMAGE_DEF);
	}

	/**
	 * Returns the stored text unparsed, or "0" when unset.
	 */
	public static String notifySound(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(NOTIFY_SOUND, NOTIFY_SOUND_DEF);
	}

	public static boolean notifyVibrate(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(NOTIFY_VIBRATE, NOTIFY_VIBRATE_DEF);
	}

	public static boolean filterTvTips(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(FILTER_TV_TIPS, FILTER_TV_TIPS_DEF);
	}

	public static boolean filterTvTimes(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(FILTER_TV_TIMES, FILTER_TV_TIMES_DEF);
	}

	public static boolean hideTvTips(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(HIDE_TV_TIPS, HIDE_TV_TIPS_DEF);
	}

	public static boolean hideUserBar(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(HIDE_USERBAR, HIDE_USERBAR_DEF);
	}

	/**
	 * Defaults to true, so a fresh install shows the map until the user turns it off.
	 */
	public static boolean showMap(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(SHOW_MAP, SHOW_MAP_DEF);
	}

	/**
	 * Defaults to false when no choice is stored.
	 */
	public static boolean sortCinema(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(SORT_CINEMA, SORT_CINEMA_DEF);
	}

	/**
	 * Reads the key whose change listener in onCreate forwards updates to SyncReceiver; it
	 * defaults to on.
	 */
	public static boolean offlineTurnOn(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(OFFLINE_TURNON, OFFLINE_TURNON_DEF);
	}

	public static boolean offlineOnlyWifi(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(OFFLINE_ONLYWIFI, OFFLINE_ONLYWIFI_DEF);
	}

	public static boolean isRunMore(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(RUN_MORE, RUN_MORE_DEF);
	}

	public static boolean timelineRating(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(TIMELINE_RATING, TIMELINE_RATING_DEF);
	}

	public static boolean timelineNoColor(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(TIMELINE_NOCOLOR, TIMELINE_NOCOLOR_DEF);
	}

	public static int timelineDefaultColor(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The value is written with putInt in setTimelineDefaultColor; if this key ever held
		// another type, getInt would throw ClassCastException.
		return prefs.getInt(TIMELINE_DEFAULTCOLOR, TIMELINE_DEFAULTCOLOR_DEF);
	}

	public static void setTimelineDefaultColor(Context context, int type) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		// commit() writes synchronously and its success flag is discarded here, as in the other
		// setters.
		edit.putInt(TIMELINE_DEFAULTCOLOR, type).commit();
	}

	/**
	 * Reads the limit as text and converts it: "50" gives 50, while "abc" makes parseInt throw, so
	 * 30 is returned.
	 */
	public static int searchLimit(Context context) {
		int limit;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			limit = Integer.parseInt(prefs.getString(SEARCH_LIMIT,
					SEARCH_LIMIT_DEF));
		} catch (NumberFormatException e) {
			limit = 30;
		}
		return limit;
	}

	public static String getUser(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns "demouser" when no user name has been stored.
		return sp.getString(USER, USER_DEF);
	}

	public static String getEmail(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString(EMAIL, EMAIL_DEF);
	}

	/**
	 * Stored in the default preferences, unlike the password entries below.
	 */
	public static void setEmail(Context context, String email) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(EMAIL, email);
		prefsEditor.commit();
	}

	/**
	 * Reads the private USER_PREFERENCES file, so a "password" key in the default preferences is
	 * never seen here.
	 */
	public static String getPassword(Context context) {
		SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCES,
				Context.MODE_PRIVATE);
		return sp.getString(PASSWORD, PASSWORD_DEF);
	}

	public static void setPassword(Context context, String password) {
		SharedPreferences appSharedPrefs = context.getSharedPreferences(
				USER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(PASSWORD, password);
		prefsEditor.commit();
	}

	public static String getMD5Password(Context context) {
		SharedPreferences sp = context.getSharedPreferences(USER_PREFERENCES,
				Context.MODE_PRIVATE);
		return sp.getString(MD5PASSWORD, MD5PASSWORD_DEF);
	}

	/**
	 * Stores the given string as it is; no hashing happens in this class.
	 */
	public static void setMD5Password(Context context, String password) {
		SharedPreferences appSharedPrefs = context.getSharedPreferences(
				USER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(MD5PASSWORD, password);
		prefsEditor.commit();
	}

	public static int getLastKraj(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to 0 when no value has been saved.
		return sp.getInt(LAST_KRAJ, LAST_KRAJ_DEF);
	}

	public static void setLastKraj(Context context, int kraj) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putInt(LAST_KRAJ, kraj);
		prefsEditor.commit();
	}

	public static int getLastChange(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt(LAST_CHANGE, LAST_CHANGE_DEF);
	}

	/**
	 * Stores the given version number; getLastChange returns 0 until this has been called.
	 */
	public static void setLastChange(Context context, int version) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		appSharedPrefs.edit().putInt(LAST_CHANGE, version).commit();
	}

	public static int getRunType(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Falls back to RUN_TYPE_RUN (0) when no run type has been stored.
		return sp.getInt(RUN_TYPE, RUN_TYPE_RUN);
	}

	public static void setRunType(Context context, int type) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		appSharedPrefs.edit().putInt(RUN_TYPE, type).commit();
	}

	public static int getTimelineScale(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns 4 until setTimelineScale has stored another value.
		return sp.getInt(TIMELINE_SCALE, TIMELINE_SCALE_DEF);
	}

	public static void setTimelineScale(Context context, int scale) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		appSharedPrefs.edit().putInt(TIMELINE_SCALE, scale).commit();
	}

	/**
	 * Declared as Integer but built from getInt, so the result is autoboxed and never null; the
	 * film and DVD sort getters below work the same way.
	 */
	public static Integer getSeenSort(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt(USER_SORT_SEEN, USER_SORT_SEEN_DEF);
	}

	public static void setSeenSort(Context context, int sort) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		appSharedPrefs.edit().putInt(USER_SORT_SEEN, sort).commit();
	}

	public static Integer getFilmSort(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt(USER_SORT_FILM, USER_SORT_FILM_DEF);
	}

	public static void setFilmSort(Context context, int sort) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		appSharedPrefs.edit().putInt(USER_SORT_FILM, sort).commit();
	}

	public static Integer getDvdSort(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt(USER_SORT_DVD, USER_SORT_DVD_DEF);
	}

	public static void setDvdSort(Context context, int sort) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		appSharedPrefs.edit().putInt(USER_SORT_DVD, sort).commit();
	}

	public static boolean getTimelineColorHelp(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// False until setTimelineColorHelp stores true.
		return sp.getBoolean(TIMELINE_COLOR_HELP, TIMELINE_COLOR_HELP_DEF);
	}

	public static void setTimelineColorHelp(Context context, boolean help) {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		appSharedPrefs.edit().putBoolean(TIMELINE_COLOR_HELP, help).commit();
	}

	/**
	 * Builds the key from the prefix and the widget id, so widget 7 reads
	 * "tv_tip_widget_settings_7".
	 */
	public static TvTipWidgetSettings getTvTipWidgetSettings(Context context,
			int appWidgetId) {

		TvTipWidgetSettings settings;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String json = sp.getString(TV_TIP_WIDGET_SETTINGS + appWidgetId,
				TV_TIP_WIDGET_SETTINGS_DEF);
		// A widget with no saved JSON gets a fresh default settings object rather than null.
		if (json == null) {
			settings = new TvTipWidgetSettings();
		} else {
			Gson gson = new Gson();
			// Gson maps the stored JSON fields back onto TvTipWidgetSettings; malformed JSON makes
			// Gson throw instead of returning defaults.
			settings = gson.fromJson(json, TvTipWidgetSettings.class);
		}

		return settings;
	}

	public static void setTvTipWidgetSettings(Context context,
			int appWidgetId, TvTipWidgetSettings settings) {
		// Serializes the whole settings object under the per-widget key, replacing any earlier
		// value; pass the same appWidgetId that getTvTipWidgetSettings will use.
		Gson gson = new Gson();
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(TV_TIP_WIDGET_SETTINGS + appWidgetId,
				gson.toJson(settings)).commit();
	}

	public static boolean isEnabledAnalytics(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Analytics are on unless the user has turned them off.
		return sp.getBoolean(ENABLE_ANALYTICS, ENABLE_ANALYTICS_DEF);
	}

	public static boolean notifyOnetime(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Off by default.
		return sp.getBoolean(NOTIFY_ONETIME, NOTIFY_ONETIME_DEF);
	}

	/**
	 * Reads the delay as text and converts it: "120" gives 120, while non-numeric text falls back
	 * to 300.
	 */
	public static int getNotifyOnetimeDel(Context context) {
		int limit;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			limit = Integer.parseInt(prefs.getString(NOTIFY_ONETIME_DEL,
					String.valueOf(NOTIFY_ONETIME_DEL_DEF)));
		} catch (NumberFormatException e) {
			limit = NOTIFY_ONETIME_DEL_DEF;
		}
		return limit;
	}

	/**
	 * Reads both coordinates as floats widened to double for LatLng; each falls back to its own
	 * default independently of the other.
	 */
	public static LatLng getLastPosition(Context context) {
		return new LatLng(PreferenceManager.getDefaultSharedPreferences(context)
				.getFloat(LAST_LAT, LAST_LAT_DEF), PreferenceManager
				.getDefaultSharedPreferences(context).getFloat(LAST_LON,
						LAST_LON_DEF));
	}

	public static void setLastPosition(Context context, LatLng position) {
		// Saves only when position is non-null and neither coordinate is exactly 0.0; for example
		// (50.1, 0.0) is ignored, so the previous position stays.
		if (position != null
				&& (position.latitude != 0.0 && position.longitude != 0.0)) {
			SharedPreferences appSharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
			// The float casts keep only about seven significant digits of each coordinate, and
			// both values go into one editor, so they are committed together.
			prefsEditor
					.putFloat(LAST_LAT, (float) position.latitude)
					.putFloat(LAST_LON, (float) position.longitude).commit();
		}
	}

	public static String urlApi(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns the stored API address, or the built-in default when none is set.
		return sp.getString(URL_API, URL_API_DEF);
	}

	public static String urlImageList(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns the stored list-image base, or its default when unset.
		return sp.getString(URL_IMAGE_LIST, URL_IMAGE_LIST_DEF);
	}

	public static String urlImage(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns the stored image base, or its default when unset.
		return sp.getString(URL_IMAGE, URL_IMAGE_DEF);
	}

	public static String urlImageIcon(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns the stored icon base, or its default when unset.
		return sp.getString(URL_IMAGE_ICON, URL_IMAGE_ICON_DEF);
	}

	public static String urlTVLogo(Context context) {
		// Ignores both context and preferences: on API 14 (Ice Cream Sandwich) and later it
		// returns the 2x logo base, otherwise the standard one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return URL_TV_LOGO2X_DEF;
		} else {
			return URL_TV_LOGO_DEF;
		}
	}

	public static String urlGalleryList(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns the stored string, or the gallery-list default constant when it is unset.
		return sp.getString(URL_IMAGE, URL_GALLERY_LIST_DEF);
	}

	public static String urlGallery(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns the stored string, or the gallery default constant when it is unset.
		return sp.getString(URL_IMAGE, URL_GALLERY_DEF);
	}
}
