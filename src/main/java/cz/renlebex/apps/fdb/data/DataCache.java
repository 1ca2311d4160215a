package cz.renlebex.apps.fdb.data;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaFilm;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.api.Since;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.api.Tip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Cache pro ukládání na SD kartu
 *
 */
public class DataCache {

	private static final String LOGTAG = "DataCache";
	private static final String DIR_PROGRAM = "program";
	private static final String DIR_OTHER = "other";
	
	/**
	 * UNKWNOWN loads a file whatever its age. DAY makes loadData delete and ignore a file not
	 * stamped with today's midnight.
	 */
	private static final int UNKWNOWN = 0;
	private static final int DAY = 1;
	
	/**
	 * Values for the type parameter. SD paths exist only while external storage is mounted.
	 */
	private static final int SD = 11; // SD karta
	private static final int MOBILE = 22; // Interní paměť mobilu
	
	/**
	 * Resolved lazily and kept for the life of the process. Callers read these fields directly
	 * after the matching getter returns non-null.
	 */
	private static String mCacheDirSD;
	private static String mCacheDirMOBILE;
	
	private static final String mCacheDirName = "cache";
    private static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd");
    
    private static final Gson mJson = new Gson();
    
	/**
	 * md5 nazvu souboru
	 * @param string
	 * @return
	 */
	protected static String md5(String string) {
	    // Cache file name for a key: 32 lowercase hex characters. Each byte is padded to two
	    // digits, e.g. 0x0A gives "a" and then "0a", so every name has the same length. Returns ""
	    // if MD5 is unavailable.
	    try {
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(string.getBytes());
	        byte[] result = digest.digest();
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < result.length; i++) {
	            String hex = Integer.toHexString(0xFF & result[i]);
	            while (hex.length() < 2)
	                hex = "0" + hex;
	            sb.append(hex);
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException nsae) {
	        nsae.printStackTrace();
	    }
	    return "";
	}

	/**
	 * Kontrola zda lze zapisovat na SD
	 * @return
	 */
	private static boolean canWriteToSD() 
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Funkce pro vypočítání adresáře na SD kartě, pokud ho ještě nemáme,
	 * pro API <= 7 je nutno poskládat adresář manuálně
	 * @return
	 */
	private static String getDirPathSD() 
	{		
        // Returns null whenever external storage is not mounted, even if a path was resolved
        // earlier, so callers then skip the SD cache.
        if (canWriteToSD()) 
        {
    		if (mCacheDirSD != null)
    		{
    			return mCacheDirSD;
    		} else {
    			// getExternalFilesDir exists only from API 8, so on older APIs the same
    			// app-specific path is built by hand.
    			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
    			{
    		        String packageName = MyApp.getMyContext().getPackageName();
    		        File externalPath = Environment.getExternalStorageDirectory();
    		        mCacheDirSD = externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files/" + mCacheDirName + "/";
    			} else {
    				mCacheDirSD = MyApp.getMyContext().getExternalFilesDir(null) + "/" + mCacheDirName + "/"; 
    			}
                return mCacheDirSD;
    		}
        } else {
        	return null;
        }
	}
	
	/**
	 * Vypočítání adresáře v interní paměti mobilu
	 * @return
	 */
	private static String getDirPathMobile()
	{
		if (mCacheDirMOBILE != null)
			return mCacheDirMOBILE;
		
		File cacheDir;
		Context context = MyApp.getMyContext();
	    // getDir creates the private directory when it does not exist.
	    cacheDir = context.getDir(mCacheDirName, Context.MODE_PRIVATE);
	    
	    mCacheDirMOBILE = cacheDir.getAbsolutePath() + "/";
	    
	    return mCacheDirMOBILE;
	}
	
	/**
	 * Kontrola zda je uložen program poradů pro stanici a daný den
	 * @param stanice
	 * @param datum
	 * @return
	 */
	public static synchronized boolean hasProgram(int stanice, String datum)
	{	
		// The key is md5 of "<station>_<date>", e.g. station 12 and datum d hash "12_" + d.
		// getProgram and setProgram must build the same string.
		return fileExist(SD, DIR_PROGRAM, md5(String.valueOf(stanice) + "_" + datum));
	}
	
