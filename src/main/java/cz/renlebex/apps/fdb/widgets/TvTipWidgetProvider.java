/*
 * Builds and refreshes a home-screen widget with two tabs, a TV program list and a tip list, one
 * widget id at a time. Each widget's settings come from Preferences and decide how the tab buttons
 * look. Tapping a tab button sends a broadcast back to this provider, and onReceive rebuilds only
 * that widget with the chosen tab. The list rows come from a RemoteViewsService picked by the tab,
 * and a row click opens the matching detail activity.
 */
package cz.renlebex.apps.fdb.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import cz.renlebex.apps.fdb.FilmDetail;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.TvProgram;
import cz.renlebex.apps.fdb.TvTimeline;

public class TvTipWidgetProvider extends AppWidgetProvider {
	public static final String ITEM_CLICK = "cz.renlebex.apps.fdb.widgets.ITEM_CLICK";

	/**
	 * These strings serve both as broadcast actions for the tab buttons and as the tabType that
	 * doUpdate uses to choose a layout.
	 */
	public static String ACTION_WIDGET_TV = "action_tv";
	public static String ACTION_WIDGET_TIP = "action_tip";
	public static String ACTION_WIDGET_SETTINGS = "action_settings";
	public static String TAB_TYPE = "tab_type";
	/**
	 * Collection view id, used for the remote adapter, the empty view, the click template and
	 * data-changed notifications.
	 */
	public static int LIST = R.id.list;	
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
        int[] appWidgetIds) {
		
		// A system update puts every given widget on the TV tab, then notifies the list so its
		// factory reloads the rows.
		doUpdate(context, appWidgetManager, appWidgetIds, ACTION_WIDGET_TV);
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, LIST);
	}	



	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra yields INVALID_APPWIDGET_ID, so such broadcasts are ignored below.
		final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// Tab broadcasts built in doUpdate carry the widget id as an extra, so only that one
		// widget is rebuilt and its list reloaded.
		if (intent.getAction().equals(ITEM_CLICK)) {
			forwardClickIntent(context, intent);
		} else if (intent.getAction().equals(ACTION_WIDGET_TIP)) {
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds =  new int[]{appWidgetId};
				doUpdate(context, appWidgetManager, appWidgetIds, ACTION_WIDGET_TIP);
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, LIST);
			}

		} else if (intent.getAction().equals(ACTION_WIDGET_TV)) {
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = new int[]{appWidgetId};
				doUpdate(context, appWidgetManager, appWidgetIds, ACTION_WIDGET_TV);
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, LIST);
			}
		}
		// Lets AppWidgetProvider dispatch the standard widget broadcasts, such as the system
		// update that reaches onUpdate.
		super.onReceive(context, intent);
	}


	private void forwardClickIntent(Context context, Intent clickIntent) {
		int appWidgetId = clickIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
		String tabType = clickIntent.getStringExtra(TAB_TYPE);
	}


	/**
	 * Rebuilds the RemoteViews for each id. tabType selects the highlighted tab, the list service
	 * and the activity opened by row clicks, and any value other than the two actions renders as
	 * the TV tab.
	 */
	private void doUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds, String tabType) {
		TvTipWidgetSettings widgetSettings = new TvTipWidgetSettings();
		for (int appWidgetId : appWidgetIds) {
			// Settings are read per widget, so widgets on one screen can show different button
			// styles.
			widgetSettings = Preferences.getTvTipWidgetSettings(context, appWidgetId);

			// Get the layout for the App Widget and attach an on-click listener
			// to the button
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.w_tv_tip);

			Intent tvIntent = new Intent(context, TvTipWidgetProvider.class);
			tvIntent.setAction(ACTION_WIDGET_TV);
			tvIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The widget id as request code keeps each widget's pending intents apart. The TV and
			// tip broadcasts share that code but differ in action, so neither overwrites the
			// other.
			PendingIntent tvPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, 
					tvIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.tv_button, tvPendingIntent);

			Intent tipIntent = new Intent(context, TvTipWidgetProvider.class);
			tipIntent.setAction(ACTION_WIDGET_TIP);
			tipIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			PendingIntent tipPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, 
					tipIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.tip_button, tipPendingIntent);

			Intent serviceIntent, intent;
			// Tip tab: the tip button is highlighted, the separators take the tip color, rows come
			// from TipWidgetService and open FilmDetail.
			if (tabType.equals(ACTION_WIDGET_TIP)) {
				views.setInt(R.id.tip_button, "setBackgroundResource", R.drawable.w_tip_selector);
				views.setInt(R.id.tv_button, "setBackgroundResource", R.drawable.w_inactive_selector);
				//nastav barvu oddelovacu dle zobrazeni
				views.setInt(R.id.separator, "setBackgroundResource", R.color.widget_tip_tab);
				views.setInt(R.id.separator2, "setBackgroundResource", R.color.widget_tip_tab);	
				// Clears the placeholder text, so the TV no-data message does not show on the tip
				// tab.
				views.setTextViewText(R.id.empty_view, "");
				
				serviceIntent = new Intent(context, TipWidgetService.class);
				intent = new Intent(context, FilmDetail.class);
			} else if (tabType.equals(ACTION_WIDGET_TV)) {
				views.setInt(R.id.tip_button, "setBackgroundResource", R.drawable.w_inactive_selector);
				views.setInt(R.id.tv_button, "setBackgroundResource", R.drawable.w_tv_selector);
				//nastav barvu oddelovacu dle zobrazeni
				views.setInt(R.id.separator, "setBackgroundResource", R.color.widget_tv_tab);
				views.setInt(R.id.separator2, "setBackgroundResource", R.color.widget_tv_tab);
				//u TV zobrazeni oznam prazdne misto
				views.setEmptyView(LIST, R.id.empty_view);
				views.setTextViewText(R.id.empty_view, context.getText(R.string.widget_no_tv_data));
				Intent tvSettingsIntent = new Intent(context, TvTimeline.class);
				tvSettingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				PendingIntent tvSettingsPendingIntent = PendingIntent.getActivity(context, appWidgetId, tvSettingsIntent, 0);
				views.setOnClickPendingIntent(R.id.empty_view, tvSettingsPendingIntent); 				
				
				serviceIntent = new Intent(context, ProgramWidgetService.class);
				intent = new Intent(context, TvProgram.class);
			} else {
				views.setInt(R.id.tip_button, "setBackgroundResource", R.drawable.w_inactive_selector);
				views.setInt(R.id.tv_button, "setBackgroundResource", R.drawable.w_tv_selector);
				//nastav barvu oddelovacu dle zobrazeni
				views.setInt(R.id.separator, "setBackgroundResource", R.color.widget_tv_tab);
				views.setInt(R.id.separator2, "setBackgroundResource", R.color.widget_tv_tab);		
				//u TV zobrazeni oznam prazdne misto
				views.setEmptyView(LIST, R.id.empty_view);
				views.setTextViewText(R.id.empty_view, context.getText(R.string.widget_no_tv_data));
				Intent tvSettingsIntent = new Intent(context, TvTimeline.class);
				tvSettingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				PendingIntent tvSettingsPendingIntent = PendingIntent.getActivity(context, appWidgetId, tvSettingsIntent, 0);
				views.setOnClickPendingIntent(R.id.empty_view, tvSettingsPendingIntent); 
				
				serviceIntent = new Intent(context, ProgramWidgetService.class);
				intent = new Intent(context, TvProgram.class);
			} 

			// BUTTON_ICON shows only icons and BUTTON_TEXT only labels. Any other value, including
			// the default BUTTON_ICON_TEXT, shows both.
			if (widgetSettings.buttonType == TvTipWidgetSettings.BUTTON_ICON) {
				views.setViewVisibility(R.id.tv_text, View.GONE);
				views.setViewVisibility(R.id.tip_text, View.GONE);
				views.setViewVisibility(R.id.tv_icon, View.VISIBLE);
				views.setViewVisibility(R.id.tip_icon, View.VISIBLE);
			} else if (widgetSettings.buttonType == TvTipWidgetSettings.BUTTON_TEXT) {
				views.setViewVisibility(R.id.tv_text, View.VISIBLE);
				views.setViewVisibility(R.id.tip_text, View.VISIBLE);
				views.setViewVisibility(R.id.tv_icon, View.GONE);
				views.setViewVisibility(R.id.tip_icon, View.GONE);
			} else {
				views.setViewVisibility(R.id.tv_text, View.VISIBLE);
				views.setViewVisibility(R.id.tip_text, View.VISIBLE);
				views.setViewVisibility(R.id.tv_icon, View.VISIBLE);
				views.setViewVisibility(R.id.tip_icon, View.VISIBLE);
			}
			
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Extras do not count when intents are compared, so the widget id is written into the
			// data URI. Without it, every widget would share one service factory and show the same
			// list.
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
			views.setRemoteAdapter(appWidgetId, LIST, serviceIntent);

			// Rows supply fill-in intents that are merged into this template when clicked, so one
			// pending intent serves the whole list.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(LIST, pendingIntent);
			
			//	Button nastaveni widgetu
			Intent settingsIntent = new Intent(context, TvTipWidgetConfiguration.class);
			settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// CLEAR_TOP brings an already open configuration screen to the top instead of stacking
			// another copy.
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.settings, settingsPendingIntent);					

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
