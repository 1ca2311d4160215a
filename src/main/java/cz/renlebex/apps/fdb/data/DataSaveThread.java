/*
 * Runs on a worker thread that DataCache starts to write one cache file. It turns either a list or
 * a table of programmes into JSON with Gson. It then hands that text to DataCache.saveData,
 * together with the target directory, the file name and the day.
 */
package cz.renlebex.apps.fdb.data;

import android.util.Log;

import com.google.gson.Gson;

import cz.renlebex.apps.fdb.api.Program;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;

public class DataSaveThread implements Runnable
{
	private String mDir;
	private String mDatum;
	private String mFilename;
	private ArrayList<?> mItems;
	private Hashtable<Integer, ArrayList<Program>> mHashItems;
	
	public DataSaveThread(String dir, String filename, ArrayList<?> items, String datum)
	{
		mDir = new String(dir);
		mFilename = new String(filename);
		mItems = (ArrayList<?>) items.clone(); // Vlastní kopie dat pro ukládání ve vlákně
		mDatum = new String(datum); 
	}
	
	@SuppressWarnings("unchecked")
	public DataSaveThread(String dir, String filename,  Hashtable<Integer, ArrayList<Program>> items, String datum) 
	{
		mDir = new String(dir);
		mFilename = new String(filename);
		mHashItems = (Hashtable<Integer, ArrayList<Program>>) items.clone(); // Vlastní kopie dat pro ukládání ve vlákně
		mDatum = new String(datum); 	
	}

	@Override
	public void run() 
	{
		try
		{
			// Each constructor sets only one of the two collections, so the other stays null and
			// this chain writes whichever one was passed in.
			if (mItems != null)
				DataCache.saveData(mDir, mFilename, new Gson().toJson(mItems), mDatum);
			else if (mHashItems != null)
				DataCache.saveData(mDir, mFilename, new Gson().toJson(mHashItems), mDatum);
		} catch (ConcurrentModificationException e)
		{
			Log.i("DataSaveThread", "Chyba ukládání.");
		}
	}
}