	/**
	 * Funkce pro vrácení neuložených dat
	 * @param ids
	 * @param day
	 * @return
	 */
	public static synchronized ArrayList<Integer> multipleProgram(ArrayList<Integer> ids, String day)
	{
		// Returns the ids whose program for day is not cached, in input order. Duplicate ids stay
		// duplicated.
		ArrayList<Integer> msg = new ArrayList<Integer>();
		
		for (Integer id : ids)
		{
			if (!hasProgram(id, day))
				msg.add(id);
		}
		
		return msg;
	}
	
	/**
	 * Načtení programu poradů dané stanice a dání ze souboru
	 * @param stanice
	 * @param datum
	 * @return
	 */
	public static synchronized ArrayList<Program> getProgram(int stanice, String datum)
	{
		// UNKWNOWN: program files never expire by age. Only the date in the key selects them.
		return loadArray(SD, DIR_PROGRAM, md5(String.valueOf(stanice) + "_" + datum), 
				new TypeToken<ArrayList<Program>>() {}.getType(), UNKWNOWN);
	}
	
	/**
	 * Uložení programu poradů dané stanice a dne do souboru
	 * @param items
	 * @param stanice
	 * @param datum
	 */
	public static synchronized void setProgram(ArrayList<Program> items, int stanice, String datum)
	{
		saveArray(SD, DIR_PROGRAM, md5(String.valueOf(stanice) + "_" + datum), items, datum);
	}
	
	/**
	 * Uložení ke konkrétnímu dni více stanic 
	 * @param items
	 * @param datum
	 */
	public static synchronized void setMultiProgram(Hashtable<Integer, ArrayList<Program>> items, String datum)
	{
		// Multi-station days always go to internal memory, whatever the SD state. loadHashTable
		// reads them back with ObjectInputStream, not as JSON.
		saveHashTable(MOBILE, DIR_PROGRAM, "multi_" + datum, items, datum);
	}
	
	/**
	 * Načtení více stanic k danému dni
	 * @param datum
	 * @return
	 */
	public static synchronized Hashtable<Integer, ArrayList<Program>> getMultiProgram(String datum)
	{
		return loadHashTable(MOBILE, DIR_PROGRAM, "multi_" + datum, 
				new TypeToken<Hashtable<Integer, ArrayList<Program>>>() {}.getType(), UNKWNOWN);
	}
	
	/**
	 * Kontrola zda soubor s tipy existuje
	 * @param half
	 * @return
	 */
	public static synchronized boolean hasTvTips(int half) 
	{
		return fileExist(MOBILE, DIR_OTHER, "tip_" + half);
	}

	/**
	 * Uložení tipů na dnešní den
	 * @param items
	 */
	public static synchronized void setTvTips(ArrayList<Tip> items, int half)
	{
		saveArray(MOBILE, DIR_OTHER, "tip_" + half, items, getNowDay());
	}

	/**
	 * Vrácení tipů na tvorbu z mobile paměti
	 * @return
	 */
	public static synchronized ArrayList<Tip> getTvTips(int half)
	{
		return loadArray(MOBILE, DIR_OTHER, "tip_" + half, 
				new TypeToken<ArrayList<Tip>>() {}.getType(), DAY);
	}

	/**
	 * Vrácení tipů na tvorbu z mobile paměti, v případě že tipy neexistují, bude navrácen seznam prázdný
	 */
	public static synchronized ArrayList<Tip> getTvTipsToday() 
	{
		ArrayList<Tip> msg = new ArrayList<Tip>();
		// Only the tip_2 file is read. A missing or expired file gives an empty list, and the loop
		// then does nothing.
		ArrayList<Tip> temp_msg = loadArray(MOBILE, DIR_OTHER, "tip_2", 
				new TypeToken<ArrayList<Tip>>() {}.getType(), DAY);
		Calendar cal = Calendar.getInstance();	 
		// Tip.startdate is compared as a dd.MM.yyyy string with the local current day.
		SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy");
		String now = dateformat.format(cal.getTime());
		
		for (Tip tip : temp_msg)
		{
			if (tip.startdate.equals(now))
				msg.add(tip);
		}
		
		return msg;
	}
	
