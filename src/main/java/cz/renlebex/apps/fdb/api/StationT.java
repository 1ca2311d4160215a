/*
 * Caches the list of all television stations and the user's favourite stations in static fields
 * that every caller shares. The full list comes from DataCache. When DataCache holds fewer than
 * two stations, the list is downloaded through XMLRetriever with the akce=10 query, parsed by a
 * pull parser and written back to DataCache. Favourites are kept as Gson JSON in the default
 * SharedPreferences, and each read rebuilds the static favourite list. Merged lists put the
 * favourites first, then every other station they do not contain.
 */
package cz.renlebex.apps.fdb.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.data.DataCache;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * wrapper for television
 * @see Station
 */
public class StationT extends BaseParser {
	public final static String FAV_STATIONS = "fav_stations";
	/**
	 * Used both when nothing is stored yet and when favourite is null on save; each of the twelve
	 * entries carries favourite 1.
	 */
	public final static String FAV_STATIONS_DEF = "[{\"name\":\"ČT1\",\"image\":\"ct1n.png\",\"id\":4,\"favourite\":1}," +
			"{\"name\":\"ČT2\",\"image\":\"ct2n.png\",\"id\":5,\"favourite\":1}," +
			"{\"name\":\"NOVA\",\"image\":\"nova.png\",\"id\":6,\"favourite\":1}," +
			"{\"name\":\"Nova Cinema\",\"image\":\"nova-cinema.png\",\"id\":18,\"favourite\":1}," +
			"{\"name\":\"FANDA\",\"image\":\"fanda.png\",\"id\":121,\"favourite\":1}," +
			"{\"name\":\"Smíchov\",\"image\":\"smichov.png\",\"id\":152,\"favourite\":1}," +
			"{\"name\":\"Telka\",\"image\":\"telka.png\",\"id\":155,\"favourite\":1}," +
			"{\"name\":\"Prima\",\"image\":\"prima.png\",\"id\":7,\"favourite\":1}," +
			"{\"name\":\"Prima Cool\",\"image\":\"prima-cool.png\",\"id\":37,\"favourite\":1}," +
			"{\"name\":\"Prima LOVE\",\"image\":\"prima-love.png\",\"id\":119,\"favourite\":1}," +
			"{\"name\":\"Prima ZOOM\",\"image\":\"primazoom.png\",\"id\":153,\"favourite\":1}," +
			"{\"name\":\"TV Barrandov\",\"image\":\"barrandov.png\",\"id\":29,\"favourite\":1}]";
	/**
	 * Replaced by a new list on every getSavedFavouriteArrayList call, so a reference taken
	 * earlier does not see later loads; switchFavourite edits it in place without storing it.
	 */
	public static ArrayList<Station> favourite = new ArrayList<Station>();
	/**
	 * An empty list means nothing is loaded yet, and getStationList then fetches; the parser
	 * callbacks append to this same list.
	 */
	private static ArrayList<Station> slist = new ArrayList<Station>();
	/**
	 * Read from string resources when the class is initialised, so MyApp.getMyContext() must
	 * already return a context at that time.
	 */
	public final static String[] SEPARATORS = { MyApp.getMyContext().getString(R.string.list_sep_other), MyApp.getMyContext().getString(R.string.list_sep_favourite)};
	/**
	 * Station being built by the callbacks below, from a tv start tag to its end tag.
	 */
	private Station stat;

	@Override
	protected void ElementStart(String tag, XmlPullParser xpp) {
		if(tag.equals("tv")){
			stat = new Station();
		}
	}

	@Override
	protected void ElementEnd(String tag) {
		// Appends to the static slist shared with getStationList, not to a per-parser list.
		if(tag.equals("tv"))
			slist.add(stat);
	}

	@Override
	protected void ElementText(String tag, XmlPullParser xpp) {
		if(tag != null){
			// The id text must be a decimal integer, or Integer.parseInt throws
			// NumberFormatException; logo text is stored as image.
			if(tag.equals("id"))
				stat.id = Integer.parseInt(xpp.getText());
			else if(tag.equals("name"))
				stat.name = xpp.getText();
			else if(tag.equals("logo"))
				stat.image = xpp.getText();
		}
	}

	/**
	 * retrieve all television channels
	 * @return ArrayList<Station> items
	 */
	public static ArrayList<Station> getStationList(){
		// Only runs when slist is empty: it tries DataCache first, then downloads if the cache
		// holds fewer than two stations, e.g. a cache with one station is downloaded again. The
		// result is stored in DataCache even when it is empty after a failed download.
		if(slist.size() == 0){
			slist = DataCache.getStations();
			if(slist.size() < 2){
				String searchString = "?user="+user+"&key="+getHash()+"&akce=10";
				slist = parseStationList(XMLRetriever.getXML(searchString, ltimestamp));
				DataCache.setStations(slist);
			}
		}
		return slist;
	}

	/**
	 * returns ArrayList with favourite stations first
	 * we decide if it is necessary to redownload all stations
	 * @param running_count
	 * @return ArrayList<Station> items
	 */
	public synchronized static ArrayList<Station> getFavouriteSortedStations(int running_count){
		getStationList();
		// If the cache holds fewer stations than expected, they are downloaded again. Example:
		// running_count 40 with 12 cached forces a reload. A failed download leaves the list
		// empty, so the second call falls back to DataCache.
		if(slist.size() < running_count){
			slist = parseStationList(XMLRetriever.getXML("?user="+user+"&key="+getHash()+"&akce=10", ltimestamp));
			DataCache.setStations(slist);
		}
		getStationList();
		// The returned list is the static favourite list itself, so appending the other stations
		// also adds them to favourite.
		ArrayList<Station> out = getSavedFavouriteArrayList();
		ArrayList<Station> filtred = new ArrayList<Station>();
		for(Station s : slist){
			// Matching uses Station.equals, so a favourite that is also in slist is not listed
			// twice.
			if(!out.contains(s))
				filtred.add(s);
		}
		out.addAll(filtred);
		return out;
	}

