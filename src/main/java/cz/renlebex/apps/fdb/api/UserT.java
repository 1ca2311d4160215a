/*
 * Wraps the account-bound server actions: login checks, registration, comments, ratings, seen/want
 * flags and the user's film lists. Each action is built as a query string and sent through
 * XMLRetriever.getXML. Login state lives in static fields mirrored to Preferences. verifyUser()
 * lazily loads those fields and turns a stored plain password into its MD5 form, so every public
 * action calls it first and then signs the request with getUserHash. Replies are either short
 * prefixed strings checked directly or XML read by pull-parser loops that track the current
 * element in subel and the enclosing record in current; results come back as int status codes or
 * as objects carrying one.
 */
package cz.renlebex.apps.fdb.api;

import android.util.Log;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All members used by the actions are static and share the login cache below, so no instance is
 * needed to call them.
 */
public class UserT extends BaseParser {
		
	/**
	 * Results of registerUser; besides these two it may also return a server-supplied message or
	 * an empty string.
	 */
	public static final String REG_IO = "ioerror";
	public static final String REG_OK = "regok";
	
	/**
	 * Status codes returned by the int-returning actions and stored in the mLoginState of
	 * UserRating and UserFilmMeta. setRating, setSeen and setWant return them in the same int as
	 * their real result.
	 */
	public static final int VERIFY_BAD = 666;
	public static final int VERIFY_IOE = 404;
	public static final int VERIFY_NOLOG = 101;
	public static final int VERIFY_OK = 201;
	public static final int VERIFY_OKLOG = 222;
	
	/**
	 * Cached copies of the stored login; null means not yet read from Preferences, which
	 * verifyUser() does on demand. heslo holds a plain password only until verifyUser() converts
	 * it; after that it is "" and hesloMD5 carries the password.
	 */
	protected static String email;
	protected static String heslo;
	protected static String hesloMD5;
	
	protected static boolean valid = false;
	
	/**
	 * Empties both caches and their stored values; afterwards verifyUser() returns VERIFY_NOLOG
	 * because email is "".
	 */
	public static void clearData(){
		saveLoginData("", "");
		saveMD5LoginData("", "");
	}
	
	/**
	 * Goes through verifyUser(), so it can also load and rewrite the stored login as a side
	 * effect.
	 */
	public static boolean isLogged(){
		return verifyUser() == VERIFY_OKLOG;
	}
	
	/**
	 * Writes each value to Preferences only when it differs from the cached one; a null cache
	 * always counts as different, so the first call always persists.
	 */
	protected static void saveLoginData(String email, String heslo){		
		if(UserT.email == null || !UserT.email.equals(email)){
			Preferences.setEmail(MyApp.getMyContext(), email);
			UserT.email = email;			
		}
		if(UserT.heslo == null || !UserT.heslo.equals(heslo)){
			Preferences.setPassword(MyApp.getMyContext(), heslo);
			UserT.heslo = heslo;			
		}
	}
	
	/**
	 * Stores the email and an already hashed password, here named heslo. It blanks the plain
	 * password both in Preferences and in the cache, so only the MD5 form remains.
	 */
	protected static void saveMD5LoginData(String email, String heslo){		
		if(UserT.email == null || !UserT.email.equals(email)){
			Preferences.setEmail(MyApp.getMyContext(), email);
			UserT.email = email;			
		}
		// Blanking the stored plain password here as well keeps it from surviving when the hash
		// changes.
		if(hesloMD5 == null || !hesloMD5.equals(heslo)){
			Preferences.setPassword(MyApp.getMyContext(), "");
			Preferences.setMD5Password(MyApp.getMyContext(), heslo);
			hesloMD5 = heslo;			
		}
		// Runs even when the hash is unchanged, so a cached plain password is always dropped.
		if(UserT.heslo == null || !UserT.heslo.equals("")){
			Preferences.setPassword(MyApp.getMyContext(), "");
			UserT.heslo = "";
		}
	}