	/**
	 * Uložení stanic
	 * @param items
	 */
	public static synchronized void setStations(ArrayList<Station> items)
	{
		saveArray(MOBILE, DIR_OTHER, "stanice", items, getNowDay());
	}
	
	/**
	 * Vrácení stanic z mobilní paměti
	 * @return
	 */
	public static synchronized ArrayList<Station> getStations()
	{	
		return loadArray(MOBILE, DIR_OTHER, "stanice", 
				new TypeToken<ArrayList<Station>>() {}.getType(), DAY);
	}
	
	/**
	 * Kontrola zda existuje soubor s uloženými filmy, které 
	 * doznají či doznaly změny
	 * @return
	 */
	public static synchronized boolean hasSince(int kdy)
	{
		return fileExist(MOBILE, DIR_OTHER, "since_" + kdy);
	}
	
	/**
	 * Uložení filmů, které doznají či doznaly změny, do mobilní paměti
	 * @param items
	 */
	public static synchronized void setSince(ArrayList<Since> items, int kdy)
	{
		saveArray(MOBILE, DIR_OTHER, "since_" + kdy, items, getNowDay());
	}

	/**
	 * Vrácení filmů, které doznají či doznaly změny, z mobilní paměti
	 * @return
	 */
	public static synchronized ArrayList<Since> getSince(int kdy) 
	{
		return loadArray(MOBILE, DIR_OTHER, "since_" + kdy, 
				new TypeToken<ArrayList<Since>>() {}.getType(), DAY);
	}
	
	/**
	 * Zjištění zda existuje uložená data o premiérách
	 * @return
	 */
	public static synchronized boolean hasPremiere(int week)
	{
		return fileExist(MOBILE, DIR_OTHER, "premiere_" + week);
	}
	
	/**
	 * Uložení premiér do mobilní paměti
	 * @param items
	 */
	public static synchronized void setPremiere(ArrayList<CinemaFilm> items, int week) 
	{
		saveArray(MOBILE, DIR_OTHER, "premiere_" + week, items, getNowDay());
	}

	/**
	 * Načtení premiér z mobilní paměti,
	 * @return
	 */
	public static synchronized ArrayList<CinemaFilm> getPremiere(int week) 
	{
		return loadArray(MOBILE, DIR_OTHER, "premiere_" + week, 
				new TypeToken<ArrayList<CinemaFilm>>() {}.getType(), DAY);
	}

	/**
	 * Uložení měst
	 * @param items
	 */
	public static synchronized void setTowns(ArrayList<CinemaT.Town> items, String kraj) 
	{
		saveArray(MOBILE, DIR_OTHER, "towns_" + kraj, items, getNowDay());
	}

	/**
	 * Načtení měst z paměti
	 * @return
	 */
	public static synchronized ArrayList<CinemaT.Town> getTowns(String kraj) 
	{
		return loadArray(MOBILE, DIR_OTHER, "towns_" + kraj, 
				new TypeToken<ArrayList<CinemaT.Town>>() {}.getType(), DAY);
	}

	/**
	 * Uložení kin dané lokality
	 * @param items
	 * @param obec
	 */
	public static synchronized void setCinemas(ArrayList<Cinema> items, String obec) 
	{
		saveArray(MOBILE, DIR_OTHER, "obec_" + obec, items, getNowDay());
	}

	/**
	 * Načtení kin dané obce z paměti
	 * @return
	 */
	public static synchronized ArrayList<Cinema> getCinemas(String obec) 
	{
		return loadArray(MOBILE, DIR_OTHER, "obec_" + obec, 
				new TypeToken<ArrayList<Cinema>>() {}.getType(), DAY);
	}
	
