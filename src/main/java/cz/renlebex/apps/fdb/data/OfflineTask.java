/*
 * Downloads and caches program listings for the favourite stations over the days given by
 * MultiProgramT.getDays(4), then fetches the tip list. For each day, DataCache decides which
 * station ids still need loading. A day is cached only when the download returned one entry per
 * favourite station. If every day succeeded, SyncReceiver is disabled.
 */
package cz.renlebex.apps.fdb.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cz.renlebex.apps.fdb.api.MultiProgramT;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.api.ProgramT;
import cz.renlebex.apps.fdb.api.StationT;

import java.util.ArrayList;
import java.util.Hashtable;

public class OfflineTask  extends AsyncTask<String, Void, Boolean>{

    private Context mContext;

    public OfflineTask(Context ctx){
        mContext = ctx;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean stav = true;
        MultiProgramT mMultiT = new MultiProgramT();
        ArrayList<Integer> ids = StationT.getFavouriteIds();

        ArrayList<String> days = MultiProgramT.getDays(4);

        for (String datum : days){
            ArrayList<Integer> idsToLoad;

            // For the first day with nothing cached, all favourite ids are loaded. Otherwise
            // DataCache.multipleProgram picks the ids to fetch.
            if (datum.equals(days.get(0)) && DataCache.notPresent(datum)){
                idsToLoad  = ids;
            }else{
                idsToLoad = DataCache.multipleProgram(ids, datum);
            }

            if (idsToLoad.size() > 0){
                Log.i("Cache", datum);

                Hashtable<Integer, ArrayList<Program>> data = mMultiT.saveOfflineProgram(idsToLoad, datum);
                // stav only stays true or turns false. A null or empty result on any day marks the
                // whole run as failed.
                stav = stav & (data != null && data.size() != 0) ;
                // vložení všech pouze v případě, že není chyba
                if (stav && data.size() == ids.size()){
                    DataCache.setMultiProgram(data, datum);
                }
            }
        }

        ProgramT.getTipList(2);
        return stav;
    }

    @Override
    protected void onPostExecute(Boolean stav) {
        if(stav){
            // With a failed run SyncReceiver stays enabled.
            SyncReceiver.setEnabled(mContext, false);
        }
    }
}
