package cz.renlebex.apps.fdb.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;

import cz.renlebex.apps.fdb.api.MultiProgramT;
import cz.renlebex.apps.fdb.api.ProgramT;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.data.DataCache;

import java.util.ArrayList;

/**
 * Stahuje TV tipy a programy na pozadi a po stazeni novych dat obnovi widget.
 */
public class WidgetTask extends AsyncTask<String, Void, Boolean>{

	private Context mContext;
	private ArrayList<Integer> mStations;
	private String mDatum;
	private int mAppWidgetId;
	private int mSDMissCount;
	
	public WidgetTask(Context context, ArrayList<Integer> stations, String datum, int appWidgetId, int sdMissCount) {
		super();
		mContext = context;
		mStations = stations;
		mDatum = datum;
		mAppWidgetId = appWidgetId;
		mSDMissCount = sdMissCount;
	}


	@Override
	protected Boolean doInBackground(String... params) {
		Boolean refreshView = false;
		
		//pokud neni stazen seznam tipu, tak si ho stahni, abys neco zobrazil
		if (!DataCache.hasTvTips(2)) {
			if (MultiProgramT.isOnline(mContext)) {
				ProgramT.getTipList(2);
				refreshView = true;
			}
		} 

		if (mStations != null) {
			MultiProgramT multiProgram = new MultiProgramT();
			multiProgram.getPrograms(mStations, mDatum, null);
			//pokud neni stazen seznam programu, tak si ho stahni, abys neco zobrazil
			ArrayList<Integer> sdMiss = DataCache.multipleProgram(StationT.getFavouriteIds(), mDatum);
			if (MultiProgramT.isOnline(mContext)) {
				//neni pocet migajici sd vic jak povoleny limit
				if (sdMiss.size() < mSDMissCount) {
					refreshView = true;
				}
			}			
		}
				
		return refreshView;		
	}


	@Override
	protected void onPostExecute(Boolean result) {
		if (result && mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);	
			// onUpdate always renders the TV tab, even if the tip tab was showing.
			new TvTipWidgetProvider().onUpdate(mContext, appWidgetManager, new int[]{mAppWidgetId});
		}
	}
	

}