	/**
	 * Uložení filmů kina
	 * @param items
	 * @param idk
	 */
	public static synchronized void setCinemaDetail(ArrayList<CinemaFilm> items, int idk)
	{
		saveArray(MOBILE, DIR_OTHER, "kino_" + idk, items, getNowDay());
	}
	
	/**
	 * Načtení filmů kina z paměti
	 * @param idk - id kina
	 * @return
	 */
	public static synchronized ArrayList<CinemaFilm> getCinemaDetail(int idk)
	{
		return loadArray(MOBILE, DIR_OTHER, "kino_" + idk, 
				new TypeToken<ArrayList<CinemaFilm>>() {}.getType(), DAY);
	}

	/**
	 * Datum v 00:00 pro soubory cachované jen pro dnešek
	 * @return
	 */
	private static synchronized String getNowDay()
	{
		// Midnight today as "yyyy-MM-dd 00:00:00". saveData appends " 12:00:00", and
		// DateFormat.parse ignores trailing text. Files saved with this stamp therefore get
		// midnight as their modification time, matching getNowDayLong.
		Calendar cal = Calendar.getInstance();	 
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return mTimeFormat.format(cal.getTime());
	}
	
	/**
	 * Datum v 00:00 pro soubory cachované jen pro dnešek
	 * @return
	 */
	private static synchronized long getNowDayLong()
	{
		// Must give the same instant as getNowDay, or the DAY check in loadData rejects today's
		// files.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime().getTime();
	}
	
	/**
	 * Kontrola zda soubor existuje
	 * @param type 
	 * @param dir
	 * @param file
	 * @return
	 */
	private static synchronized boolean fileExist(int type, String dir, String file)
	{
		File mFile = null;
		
		// The static field is read only after the getter has confirmed storage and filled it.
		if (type == SD && getDirPathSD() != null)
			mFile = new File(mCacheDirSD + dir, file);
		else if (type == MOBILE && getDirPathMobile() != null)
			mFile = new File(mCacheDirMOBILE + dir, file);
		
		if (mFile != null && mFile.exists())
			return true;
		
		return false;
	}
	
	/**
	 * Načtení cache ze souboru
	 * @param type - zda načítat z SD nebo z mobilní paměti
	 * @param dir - podadresář
	 * @param item - jméno souboru
	 * @param token - typ objektu pro parsování pomocí gson
	 * @param day - zda načítat cache jen pro daný den pokud včera, tak smazat
	 * @return
	 */
	private static synchronized <T> ArrayList<T> loadArray(int type, 
			String dir, String item, Type token, int day)
	{
		String data = "";
		
		if (type == SD && getDirPathSD() != null)
			data = loadData(mCacheDirSD + dir, item, day);
		else if (type == MOBILE && getDirPathMobile() != null)
			data = loadData(mCacheDirMOBILE + dir, item, day);
		
		// Missing, expired or unreadable files and unavailable storage all give an empty list,
		// never null.
		if (data == null || data.equals(""))
			return new ArrayList<T>();
		
		return mJson.fromJson(data, token);
	}
	