	/**
	 * Builds the signed part of a request: the getHash() output, the URL-encoded email and a
	 * 32-character userkey made of four 8-character slices of two MD5 digests. An empty password
	 * means the cached hesloMD5 is used, so it must already be loaded; any other password is
	 * hashed here.
	 */
	protected static String getUserHash(String email, String password){
		String timehash = getHash();
		String md5_pass;
		if(password.equals("")){
			md5_pass = hesloMD5;	
		} else {
			md5_pass = md5(password);
		}		
		// Seconds from the inherited millisecond ltimestamp, the same value later passed to
		// getXML; e.g. 12345678 ms gives "12345".
		String timestamp = String.valueOf(ltimestamp / 1000L);
		String hash1, hash2;
		hash1 = md5(md5(timestamp) + "cz" + email + "fdb");
		hash2 = md5("cz" + timestamp + "fdbmobile" + md5_pass);		
		
		// The slices hash1[0..8), hash2[6..14), hash2[11..19) and hash1[8..16) are joined in that
		// order; the two hash2 slices overlap by three characters.
		return timehash + "&email=" + encodeString(email) + "&userkey=" + hash1.substring(0, 8) 
				+ hash2.substring(6, 14) + hash2.substring(11, 19) + hash1.substring(8, 16);		
	}
	
	/**
	 * Offline check that never contacts the server. It fills any null cache from Preferences and
	 * migrates a non-empty plain password to its MD5 form. It reports VERIFY_OKLOG when an email
	 * and either password form exist.
	 */
	public static int verifyUser(){
		if(user == null){
			user = Preferences.getUser(MyApp.getMyContext());
		}
		if(email == null){
			email = Preferences.getEmail(MyApp.getMyContext());
		}
		if(heslo == null){
			heslo = Preferences.getPassword(MyApp.getMyContext());
		}
		if(hesloMD5 == null){
			hesloMD5 = Preferences.getMD5Password(MyApp.getMyContext());
		}		
		// After this step heslo is always "", so later getUserHash(email, heslo) calls fall back
		// to hesloMD5.
		if(!heslo.equals("")){
			saveMD5LoginData(email, md5(heslo));
		}
		// Either password form is enough; an empty email alone means not logged in.
		if (email.equals("") || (hesloMD5.equals("") && heslo.equals(""))){
			return VERIFY_NOLOG;
		} else {
			return VERIFY_OKLOG;
		}
	}
	
	/**
	 * Online login: signs with the given email and password, sends akce=41 and accepts only the
	 * exact reply "OK". On success the password is stored as MD5 and the cache reloaded. Otherwise
	 * XMLRetriever.isError() separates a transport failure (VERIFY_IOE) from a rejection
	 * (VERIFY_BAD).
	 */
	public static int verifyUser(String email, String password){
		int retval = 0;
		if(user == null){
			user = Preferences.getUser(MyApp.getMyContext());
		}		
		
		String searchString = "?user=" + user + "&key=" + getUserHash(email, password) + "&akce=41";
		String xml = XMLRetriever.getXML(searchString, ltimestamp);
		
		if (xml.equals("OK")){			
			// An empty password keeps the current hesloMD5, matching how getUserHash signed the
			// request.
			saveMD5LoginData(email, password.equals("") ? hesloMD5 : md5(password));
			verifyUser();
			retval = VERIFY_OK;		
		} else {
			if (XMLRetriever.isError()){
				retval = VERIFY_IOE; 
			} else {
				retval = VERIFY_BAD;
			}		
		}	
		
		return retval;
	}
	
	/**
	 * Sends nick and email with akce=39, signed with getHash() alone because no password exists
	 * yet. The reply is split on ';'. "OK;<hash>" stores the hash as the MD5 password and returns
	 * REG_OK. Fewer than two parts returns REG_IO, a three-part reply that is not OK returns its
	 * third part, and any other reply returns "".
	 */
	public static String registerUser(String nick, String email){
		// Called only to load user and the login cache before the request.
		verifyUser();
		String searchString = "?user=" + user + "&key=" + getHash() + "&akce=39" + "&login=" + encodeString(nick) 
			 + "&email=" + encodeString(email);
		String xml = XMLRetriever.getXML(searchString, ltimestamp);
		// only the status part; the response also carries the password hash
		Log.i("REG", xml.split(";")[0]);
		String[] parts = xml.split(";");

		String retval = "";
		// E.g. "OK;" splits to just ["OK"] because String.split drops trailing empty strings, so
		// it ends as REG_IO.
		if(parts.length < 2){ /* error */
			retval = REG_IO;
		} else {
			if (parts[0].equals("OK") && parts[1].length() > 0){			
				saveMD5LoginData(email, parts[1]);
				retval = REG_OK;		
			} else {
				// E.g. "Error;x;message" yields "message", while "Error;x" yields "".
				if(parts.length == 3){
					retval = parts[2]; /* error */
				}
			}
		}	
		
		return retval;
	}
	