	/**
	 * save favourite stations to memory with preferences
	 */
	public synchronized static void saveFavouriteStations(){
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getMyContext());
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Type listType = new TypeToken<ArrayList<Station>>(){}.getType();
		Gson gson = new Gson();
		String json = gson.toJson(favourite, listType);
		// Gson turns a null list into the text null, which is replaced here by the default list,
		// so a later load returns the twelve default stations rather than none.
		if(favourite == null)
			json = FAV_STATIONS_DEF;
		prefsEditor.putString(FAV_STATIONS,json);
		// commit writes synchronously before returning.
		prefsEditor.commit();
	}

	/**
	 * @return ArrayList<Station> favourite
	 */
	public synchronized static ArrayList<Station> getFavouriteStationsHere(){
		getStationList();
		@SuppressWarnings("unchecked")
		ArrayList<Station> out = (ArrayList<Station>) getSavedFavouriteArrayList().clone();
		for(Station s : out)
			s.favourite = 1;
		ArrayList<Station> filtred = new ArrayList<Station>();
		// With no stations available, the list is only the favourites; the cache stays empty so
		// the next call downloads again.
		ArrayList<Station> all = slist;
		if(all == null || all.size() == 0)
			all = (ArrayList<Station>) getSavedFavouriteArrayList().clone();
		for(Station s : all)
			if(!out.contains(s)){
				// Marks the shared Station object from slist, so the cached list also carries
				// favourite 0 for it.
				s.favourite = 0;
				filtred.add(s);
			}
		out.addAll(filtred);
		return out;
	}

	/**
	 * loads favourite stations saved in preferences
	 * @return ArrayList<Station> favourite
	 */
	public synchronized static ArrayList<Station> getSavedFavouriteArrayList(){
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getMyContext());
		Gson gson = new Gson();
		// Falls back to the default list only when the key is absent.
		String json = appSharedPrefs.getString(FAV_STATIONS, FAV_STATIONS_DEF);
		Type listType = new TypeToken<ArrayList<Station>>(){}.getType();
		favourite = new ArrayList<Station>();
		if(json != null){
			@SuppressWarnings("unchecked")
			ArrayList<Station> sta = null;
			try{
				sta = gson.fromJson(json, listType);
			}catch(ClassCastException e){
				Log.i("StationT", "Chyba při načítání oblíbených TV");
			}
			if(sta != null && sta.size() > 0)
				for(Station s : sta)
					if(s != null && s.id > 0 && !favourite.contains(s)){
						s.favourite = 1;
						favourite.add(s);
					}
		}
		return favourite;
	}

	/**
	 * small xml parser for parsing list of all stations
	 * @param xml
	 * @return returns ArrayList<Station> items filled with data, empty when the XML breaks off
	 */
	private static ArrayList<Station> parseStationList(String xml) {
		Station stat = null;
		ArrayList<Station> slist = new ArrayList<Station>();
		// Holds the current element name; it is reset to null at each end tag so whitespace text
		// between elements is ignored.
		String tag = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			// The error replies built by XMLRetriever.getXML are well-formed and have no tv
			// element, so a failed download also yields an empty list.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tag = xpp.getName();
					if(tag.equals("tv")){
						stat = new Station();
					}
					break;
				case XmlPullParser.TEXT:
					if(tag != null){
						if(tag.equals("id"))
							stat.id = Integer.parseInt(xpp.getText());
						else if(tag.equals("name"))
							stat.name = xpp.getText();
						else if(tag.equals("logo"))
							stat.image = xpp.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					if(xpp.getName().equals("tv")){
						slist.add(stat);
					}
					tag = null;
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("Error ", "XmlPullParserException");
			slist.clear();
		} catch (IOException e) {
			Log.e("Error", "IOException");
			slist.clear();
		}
		return slist;	
	}

	/**
	 * @return if we have at least one TV
	 */
	public static boolean isFavourite() {
		// Reloads from preferences first, so the answer reflects what is stored, not any unsaved
		// change.
		getSavedFavouriteArrayList();
		if(favourite.size() == 0)
			return false;
		else
			return true;
	}

	/**
	 * deletes all favourite TV for user
	 */
	public static void deleteAllFavourites(){
		favourite = null;
		saveFavouriteStations();
	}

	/**
	 * change order of favourite TV
	 * @param from
	 * @param to
	 */
	public static void switchFavourite(int from, int to){
		getSavedFavouriteArrayList();
		// Both indexes refer to the current list, and out-of-range values throw
		// IndexOutOfBoundsException. Example: from 0 to 2 on A, B, C removes A and inserts it at
		// the end, giving B, C, A.
		Station s = favourite.get(from);
		favourite.remove(from);
		favourite.add(to, s);
	}

	/**
	 * Returns the ids of the stored favourites in their saved order, reloading them on each call.
	 */
	public static ArrayList<Integer> getFavouriteIds(){
		ArrayList<Integer> items = new ArrayList<Integer>();
		for(Station s : getSavedFavouriteArrayList()){
			items.add(s.id);
		}
		return items;
	}
}