	/**
	 * Načtení serializované cache ze souboru
	 * @param type - zda načítat z SD nebo z mobilní paměti
	 * @param dir - podadresář
	 * @param item - jméno souboru
	 * @param token - nepoužito
	 * @param day - nepoužito
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static synchronized Hashtable<Integer, ArrayList<Program>> loadHashTable(int type, String dir, 
			String item, Type token, int day)
	{
		Hashtable<Integer, ArrayList<Program>> tmp = new Hashtable<Integer, ArrayList<Program>> ();
		// Only internal memory is handled. For SD, or for a missing or unreadable file, an empty
		// table is returned.
		if (type == MOBILE && getDirPathMobile() != null)
		{
			File mFile = null; 
			mFile = new File(mCacheDirMOBILE + dir, item);
			FileInputStream fis = null;
			try
			{
				if (mFile.exists())
				{
					fis = new FileInputStream(mFile);
					GZIPInputStream zipReader = new GZIPInputStream(fis);
					BufferedInputStream bis = new BufferedInputStream(zipReader);
					ObjectInputStream is = new ObjectInputStream(bis);
					tmp = (Hashtable<Integer, ArrayList<Program>>) is.readObject();
					is.close();
					bis.close();
					zipReader.close();
					fis.close();
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
				// A corrupt file skips the closes above, so the file is closed here.
				try
				{
					if (fis != null) fis.close();
				} catch (IOException ex) {}
			}
		} // TODO implementovat na SDkartu
		
		return tmp;
	}
	
	/**
	 * Načtení obsahu ze souboru
	 * @param dirs
	 * @param fileName
	 * @param day - DAY pokud je soubor platný jen pro dnešek
	 * @return
	 */
	private static synchronized String loadData(String dirs, String fileName, int day)
	{
		StringBuilder sb = new StringBuilder();
		
		File mDir = new File(dirs);
		mDir.mkdirs();
		File mFile = new File(mDir, fileName);
		
		if (mFile != null && mFile.exists())
		{			
			// Requires an exact millisecond match with today's midnight. A file stamped on another
			// day, or at noon as saveData does for plain yyyy-MM-dd dates, is deleted.
			if (day == DAY && mFile.lastModified() != getNowDayLong())
			{
				Log.i("Old cache file deleted:", fileName);
				mFile.delete();
				return "";
			}
		
			FileInputStream fis = null;
			GZIPInputStream zipReader = null;
			
			try 
			{
		        fis = new FileInputStream(mFile);
		        zipReader = new GZIPInputStream(fis);
		        InputStreamReader streamReader = new InputStreamReader(zipReader);
		        BufferedReader bufferedReader = new BufferedReader(streamReader, 8 * 1024);
		        
		        // Lines are joined without separators. Gson writes JSON on a single line, so
		        // nothing is lost.
		        String tmp = bufferedReader.readLine();
		        while (tmp != null)
		        {
		            sb.append(tmp);
		            tmp = bufferedReader.readLine();
		        }		        
			} catch (IOException ex) 
			{
		        // After a read error nothing is returned, so a cut-short file reads as no cache.
		        Log.i(LOGTAG, "Soubor se neporařilo načíst");
		        ex.printStackTrace();
		        sb.setLength(0);
		    } finally 
		    {
		        try
		        {
		            if (fis != null)
		                fis.close();
		            
		            if (zipReader != null) 
		                zipReader.close();
		        } 
		        catch (IOException ex) 
		        {
		        	Log.i(LOGTAG, "Soubor se neporařilo načíst");
		        	ex.printStackTrace();
		        }
		    }
		}
		
		return sb.toString();
	}
	
	/**
	 * Uložení cache do souboru
	 * @param type - zda uložit na SD nebo do mobilní paměti
	 * @param dir - jak se má jmenovat adresář
	 * @param item - jméno souboru
	 * @param data - data pro uložení
	 */
	private static synchronized void saveArray(int type, 
			String dir, String item, ArrayList<?> data, String datum)
	{
		// Empty lists are never written, so an empty result cannot overwrite a good cached file.
		if (data.size() > 0)
    	{
			// A program day with fewer than 3 entries counts as incomplete and is not cached.
			if (dir.equals(DIR_PROGRAM) && data.size() < 3)
			{
				Log.i(LOGTAG, "Podezrele malo poradu, necachuji.");
			} else
			{
			    String mDir = null;
			    
		    	if (type == SD && getDirPathSD() != null) // Uložení na SD pokud lze
		    	{
		    		mDir = mCacheDirSD + dir;
		    	} else if (type == MOBILE && getDirPathMobile() != null) // Zapisuje se do cache
		    	{
		    		mDir = mCacheDirMOBILE + dir;
		    	}
		    	
		    	if (mDir != null) // Pokud je zapisování možné
		    	{ // Uložení v samostatném vlákně
		    		// Writing runs on its own thread, and DataSaveThread copies the list first.
		    		// The write itself still takes the DataCache class lock through saveData.
		    		new Thread(new DataSaveThread(mDir, item, data, datum)).start();
		    	}
			}
    	} else
    	{
    		Log.i(LOGTAG, "Podezrele malo dat, necachuji.");
    	}
	}
	
