/*
 * Loads cinema data from the server and turns the XML replies into Cinema and CinemaFilm objects:
 * towns in a region, cinemas in a town or near a position, one cinema's programme, premieres, and
 * the programme of the favourite cinemas. Each request is a query string sent through
 * XMLRetriever. Most results are first looked up in DataCache and fetched only when the cache
 * holds too little. Before calling parse, each fetch method resets the shared fields item, film,
 * entity and the static items. The element callbacks fill those fields, and the method then
 * returns items or item. Favourite cinemas live in a static list that is saved as JSON in the
 * default SharedPreferences.
 */
package cz.renlebex.apps.fdb.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.data.DataCache;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CinemaT extends BaseParser {
	/**
	 * The cinema being filled; for programme and premiere requests it only collects the parsed
	 * films.
	 */
	private Cinema item;
	/**
	 * Static, so every instance shares it; each fetch method reassigns it before parsing.
	 */
	private static ArrayList<Cinema> items = new ArrayList<Cinema>();
	private CinemaFilm film;
	/**
	 * Non-zero only inside getCinemaDetail, so coordinates found on the root element are applied
	 * only to the cinema being asked for.
	 */
	private int tmp_id_cinema;
	
	/**
	 * Either "cinema", "film" or "", and it picks which object the next text value goes into.
	 */
	private String entity;
	
	/**
	 * In-memory copy of the saved favourites, filled lazily by getFavouriteCinemas.
	 */
	public static ArrayList<Cinema> favourite = new ArrayList<Cinema>();
	private static final String FAV_CINEMAS = "fav_cinemas";

	
	public CinemaT(){
	}
	
	/**
	 * date must be yyyy-MM-dd: characters 8 on give the day, 5 to 7 the month and 0 to 4 the year.
	 */
	public ArrayList<Cinema> getFavouriteProgram(String date) {
		detail = false;
		entity = "cinema";
		items = new ArrayList<Cinema>();
		item = new Cinema();
		
		// kina carries the favourite ids joined by commas, as built by getFavouriteIds.
		String searchString = "?user="+user+"&key="+getHash()+"&akce=20&datum="+date+"&kina="+getFavouriteIds();
		String response = XMLRetriever.getXML(searchString, ltimestamp);
		// This reply uses the tags cinema, film, title and start instead of kino, films, film and
		// time, so it has its own parser rather than the callbacks.
		parseFavourite(response);
		// This reply has no date per film; the calendar needs the asked day as dd.MM.yyyy.
		for (Cinema cinema : items)
			for (CinemaFilm f : cinema.getFilms())
				f.date = date.substring(8) + "." + date.substring(5, 7) + "." + date.substring(0, 4);
		return items;
	}
	
	/**
	 * A cinema start tag opens a Cinema and a film start tag opens a CinemaFilm. Text goes to
	 * whichever of the two entity names. A film end tag attaches the film to the current cinema,
	 * and a cinema end tag adds the cinema to items. On an XML or IO error the error is logged and
	 * items keeps whatever was finished before it.
	 */
	private void parseFavourite(String xml){
		String tag = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tag = xpp.getName(); 
					if(tag.equals("cinema")){
						item = new Cinema();
						entity = "cinema";
					}else if(tag.equals("film")){
						film = new CinemaFilm();
						entity = "film";
					}
					break;
				case XmlPullParser.END_TAG:
					tag = xpp.getName(); 
					if(tag.equals("cinema")){
						items.add(item);
						entity = "";
					}else if(tag.equals("film")){
						item.addFilm(film);
						entity = "";
					}
					// Clearing tag stops the whitespace between elements from being stored in the
					// last field.
					tag = null;
					break;
				case XmlPullParser.TEXT:
					if (tag != null) {
						if(entity.equals("cinema")){
							if (tag.equals("id")) 
								item.id = Integer.parseInt(xpp.getText());
							else if (tag.equals("url")) 
								item.url = xpp.getText();
							else if (tag.equals("name")) 
								item.name = xpp.getText();
							else if (tag.equals("city")) 
								item.city = xpp.getText();
							else if (tag.equals("adress")) 
								item.adress = xpp.getText();
							else if (tag.equals("web")) 
								item.web = xpp.getText();
						}else if(entity.equals("film")){
							// A rating of 75 is stored as 7.5.
							if (tag.equals("id")) 
								film.id = Integer.parseInt(xpp.getText());
							else if (tag.equals("title")) 
								film.title = xpp.getText();
							else if (tag.equals("orig_film")) 
								film.orig_title = xpp.getText();
							else if (tag.equals("year")) 
								film.setYear(xpp.getText());
							else if (tag.equals("genre")) 
								film.addGenre(xpp.getText());
							else if (tag.equals("rating")) 
								film.rating = (Integer.parseInt(xpp.getText())/10.0);
							else if (tag.equals("image")) 
								film.setImage(xpp.getText());
							else if (tag.equals("start")) 
								film.setTimes(xpp.getText());
						}
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("Error ", "XmlPullParserException");
		} catch (IOException e) {
			Log.e("Error", "IOException");
		}
	}
	
	/**
	 * The cache counts as a hit only with two or more films; otherwise the premieres of this typ
	 * are fetched, parsed into item.films and written back to the cache.
	 */
	public ArrayList<CinemaFilm> getPremiere(int typ){
		item = new Cinema();
		item.films = DataCache.getPremiere(typ);
		if(item.films.size() < 2){
			item = new Cinema();
			film = new CinemaFilm();
			entity = "film";
			String searchString = "?user="+user+"&key="+getHash()+"&akce=19&typ="+typ;
			String response = XMLRetriever.getXML(searchString, ltimestamp);
			parse(response);
			DataCache.setPremiere(item.films, typ);
		}
		return item.films;
	}
	
	/**
	 * An empty cache entry for the town triggers a fetch, and the parsed cinemas are cached under
	 * the town.
	 */
	public ArrayList<Cinema> getCinemaList(String obec){
		items =  DataCache.getCinemas(obec);
		if(items.size() == 0){
			detail = false;
			entity = "cinema";
			String searchString = "?user="+user+"&key="+getHash()+"&akce=16&obec="+obec;
			String response = XMLRetriever.getXML(searchString, ltimestamp);
			parse(response);
			DataCache.setCinemas(items, obec);
		}
		return items;
	}
	
	/**
	 * Always fetched, never cached; the search radius is fixed at 40 in the query.
	 */
	public ArrayList<Cinema> getNearCinemaList(double lat,double lon){
		items =  new ArrayList<Cinema>();
		detail = false;
		entity = "cinema";
		String searchString = "?user="+user+"&key="+getHash()+"&akce=28&lat="+lat+"&lon="+lon+"&radius=40";
		String response = XMLRetriever.getXML(searchString, ltimestamp);
		parse(response);
		return items;
	}
	
	/**
	 * The returned cinema has only its films filled. As with premieres, fewer than two cached
	 * films means a fresh fetch and a cache update.
	 */
	public Cinema getCinemaDetail(int kino){
		item = new Cinema();
		item.films = DataCache.getCinemaDetail(kino);
		tmp_id_cinema = kino;
		if(item.films.size() < 2){
			item = new Cinema();
			detail = true;
			entity = "film";
			film = new CinemaFilm();
			String searchString = "?user="+user+"&key="+getHash()+"&akce=18&id="+kino;
			String response = XMLRetriever.getXML(searchString, ltimestamp);
			parse(response);
			DataCache.setCinemaDetail(item.films, kino);
		}
		// Reset so that root elements in later replies don't match a cinema.
		tmp_id_cinema = 0;
		return item;
	}
	
	@Override
	protected void ElementStart(String tag, XmlPullParser xpp) {
		// kino opens a cinema, films opens a film, and root may carry id, lat and lon attributes
		// for a cinema's position.
		if(tag.equals("kino")){
			this.item = new Cinema();
			entity = "cinema";
		}else if(tag.equals("films")){
			this.film = new CinemaFilm();
			entity = "film";
		}else if(tag.equals("root")){
			final int count = xpp.getAttributeCount();
			int id = -1;
			double lat = 0.0, lon = 0.0;
			
			if(count > 0){
				for (int i = 0; i < count; i++) {
					//hledam souradnice pro favourite kina (co nemaji)
					if(xpp.getAttributeName(i).equals("id")){
						try{
							id = Integer.parseInt(xpp.getAttributeValue(i));
						}catch(NumberFormatException e ){
							Log.e(getClass().getSimpleName(), "Chyba při atributu id");
						}
					}else if(xpp.getAttributeName(i).equals("lat")){
						try{
							lat = Double.parseDouble(xpp.getAttributeValue(i));
						}catch(NumberFormatException e ){
							Log.e(getClass().getSimpleName(), "Chyba při atributu lat");
						}
					}else if(xpp.getAttributeName(i).equals("lon")){
						try{
							lon = Double.parseDouble(xpp.getAttributeValue(i));
						}catch(NumberFormatException e ){
							Log.e(getClass().getSimpleName(), "Chyba při atributu lon");
						}
					}
					// Checked after every attribute, so the position is written once id, lat and
					// lon have all been read, and again for each attribute after them. A zero or
					// negative lat or lon is not used.
					if(id == tmp_id_cinema && lat > 0 && lon > 0){
						updateCinemaLocation(id, lat, lon);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the position on the first favourite with this id and saves the whole list; nothing
	 * happens if no favourite has that id.
	 */
	private static void updateCinemaLocation(int id, double lat, double lon) {
		if(isFavourite()){
			for (Cinema item : favourite) {
				if(item.id == id){
					item.lat = lat;
					item.lon = lon;
					saveFavouriteCinemas();
					return;
				}				
			}
		}
	}

	@Override
	protected void ElementEnd(String tag) {
		// A kino end tag adds the cinema to items, and a films end tag adds the film to the
		// current item.
		if(tag.equals("kino")){
			items.add(item);
			entity = "";
		}else if(tag.equals("films")){
			item.addFilm(film);
			entity = "";
		}
	}

	@Override
	protected void ElementText(String tag, XmlPullParser xpp) {
		if (tag != null) {
			// km, lat and lon that fail to parse are set to 0, so such a cinema reports no
			// position.
			if(entity.equals("cinema")){
				if (tag.equals("id")) 
					item.id = Integer.parseInt(xpp.getText());
				else if (tag.equals("url")) 
					item.url = xpp.getText();
				else if (tag.equals("name")) 
					item.name = xpp.getText();
				else if (tag.equals("city")) 
					item.city = xpp.getText();
				else if (tag.equals("adress")) 
					item.adress = xpp.getText();
				else if (tag.equals("km")) {
					try{
						item.km = Double.parseDouble(xpp.getText());
					}catch(NumberFormatException e ){
						item.km = 0;
					}
				} else if (tag.equals("lat")) {
					try{
						item.lat = Double.parseDouble(xpp.getText());
					}catch(NumberFormatException e ){
						item.lat = 0;
					}
				} else if (tag.equals("lon")) {
					try{
						item.lon = Double.parseDouble(xpp.getText());
					}catch(NumberFormatException e ){
						item.lon = 0;
					}
				}
			}else if(entity.equals("film")){
				// In this format the film's title comes in a "film" tag and its start times in
				// "time".
				if (tag.equals("id")) 
					film.id = Integer.parseInt(xpp.getText());
				else if (tag.equals("film")) 
					film.title = xpp.getText();
				else if (tag.equals("orig_film")) 
					film.orig_title = xpp.getText();
				else if (tag.equals("year")) 
					film.setYear(xpp.getText());
				else if (tag.equals("genre")) 
					film.addGenre(xpp.getText());
				else if (tag.equals("rating")) 
					film.rating = (Integer.parseInt(xpp.getText())/10.0);
				else if (tag.equals("image")) 
					film.setImage(xpp.getText());
				else if (tag.equals("date")) 
					film.date = xpp.getText();
				else if (tag.equals("day")) 
					film.day = xpp.getText();
				else if (tag.equals("time")) 
					film.setTimes(xpp.getText());
			}
		}
	}
	
	/**
	 * Inner class, so each Town is tied to a CinemaT instance; toString joins url, name and count
	 * with "|".
	 */
	public class Town {
		public String url;
		public String name;
		public int count;
		
		public Town(String string) {
			name = string;
		}
		public Town() {
		}
		@Override
		public String toString() {
			return url+"|"+name+"|"+count;
		}
	}
	
	/**
	 * Fewer than three cached towns count as a miss, and the region is then fetched and cached
	 * again.
	 */
	public ArrayList<Town> getTownList(String kraj){
		ArrayList<Town> items =  DataCache.getTowns(kraj);
		if(items.size() < 3){
			String searchString = "?user="+user+"&key="+getHash()+"&akce=15&kraj="+kraj;
			String response = XMLRetriever.getXML(searchString, ltimestamp);
			items = parseTownList(response);
			DataCache.setTowns(items, kraj);
		}
		return items;
	}
	
	/**
	 * Every city element becomes one Town, and its url, name and count text fill the town's
	 * fields.
	 */
	private ArrayList<Town> parseTownList(String xml){
		ArrayList<Town> items = new ArrayList<Town>();
		String tag = null;
		Town item = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tag = xpp.getName(); 
					if(tag.equals("city")){
						item = new Town();
					}
					break;
				case XmlPullParser.END_TAG:
					String endTag = xpp.getName(); 
					if(endTag.equals("city")){
						items.add(item);
					}
					tag = null;
					break;
				case XmlPullParser.TEXT:
					if (tag != null) {
						if (tag.equals("url")) 
							item.url = xpp.getText();
						else if (tag.equals("name")) 
							item.name = xpp.getText();
						else if (tag.equals("count")) 
							item.count = Integer.parseInt(xpp.getText());
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("Error ", "XmlPullParserException");
		} catch (IOException e) {
			Log.e("Error", "IOException");
		}
		return items;
	}
	
	/**
	 * Loads the saved list first when memory holds none.
	 */
	public static boolean isFavourite(){
		getFavouriteCinemas();
		return favourite.size() == 0 ? false : true;
	}
	
	/**
	 * Reads the saved JSON only while the in-memory list is empty. Null entries and entries with
	 * an id already in the list are skipped. With nothing saved the list stays empty, so the next
	 * call reads again.
	 */
	public static ArrayList<Cinema> getFavouriteCinemas() {
		if(favourite == null || favourite.size() == 0){
			SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getMyContext());
			Gson gson = new Gson();
			ArrayList<Cinema> cinemas;
			favourite = new ArrayList<Cinema>();
			String json = appSharedPrefs.getString(FAV_CINEMAS, null);
			if(json != null){
				Type type = new TypeToken<ArrayList<Cinema>>(){}.getType();
				cinemas = gson.fromJson(json, type);
				for (Cinema item : cinemas) {
					if(item != null && ! favourite.contains(item))
						favourite.add(item);
				}
			}
		}
		return favourite;
	}
	
	/**
	 * Sets favourite to 1 or 0 on each given cinema by id, changing those objects. Returns every
	 * input cinema, in input order.
	 */
	public static ArrayList<Cinema> getFavouriteCinemasHere(ArrayList<Cinema> items){
		ArrayList<Cinema> fav = getFavouriteCinemas();
		ArrayList<Cinema> filtred = new ArrayList<Cinema>();
		for (Cinema item : items) {
			item.favourite = 0;
			for (Cinema cinema : fav) {
				if(item.id == cinema.id){
					item.favourite = 1;
				}
			}
			filtred.add(item);
		}
		return filtred;
	}
	
	/**
	 * Writes the whole favourite list as JSON under FAV_CINEMAS; commit writes synchronously.
	 */
	public static void saveFavouriteCinemas(){
		  SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getMyContext());
		  SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		  Gson gson = new Gson();
		  String json = gson.toJson(favourite);
		  prefsEditor.putString(FAV_CINEMAS, json);
		  prefsEditor.commit();
	}
	
	/**
	 * indexOf compares by id, so one element is removed, the first with that id. Only memory
	 * changes; saveFavouriteCinemas must follow to persist it.
	 */
	public static void removeME(Cinema cinema){
		int index = -1;
		for (Cinema fav : favourite) {
			if(fav.id == cinema.id){
				index = favourite.indexOf(fav);
			}
		}
		if(index > -1)
			favourite.remove(index);
	}
		
	public static void DeleteAllFavourites(){
		favourite.clear();
		saveFavouriteCinemas();
	}
	
	/**
	 * The given list itself becomes the favourite list, so later changes to it are shared.
	 */
	public static void saveFavouriteCinemas(ArrayList<Cinema> items){
		favourite = items;
		saveFavouriteCinemas();
	}
	
	/**
	 * Gives the matching favourite as JSON, or null when no favourite has that id.
	 */
	public static String getFavouriteCinema(int id){
		getFavouriteCinemas();
		Gson gson = new Gson();
		for (Cinema cinema : favourite) {
			if(cinema.id == id){
				return gson.toJson(cinema);
			}
		}
		return null;
	}
	
	
	/**
	 * Ids 1, 5 and 9 give "1,5,9"; a single id gives just that id, and no favourites give "".
	 */
	public static String getFavouriteIds(){
		getFavouriteCinemas();
		if(favourite.size() == 0){
			return "";
		}else if(favourite.size() == 1){
			return String.valueOf(favourite.get(0).id);
		}else{
			StringBuilder sb = new StringBuilder();
			sb.append(favourite.get(0).id);
			for (int i = 1; i < favourite.size(); i++) {
				sb.append(",").append(favourite.get(i).id);
			}
			return sb.toString();
		}
	}
	
}
