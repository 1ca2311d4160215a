/*
 * Writes a snapshot of a station-to-programmes map to a file on whatever thread runs it. The
 * constructor copies the map so the caller may keep changing it; run creates the directory,
 * streams the map through Java serialization, a buffer and gzip, and stamps the file's time only
 * after the stream is closed.
 */
package cz.renlebex.apps.fdb.data;

import android.util.Log;

import cz.renlebex.apps.fdb.api.Program;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a day's programmes of several stations off the calling thread, as DataCache.loadHashTable
 * reads them: gzip + Java serialization, then the file's time set to the given one.
 */
public class SerializationSaveThread implements Runnable
{
	private String mDir;
	private String mFilename;
	private Hashtable<Integer, ArrayList<Program>> mHashItems;
	private long mLastModified;

	@SuppressWarnings("unchecked")
	public SerializationSaveThread(String dir, String filename, Hashtable<Integer, ArrayList<Program>> items, long lastModified)
	{
		mDir = dir;
		mFilename = filename;
		// Hashtable.clone is shallow: entries the caller adds or removes later don't reach this
		// copy, but the ArrayList values are still the caller's objects.
		mHashItems = (Hashtable<Integer, ArrayList<Program>>) items.clone(); // Vlastní kopie dat pro ukládání ve vlákně
		mLastModified = lastModified;
	}

	@Override
	public void run()
	{
		// With the DataCache class lock held, only one save runs at a time, and any code locking
		// the same class waits until the write ends.
		synchronized (DataCache.class)
		{
			try
			{
				File dir = new File(mDir);
				dir.mkdirs();
				File file = new File(dir, mFilename);
				ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(
						new GZIPOutputStream(new FileOutputStream(file))));
				os.writeObject(mHashItems);
				os.close();
				file.setLastModified(mLastModified);
			} catch (ConcurrentModificationException e)
			{
				Log.i("SerializationSaveThread", "Chyba ukládání.");
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