	/**
	 * Returns null when not logged in. Otherwise it posts a new comment for film id with idk=0,
	 * passing title and text through encodeBase64 and then encodeString, and parses the returned
	 * XML into a Comment.
	 */
	public static Comment addComment(int id, String title, String text){
		if(verifyUser() == VERIFY_NOLOG){			
			return null;
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) 
			 								+ "&akce=53&co=add&film=" + id + "&idk=0&base64=1&title=" 
			 								+ encodeString(encodeBase64(title)) + "&text=" + encodeString(encodeBase64(text));
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			Log.i("ADDCOM", xml);
			return parseComment(xml);
		}
	}
	
	/**
	 * Same request as addComment but with co=edit and idk set to the comment's id.
	 */
	public static Comment editComment(int film_id, int id, String title, String text){
		if(verifyUser() == VERIFY_NOLOG){			
			return null;
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) 
			 								+ "&akce=53&co=edit&film=" + film_id + "&idk=" + id 
			 								+ "&base64=1&title=" + encodeString(encodeBase64(title)) 
			 								+ "&text=" + encodeString(encodeBase64(text));
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			Log.i("EDITCOM", xml);
			return parseComment(xml);
		}
	}
	
	/**
	 * Returns a new Comment whose id is set only when the reply starts with "D#", so callers can
	 * compare it with the id they asked to delete.
	 */
	public static Comment deleteComment(int film_id, int id){
		if(verifyUser() == VERIFY_NOLOG){			
			return null;
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) 
			 								+ "&akce=53&co=del&film=" + film_id + "&idk=" + id;
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			Log.i("DELETE", xml);
			Comment retval = new Comment();
			if(xml.startsWith("D#")){
				retval.id = id;
			}
			return retval;
		}
	}
	
	/**
	 * Always returns a UserRating. Its state is VERIFY_NOLOG, VERIFY_BAD on either exact rejection
	 * reply, VERIFY_IOE on transport error, or whatever parseFilmRating sets.
	 */
	public static UserRating getFilmRating(int id){
		UserRating retval;
		if(verifyUser() == VERIFY_NOLOG){			
			retval = new UserRating(VERIFY_NOLOG);
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) + "&akce=40&film=" + id;
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			// The rejection strings are checked before isError(), so a rejection is reported as
			// VERIFY_BAD whatever the error flag says.
			if(xml.equals("Error;Spatny userkey") || xml.equals("Error;Spatny email")){
				retval =  new UserRating(VERIFY_BAD);
			} else {
				if (XMLRetriever.isError()){
					retval =  new UserRating(VERIFY_IOE);
				} else {
					retval = parseFilmRating(xml);
				}
			}
		}
		return retval;
	}
	
	/**
	 * Reads id, title, text, date, nick and rating only from elements inside <comment> and stops
	 * at its closing tag. Parse errors are logged and the partly filled Comment is returned, so a
	 * failure looks the same as missing fields.
	 */
	private static Comment parseComment(String xml){
		Comment comment = new Comment();
		String current = "";
		String subel = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();			
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();			
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
		
				} else if(eventType == XmlPullParser.START_TAG) {
					subel = xpp.getName();
					if (subel.equals("comment")){
						current = "comment";
					} 
				} else if(eventType == XmlPullParser.END_TAG) {
					String name = xpp.getName();
					if (name.equals("comment")){
						break;
					} 
					// Clearing subel on every end tag puts whitespace between elements outside any
					// field. Whitespace right after a start tag arrives with the parent's name,
					// which matches no field.
					subel = null;
				} else if(eventType == XmlPullParser.TEXT) {
					if(subel != null && current.equals("comment")){
						if(subel.equals("id")){
							comment.id = Integer.parseInt(xpp.getText());
						} else if(subel.equals("title")){
							comment.title = xpp.getText();
						} else if(subel.equals("text")){
							comment.text = xpp.getText();
						} else if(subel.equals("date")){
							comment.date = xpp.getText();
						} else if(subel.equals("nick")){
							comment.user = xpp.getText();
						} else if(subel.equals("rating")){
							comment.rating = Integer.parseInt(xpp.getText());
						} 
					}				
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e)  {
			Log.e("Error ", "XmlPullParserException");
		} catch (IOException e) {
			Log.e("Error", "IOException");
		}
		return comment;		
	}	
	
	/**
	 * Starts as VERIFY_OK and fills hodnoceni, videt and videl from direct <root> children through
	 * the setters. An optional nested <comment> is attached as komentar when it closes. Parse
	 * exceptions switch the state to VERIFY_IOE but keep the fields read so far.
	 */
	private static UserRating parseFilmRating(String xml){
		UserRating rating = new UserRating(VERIFY_OK);
		Comment comment = new Comment();
		String current = "";
		String subel = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();			
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();			
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
		
				} else if(eventType == XmlPullParser.START_TAG) {
					subel = xpp.getName();
					if (subel.equals("root")){
						current = "root";
					} else if (subel.equals("comment")){
						current = "comment";
					} 
				} else if(eventType == XmlPullParser.END_TAG) {
					String name = xpp.getName();
					if (name.equals("root")){
						break;
					} else if (name.equals("comment")){
						rating.komentar = comment;
						// Going back to "root" lets rating fields that follow the comment still be
						// read.
						current = "root";
					} 
					subel = null;
				} else if(eventType == XmlPullParser.TEXT) {				
					if(subel != null){
						if(current.equals("root")){
							if(subel.equals("hodnoceni")){
								rating.setRating(Integer.parseInt(xpp.getText()));
							} else if(subel.equals("videt")){
								rating.setChce(Integer.parseInt(xpp.getText()));
							} else if(subel.equals("videl")){
								rating.setVidel(Integer.parseInt(xpp.getText()));
							}
						} else if(current.equals("comment")){
							if(subel.equals("id")){
								comment.id = Integer.parseInt(xpp.getText());
							} else if(subel.equals("title")){
								comment.title = xpp.getText();
							} else if(subel.equals("text")){
								comment.text = xpp.getText();
							} else if(subel.equals("nick")){
								comment.user = xpp.getText();
							} else if(subel.equals("date")){
								comment.date = xpp.getText();
							} else if(subel.equals("user_id")){
								comment.user_id = Integer.parseInt(xpp.getText());
							} 
						}
					} 				
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("Error ", "XmlPullParserException");
			rating.mLoginState = VERIFY_IOE;
		} catch (IOException e) {
			Log.e("Error", "IOException");
			rating.mLoginState = VERIFY_IOE;
		}
		return rating;		
	}
	
	/**
	 * Returns VERIFY_NOLOG or VERIFY_IOE as status codes. Otherwise it returns the requested
	 * rating when the reply starts with "E#", "N#" or "D#", and -1 for any other reply.
	 */
	public static int setRating(int id, int rating){
		if(verifyUser() == VERIFY_NOLOG){			
			return VERIFY_NOLOG;
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) + "&akce=50&film=" + id + "&star=" + rating;
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			if (XMLRetriever.isError()){
				return VERIFY_IOE;
			} else {
				int retval = -1; 
				if(xml.startsWith("E#")){
					retval = rating;
				} else if(xml.startsWith("N#")){
					retval = rating;
				} else if(xml.startsWith("D#")){
					retval = rating;
				} 
				return retval;
			}
		}
	}
	
	/**
	 * Sends the seen flag with akce=51 and maps the exact replies "V#0" and "V#1" to 0 and 1. Any
	 * other reply gives -1, and VERIFY_NOLOG or VERIFY_IOE are the remaining outcomes.
	 */
	public static int setSeen(int id, int state){
		if(verifyUser() == VERIFY_NOLOG){			
			return VERIFY_NOLOG;
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) + "&akce=51&film=" + id + "&videl=" + state;
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			if (XMLRetriever.isError()){
				return VERIFY_IOE;
			} else {
				if(xml.equals("V#0")){
					return 0;
				} else if(xml.equals("V#1")){
					return 1;
				}
				return -1; 
			}
		}
	}
	
	/**
	 * Same reply handling as setSeen, for the videt flag sent with akce=52.
	 */
	public static int setWant(int id, int wnt){
		if(verifyUser() == VERIFY_NOLOG){			
			return VERIFY_NOLOG;
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) + "&akce=52&film=" + id + "&videt=" + wnt;
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			if (XMLRetriever.isError()){
				return VERIFY_IOE;
			} else {
				if(xml.equals("V#0")){
					return 0;
				} else if(xml.equals("V#1")){
					return 1;
				}
				return -1; 
			}
		}
	}
	
	/**
	 * Fetches a page of the seen list with akce=65, starting at from with up to limit items in the
	 * given order. A non-empty search is added base64-encoded. Status handling mirrors
	 * getFilmRating, and the XML goes to parseSeen.
	 */
	public static UserFilmMeta getSeen(int from, int limit, String search, int order){
		UserFilmMeta retval;
		if(verifyUser() == VERIFY_NOLOG){			
			retval = new UserFilmMeta(VERIFY_NOLOG);
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) + "&akce=65&from=" + from + "&order=" + order + "&limit=" + limit;
			if(search != null && !search.equals("")){
				searchString += "&base64=1&search=" + encodeString(encodeBase64(search));
			}
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			if(xml.equals("Error;Spatny userkey") || xml.equals("Error;Spatny email")){
				retval =  new UserFilmMeta(VERIFY_BAD);
			} else {
				if (XMLRetriever.isError()){
					retval =  new UserFilmMeta(VERIFY_IOE); 
				} else {
					retval = parseSeen(xml);
				}	
			}
		}
		return retval;
	}
	
	/**
	 * Builds UserFilm records from <film> elements. Nested <tv> entries become FilmInTv and
	 * <cinema> entries become Cinema, each attached when it closes; count comes from the root's
	 * count attribute. On a parse exception the films finished so far are returned with
	 * VERIFY_IOE.
	 */
	private static UserFilmMeta parseSeen(String xml) {
		UserFilm film = null;
		FilmInTv station = null;
		Cinema cinema = null;
		int count = 0;
		String current = "";
		String subel = null;	
		ArrayList<UserFilm> retvalue = new ArrayList<UserFilm>();
		
		// Read once before parsing and used only when the TV-time filter preference is on.
		ArrayList<Integer> station_filter = StationT.getFavouriteIds();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();			
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();			
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
		
				} else if(eventType == XmlPullParser.START_TAG) {
					subel = xpp.getName();
					
					if (subel.equals("root")){
						try{
							// A missing attribute gives null, and Integer.parseInt(null) also
							// throws NumberFormatException, so count stays 0.
							count = Integer.parseInt(xpp.getAttributeValue(null, "count"));
						} catch (NumberFormatException nfe){
							// Not a number :(
						}						
					} else if (subel.equals("film")){
						film = new UserFilm();
						current = "film";
					} else if (subel.equals("tv")){
						station = new FilmInTv();
						current = "station";
					} else if (subel.equals("cinema")){
						cinema = new Cinema();
						current = "cinema";
					} 
				} else if(eventType == XmlPullParser.END_TAG) {
					String name = xpp.getName();
					if (name.equals("film")){
						retvalue.add(film);
						current = "";
					} else if(name.equals("tv")){
						if(Preferences.filterTvTimes(MyApp.getMyContext())){
							// An empty favourites list means no filter, so every station is kept;
							// e.g. favourites [3, 7] keep only entries with id 3 or 7.
							if(station_filter.contains(station.id) || station_filter.size() == 0){
								film.addRunTv(station);
							}
						} else {
							film.addRunTv(station);
						}
						// Going back to "film" lets film fields that follow the nested entry still
						// be read.
						current = "film";
					} else if(name.equals("cinema")){
						film.addCinema(cinema);
						current = "film";
					}
					subel = null;
				} else if(eventType == XmlPullParser.TEXT) {
					if(subel != null){
						if(current.equals("film")){
							if(subel.equals("film_id")){
								film.id = Integer.parseInt(xpp.getText());
							} else if(subel.equals("title")){
								film.title = xpp.getText();
							} else if(subel.equals("orig_title")){
								film.orig_title = xpp.getText();
							} else if(subel.equals("image")){
								film.setImage(xpp.getText());
							} else if(subel.equals("year")){
								film.year = Integer.parseInt(xpp.getText());
							} else if(subel.equals("rating")){
								film.userRating.setRating(Integer.parseInt(xpp.getText()));
							} else if(subel.equals("videt")){
								film.userRating.setChce(Integer.parseInt(xpp.getText()));
							} else if(subel.equals("videl")){
								film.userRating.setVidel(Integer.parseInt(xpp.getText()));
							} else if(subel.equals("comment")){
								film.userRating.setIsComment(Integer.parseInt(xpp.getText()));
							}
						} else if(current.equals("station")){
							if(subel.equals("id")){
								station.id = Integer.parseInt(xpp.getText());
							} else if(subel.equals("idt")){
								station.idt = Integer.parseInt(xpp.getText());
							} else if(subel.equals("name")){
								station.name = xpp.getText();
							} else if(subel.equals("image")){
								station.image = xpp.getText();
							} else if(subel.equals("note")){
								station.note = xpp.getText();
							} else if(subel.equals("startdate")){
								station.startdate = xpp.getText();
							} else if(subel.equals("starttime")){
								station.starttime = xpp.getText();
							} else if(subel.equals("enddate")){
								station.enddate = xpp.getText();
							} else if(subel.equals("endtime")){
								station.endtime = xpp.getText();
							}
						} else if(current.equals("cinema")){
							if(subel.equals("id")){
								cinema.id = Integer.parseInt(xpp.getText());
							} else if(subel.equals("web")){
								cinema.web = xpp.getText();
							} else if(subel.equals("name")){
								cinema.name = xpp.getText();
							} else if(subel.equals("city")){
								cinema.city = xpp.getText();
							} else if(subel.equals("adress")){
								cinema.adress = xpp.getText();							
							}
						} 
					} 				
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("Error ", "XmlPullParserException");
			return new UserFilmMeta(VERIFY_IOE, retvalue, count);
		} catch (IOException e) {
			Log.e("Error", "IOException");
			return new UserFilmMeta(VERIFY_IOE, retvalue, count);
		}
		
		return new UserFilmMeta(VERIFY_OK, retvalue, count);
	}
	
	/**
	 * Fetches the want list with akce=62, which takes no order parameter and also sends
	 * CinemaT.getFavouriteIds() as kina. It shares getSeen's status handling and parser.
	 */
	public static UserFilmMeta getWant(int from, int limit, String search){
		UserFilmMeta retval;
		if(verifyUser() == VERIFY_NOLOG){			
			retval = new UserFilmMeta(VERIFY_NOLOG);
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) + "&akce=62&from=" + from
			 														+ "&limit=" + limit + "&kina=" + CinemaT.getFavouriteIds();
			if(search != null && !search.equals("")){
				searchString += "&base64=1&search=" + encodeString(encodeBase64(search));
			}
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			if(xml.equals("Error;Spatny userkey") || xml.equals("Error;Spatny email")){
				retval =  new UserFilmMeta(VERIFY_BAD);
			} else {
				if (XMLRetriever.isError()){
					retval =  new UserFilmMeta(VERIFY_IOE); 
				} else {
					retval = parseSeen(xml);
				}	
			}
		}
		return retval;
	}
	
	/**
	 * Fetches the user's library list with akce=60 and parses it in parseDVD mode 4. In that mode
	 * a combined genres element is ignored and only single genre elements are read.
	 */
	public static UserFilmMeta getFilmoteka(int from, int limit, String search, int order){
		UserFilmMeta retval;
		if(verifyUser() == VERIFY_NOLOG){			
			retval = new UserFilmMeta(VERIFY_NOLOG);
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) + "&akce=60&from=" + from + "&order=" + order + "&limit=" + limit;
			if(search != null && !search.equals("")){
				searchString += "&base64=1&search=" + encodeString(encodeBase64(search));
			}
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			if(xml.equals("Error;Spatny userkey") || xml.equals("Error;Spatny email")){
				retval =  new UserFilmMeta(VERIFY_BAD);
			} else {
				if (XMLRetriever.isError()){
					retval =  new UserFilmMeta(VERIFY_IOE); 
				} else {
					retval = parseDVD(xml, 4);
				}	
			}
		}
		return retval;
	}
	
	/**
	 * Fetches the DVD list with akce=66 and parses it in parseDVD mode 3, which also splits a
	 * combined genres string.
	 */
	public static UserFilmMeta getDVD(int from, int limit, String search, int order){
		UserFilmMeta retval;
		if(verifyUser() == VERIFY_NOLOG){			
			retval = new UserFilmMeta(VERIFY_NOLOG);
		} else {
			String searchString = "?user=" + user + "&key=" + getUserHash(email, heslo) + "&akce=66&from=" + from + "&order=" + order + "&limit=" + limit;
			if(search != null && !search.equals("")){
				searchString += "&base64=1&search=" + encodeString(encodeBase64(search));
			}
			String xml = XMLRetriever.getXML(searchString, ltimestamp);
			if(xml.equals("Error;Spatny userkey") || xml.equals("Error;Spatny email")){
				retval =  new UserFilmMeta(VERIFY_BAD);
			} else {
				if (XMLRetriever.isError()){
					retval =  new UserFilmMeta(VERIFY_IOE); 
				} else {
					retval = parseDVD(xml, 3);
				}	
			}
		}
		return retval;
	}
	
	/**
	 * Like parseSeen but without nested entries; besides the base film fields it fills
	 * film.userLibrary from the library elements. Count handling and error returns match
	 * parseSeen.
	 */
	private static UserFilmMeta parseDVD(String xml, int genres_mode){ /* 3 - dvd, 4 - filmoteka */
		UserFilm film = null;
		int count = 0;
		String current = "";
		String subel = null;	
		ArrayList<UserFilm> retvalue = new ArrayList<UserFilm>();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();			
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();			
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
		
				} else if(eventType == XmlPullParser.START_TAG) {
					subel = xpp.getName();
					if (subel.equals("root")){
						try{
							count = Integer.parseInt(xpp.getAttributeValue(null, "count"));
						} catch (NumberFormatException nfe){
							// Not a number :(
						}						
					} else if (subel.equals("film")){
						film = new UserFilm();
						current = "film";
					} 
				} else if(eventType == XmlPullParser.END_TAG) {
					String name = xpp.getName();
					if (name.equals("film")){
						retvalue.add(film);
						current = "";
					}
					subel = null;
				} else if(eventType == XmlPullParser.TEXT) {
					if(subel != null && current.equals("film")){
						if(subel.equals("film_id")){
							film.id = Integer.parseInt(xpp.getText());
						} else if(subel.equals("title")){
							film.title = xpp.getText();
						} else if(subel.equals("orig_title")){
							film.orig_title = xpp.getText();
						} else if(subel.equals("image")){
							film.setImage(xpp.getText());
						} else if(subel.equals("year")){
							film.year = Integer.parseInt(xpp.getText());
						} else if(subel.equals("genres") && genres_mode == 3){
							film.addGenresFromString(xpp.getText());
						} else if(subel.equals("genre")){
							film.addGenre(xpp.getText());							
						} 
						
						else if(subel.equals("sound")){
							// Only this exact entity text is removed; e.g. "CZ&nbsp;5.1" becomes
							// "CZ5.1".
							String unentityString = xpp.getText().replace("&nbsp;", "");
							film.userLibrary.sound = unentityString;
						} else if(subel.equals("titles")){
							String unentityString = xpp.getText().replace("&nbsp;", "");
							film.userLibrary.subtitles = unentityString;
						} else if(subel.equals("type")){
							film.userLibrary.type = xpp.getText();
						} else if(subel.equals("medium")){
							film.userLibrary.medium = xpp.getText();
						} else if(subel.equals("status")){
							film.userLibrary.status = xpp.getText();
						} else if(subel.equals("edice")){
							film.userLibrary.edice = xpp.getText();
						} else if(subel.equals("pujceno")){
							film.userLibrary.pujceno = Integer.parseInt(xpp.getText());
						} else if(subel.equals("komu")){
							film.userLibrary.komu = xpp.getText();
						} else if(subel.equals("shlednuto")){
							film.userLibrary.shlednuto = Integer.parseInt(xpp.getText());
						} else if(subel.equals("number")){
							film.userLibrary.number = xpp.getText();
						} else if(subel.equals("notice")){
							film.userLibrary.notice = xpp.getText();
						} else if(subel.equals("visible_notice")){
							film.userLibrary.visible_notice = xpp.getText();
						}
					} 				
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("Error ", "XmlPullParserException");
			return new UserFilmMeta(VERIFY_IOE, retvalue, count);
		} catch (IOException e) {
			Log.e("Error", "IOException");
			return new UserFilmMeta(VERIFY_IOE, retvalue, count);
		}
		
		return new UserFilmMeta(VERIFY_OK, retvalue, count);
	}

	/**
	 * The static parsers above run their own loops, so these BaseParser callbacks do nothing here.
	 */
	@Override
	protected void ElementText(String tag, XmlPullParser xpp) {}

	@Override
	protected void ElementEnd(String tag) {}

	@Override
	protected void ElementStart(String tag, XmlPullParser xpp) {}

}