	/**
	 * Uložení cache do souboru
	 * @param type - zda uložit na SD nebo do mobilní paměti
	 * @param dir - jak se má jmenovat adresář
	 * @param item - jméno souboru
	 * @param data - data pro uložení
	 */
	private static synchronized void saveHashTable(int type, String dir, 
			String item, Hashtable<Integer, ArrayList<Program>> data, String datum)
	{
		if (data.size() > 0)
    	{
	           String mDir = null;
	    	if (type == SD && getDirPathSD() != null) // Uložení na SD pokud lze
	    	{
	    		mDir = mCacheDirSD + dir;
	    	} else if (type == MOBILE && getDirPathMobile() != null) // Zapisuje se do cache
	    	{
	    		mDir = mCacheDirMOBILE + dir;
	    	}
	    	
	    	if (mDir != null) // Pokud je zapisování možné
	    	{ // Uložení v samostatném vlákně
	    		try
	    		{
	    			// The file time is noon of datum, e.g. a yyyy-MM-dd datum gives that day at
	    			// 12:00:00 local time. A datum in any other format aborts the save.
	    			new Thread(new SerializationSaveThread(mDir, item, data, mTimeFormat.parse(datum + " 12:00:00").getTime())).start();
	    		} catch (ParseException e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
    	} else
    	{
    		Log.i(LOGTAG, "Podezřele málo dat, necachuji.");
    	}
	}

	/**
	 * Uložení obsahu do souboru
	 * @param dirs - cesta na uložení
	 * @param fileName - název souboru
	 * @param data - data
	 * @param datum - datum - daný den
	 */
	public static synchronized void saveData(String dirs, String fileName, String data, String datum)
	{	
		// Static synchronized, so background writers and all cache reads share the DataCache class
		// lock.
		File mDir = new File(dirs);
		mDir.mkdirs();
		File mFile = new File(mDir, fileName);
		
		try 
		{
			FileOutputStream fos = new FileOutputStream(mFile.getAbsolutePath());
			
		    GZIPOutputStream out = new GZIPOutputStream(
		            new BufferedOutputStream(fos, 8 * 1024));
		    
		    synchronized (out)
		    {
		        try
		        {
		        	out.write(data.getBytes());
		        }
		        finally
		        {
		        	out.close();
		        }
		    }
		    
		    // Set after close, because closing flushes the last bytes and would change the
		    // modification time again.
		    mFile.setLastModified(mTimeFormat.parse(datum + " 12:00:00").getTime());
		} catch (ConcurrentModificationException e)
		{
			Log.e("DataCache", "Ještě se zapisuje - ruším ukládání");
		} catch (IOException ex) 
		{
	        Log.i(LOGTAG, "Soubor se neporařilo načíst");
	        ex.printStackTrace();
	    } catch (ParseException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Kontrola zda existuje soubor z hromadným stažením
	 * @param datum
	 * @return
	 */
	public static boolean notPresent(String datum)
	{
		// Not synchronized. Returns true unless the multi_ file exists and its modification day of
		// year equals that of datum. Only the day of year is compared. Any parse or I/O error
		// counts as not present.
		if (getDirPathMobile() != null) // Zapisuje se do cache
    	{
			try {
				File mFile = new File(mCacheDirMOBILE + DIR_PROGRAM, "multi_" + datum);
	    		if (mFile.exists())
	    		{
	    			Calendar fileDate = Calendar.getInstance();
	    			Calendar date = Calendar.getInstance();
	    			fileDate.setTimeInMillis(mFile.lastModified());
					date.setTime(mDate.parse(datum));
					if (fileDate.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR))
						return false;
	    		}
			} catch (Exception e)
			{
				e.printStackTrace();
			} 			
    	}
		
		return true;
	}
}
