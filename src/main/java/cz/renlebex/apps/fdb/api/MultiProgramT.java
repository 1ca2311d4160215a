/*
 * Loads TV programme listings for several stations on one date by combining an in-memory table,
 * DataCache and a network download. getPrograms works out which station ids must be downloaded and
 * fills the rest from cache. The missing ids go to saveOfflineProgram, which builds the query and
 * hands the downloaded XML to parseOff. parseOff writes each station's list to DataCache and
 * returns the lists keyed by station id. The static timelineProgram and lastInCache are shared by
 * all instances and record the last merged result and its date; the remaining static helpers
 * supply connectivity checks and date lists.
 */
package cz.renlebex.apps.fdb.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.TvTimeline;
import cz.renlebex.apps.fdb.data.DataCache;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.acra.ACRA;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MultiProgramT extends BaseParser {

	/**
	 * Shared by every instance; holds the last result of getPrograms keyed by station id and is
	 * reused, reloaded or rebuilt on each call.
	 */
	public static Hashtable<Integer, ArrayList<Program>> timelineProgram;
	public final static int numberOfDays = 4;
	/**
	 * Date of the last getPrograms call; an equal requested date lets the in-memory
	 * timelineProgram be reused instead of reloading it from DataCache.
	 */
	public static String lastInCache = "";

	/**
	 * Set by saveOfflineProgram before parsing, because parseOff passes it to DataCache.setProgram
	 * for each station.
	 */
	private String datum;
	/**
	 * Used by getPrograms to format today's date so it can be compared with the requested date
	 * string.
	 */
	private final static SimpleDateFormat mDate = new SimpleDateFormat(
			"yyyy-MM-dd");

	// Check online.
	public static final boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Check Network connection.
		NetworkInfo network_info = cm.getActiveNetworkInfo();

		// No active network gives false; a network that is still connecting already counts as
		// online.
		if (network_info != null) {
			 return network_info.isConnectedOrConnecting();
		} else {
			return false;
		}
	}

	/**
	 * Pripravi pole o dana pro nasledujicich number dni
	 * 
	 * @param number
	 *            Int
	 * @return ArrayList<String> Dny pro nasledujicich number dni
	 */
	public static ArrayList<String> getDays(int number) {
		ArrayList<String> days = new ArrayList<String>(number);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Starts at the current day and adds one day per step, so getDays(3) gives today, tomorrow
		// and the day after as yyyy-MM-dd strings; number 0 gives an empty list.
		Calendar date = Calendar.getInstance();
		for (int i = 0; i < number; i++) {
			days.add(format.format(date.getTime()));
			date.add(Calendar.DATE, 1);
		}
		return days;
	}

	/**
	 * Vybere id stanic a vytvori z nich string vsechny elementy oddeleny
	 * carkou.
	 * 
	 * @param array
	 *            Arraylist obsahujici pouze oblibene
	 * @return String Seznam id Stanic oddeleny carou.
	 */
	private String arrayToString(ArrayList<Integer> array) {
		// Joins the ids with commas and no trailing separator, for example [5, 12, 7] becomes
		// "5,12,7"; the empty and single-element cases return early.
		if (array.size() == 0) {
			return "";
		}
		if (array.size() == 1) {
			return String.valueOf(array.get(0));
		}
		StringBuilder str = new StringBuilder();
		str.append(array.get(0));
		for (int j = 1; j < array.size(); j++) {
			str.append(",");
			str.append(array.get(j));
		}
		return str.toString();
	}

	/**
	 * Do not use directly - use getPrograms
	 * 
	 */
	public Hashtable<Integer, ArrayList<Program>> saveOfflineProgram(
			ArrayList<Integer> array, String datum) {

		// Null means nothing was fetched, whether the id list is empty or the device is offline;
		// getPrograms then keeps its cached entries.
		if (array == null || array.size() <= 0 || !isOnline(MyApp.getMyContext()))
			return null;
		this.datum = datum;
		String encodedDatum;
		encodedDatum = encodeString(datum);
		// The requested stations go into the all parameter as a comma-separated id list, and the
		// date is passed through encodeString first.
		String queryString = "?user=" + user + "&key=" + getHash()
				+ "&akce=11&full=2&all=" + arrayToString(array) + "&datum="
				+ encodedDatum;

		// If XMLRetriever has already recorded an error, no request is made; getPrograms resets
		// that error at the start of each run.
		if (!XMLRetriever.isError()) {
			return parseOff(XMLRetriever.getXML(queryString, ltimestamp),
					array.size());
		} else {
			return null;
		}
	}

	/**
	 * Walks pull-parser events one at a time. A programme start tag creates a new Program and a
	 * station start tag creates a new list. Text is assigned only while entity is "programme".
	 */
	protected Hashtable<Integer, ArrayList<Program>> parseOff(String downXML,
			int stationsize) {
		Program program = new Program();
		String entity = "";
		// -1 means no id has been read yet; a station closing with this value is neither cached
		// nor returned.
		int station_id = -1;
		String tag = null;
		ArrayList<Program> programs = new ArrayList<Program>();
		Hashtable<Integer, ArrayList<Program>> multipleProgram = new Hashtable<Integer, ArrayList<Program>>(
				stationsize);
		// Generate a new XML pull parser.
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			// We are not using any namespaces.
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();

			// Parse the downloaded XML data using the text reader.
			xpp.setInput(new StringReader(downXML));

			// Find first parsing event.
			int eventType = xpp.getEventType();

			// Go through the elements, each tag has an event, until there are
			// no more tags left to process.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {

				} else if (eventType == XmlPullParser.START_TAG) {
					tag = xpp.getName();
					// program
					if (tag.equals("programme")) {
						program = new Program();
						entity = "programme";
						// novy program
					} else if (tag.equals("station")) {
						// Each station element gets a fresh list, so programmes are grouped under
						// the station that encloses them.
						programs = new ArrayList<Program>();
						entity = "station";
						final int attributeCount = xpp.getAttributeCount();
						if (attributeCount > 0) {
							for (int ii = 0; ii < attributeCount; ii++) {
								// id
								if (xpp.getAttributeName(ii).equals("id")) {
									try {
										station_id = Integer.parseInt(xpp
												.getAttributeValue(ii));
									} catch (NumberFormatException e) {
										Log.e(getClass().getSimpleName(),
												"Chyba při atributu id");
									}
								}
							}
						}
					}

				}

				// End tag.
				else if (eventType == XmlPullParser.END_TAG) {
					tag = xpp.getName();
					// Appends the finished Program to the current station's list and clears
					// entity, so later text is ignored until the next programme opens.
					if (tag.equals("programme") && program != null) {
						programs.add(program);
						entity = "";
					} else if (tag.equals("station")) {
						// ulozit aktualni stanci
						if (station_id != -1) {
							// Each station is cached for this date as soon as its element closes,
							// so stations that finished earlier are already stored if parsing
							// fails later.
							DataCache.setProgram(programs, station_id, datum);

							if (multipleProgram != null)
								multipleProgram.put(station_id, programs);
						}
						entity = "";
					}

					// Clearing tag keeps text between elements, such as whitespace after a closing
					// tag, from overwriting the last field.
					tag = null;
				}

				else if ((eventType == XmlPullParser.TEXT) && (tag != null)
						&& entity.equals("programme")) {
					// A non-numeric value for a numeric field is logged and that field keeps its
					// earlier value. A rating of 75 is stored as 7.5.
					try {
						if (tag.equals("id")) {
							program.id = Integer.parseInt(xpp.getText());
						} else if (tag.equals("startdate")) {
							program.startdate = xpp.getText();
						} else if (tag.equals("starttime")) {
							program.setStartTime(xpp.getText());
						} else if (tag.equals("enddate")) {
							program.enddate = xpp.getText();
						} else if (tag.equals("endtime")) {
							program.setEndTime(xpp.getText());
						} else if (tag.equals("film")) {
							program.film.id = Integer.parseInt(xpp.getText());
						} else if (tag.equals("rating")) {
							program.film.rating = Integer.parseInt(xpp
									.getText()) / 10.0;
						} else if (tag.equals("title")) {
							program.film.title = xpp.getText();
						} else if (tag.equals("year")) {
							program.film.setYear(xpp.getText());
						} else if (tag.equals("image")) {
							program.film.setImage(xpp.getText());
						} else if (tag.equals("note")) {
							program.note = xpp.getText();
						} else if (tag.equals("caption")) {
							program.caption = xpp.getText();
						} else if (tag.equals("type")) {
							program.type = Integer.parseInt(xpp.getText());
						}
					} catch (NumberFormatException e) {
						Log.e(getClass().getSimpleName(),
								"Chyba při parsování :" + xpp.getText()
										+ " jako: " + tag);
					}
				}

				eventType = xpp.next();
			}
		}
		// Log error in case of failure.
		catch (XmlPullParserException e) {
			// After any parse or I/O failure, the stations completed before the error are still
			// returned.
			Log.e("Error ", "XmlPullParserException");
		} catch (IOException e) {
			Log.e("Error", "IOException");
		}
		catch (NullPointerException e) {
			Log.e(tag, "NullPointerException");
    		e.printStackTrace();
            // NullPointerExceptions are also reported through ACRA as silent exceptions instead of
            // being rethrown.
            ACRA.getErrorReporter().handleSilentException(e);
		}

		// Never null, but possibly empty.
		return multipleProgram;
	}



	/**
	 * Ziska seznam programu pro vice stanic ve vyuziti DataCache (program cache
	 * )
	 * 
	 * @param array
	 *            Arraylist oblibenych
	 * @return Hashtable programu
	 */
	public Hashtable<Integer, ArrayList<Program>> getPrograms(
			ArrayList<Integer> array, String datum, TvTimeline.ProgramGetTask task) {
		// Clears any earlier download error so that saveOfflineProgram can try again during this
		// run.
		XMLRetriever.resetError();
		
		// Nacitat z cache pouze, pokud neni nic nacteno nebo se zmenil datum.
		if (timelineProgram != null && (timelineProgram.size() <= 0 || lastInCache.equals(datum))) {
			// Reached when the table is empty or was built for this same date. An empty table is
			// replaced by one sized to the request; otherwise the in-memory result is kept. Every
			// other case, including a null table, loads the table that DataCache holds for this
			// date.
			if (timelineProgram.size() == 0)
				timelineProgram = new Hashtable<Integer, ArrayList<Program>>(
						array.size());
		} else
			timelineProgram = DataCache.getMultiProgram(datum);

		// update % progress
		if (task != null)
			task.doProgress(20);

		// Ids whose programmes must be downloaded rather than read from DataCache.
		ArrayList<Integer> SD_miss;
		// A forced refresh happens only when a task is given, the date is today, the device is
		// online and DataCache.notPresent(datum) is true. Then every requested station is
		// downloaded into an empty table. Otherwise DataCache.multipleProgram returns the ids to
		// download.
		if (task != null && datum.equals(mDate.format(new Date())) && MultiProgramT.isOnline(MyApp.getMyContext()) && (DataCache.notPresent(datum))) {
			SD_miss = array;
			timelineProgram = new Hashtable<Integer, ArrayList<Program>>(
					array.size());
			Log.i("Timeline", "update data");
		} else
			SD_miss = DataCache.multipleProgram(array, datum);

		// Stations that are neither in the table already nor due for download are read one at a
		// time from DataCache.
		for (Integer id : array) {
			if (!timelineProgram.containsKey(id) && !SD_miss.contains(id)) {
				timelineProgram.put(id, DataCache.getProgram(id, datum));
			}
		}

		if (SD_miss.size() > 0) {

			// update % progress
			if (task != null)
				task.doProgress(50);

			Hashtable<Integer, ArrayList<Program>> multip = saveOfflineProgram(
					SD_miss, datum);
			// A null or empty download leaves the table as it is; downloaded stations replace any
			// entries with the same id.
			if (multip != null && multip.size() != 0)
				timelineProgram.putAll(multip);

		}

		// nastavit novy, aktualni Cache
		if (task != null)
			task.doProgress(70);

		// Stores the merged table for this date and records the date, so the next call with the
		// same date can reuse it.
		DataCache.setMultiProgram(timelineProgram, datum);
		lastInCache = new String(datum);
		return timelineProgram;
	}

	/**
	 * The three callbacks are empty because parseOff runs its own pull loop.
	 */
	@Override
	protected void ElementStart(String tag, XmlPullParser xpp) {
	}

	@Override
	protected void ElementEnd(String tag) {
	}

	@Override
	protected void ElementText(String tag, XmlPullParser xpp) {
	}

	/**
	 * Vytvori arrayList
	 * 
	 * @return Arraylist obsahujici 13 dnu pro vyber data.
	 */
	public static ArrayList<Datum> getDatumList() {
		// Builds 13 entries. The first two are three and two days ago, labelled with weekday and
		// day.month. Then come fixed labels for yesterday, today and tomorrow, followed by eight
		// days from today+2 to today+9. Each entry pairs its label with the yyyy-MM-dd date.
		ArrayList<Datum> arrayDatum = new ArrayList<Datum>();

		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateformat2 = new SimpleDateFormat("EEEE d.M.");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -4);

		for (int i = 0; i < 2; i++) {
			cal.add(Calendar.DATE, 1);

			arrayDatum.add(new Datum(dateformat2.format(cal.getTime()),
					dateformat.format(cal.getTime())));
		}

		// The calendar restarts from now, so the three fixed labels fall on exactly yesterday,
		// today and tomorrow.
		cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		arrayDatum.add(new Datum("Včera", dateformat.format(cal.getTime())));
		cal.add(Calendar.DATE, 1);
		arrayDatum.add(new Datum("Dnes", dateformat.format(cal.getTime())));
		cal.add(Calendar.DATE, 1);
		arrayDatum.add(new Datum("Zítra", dateformat.format(cal.getTime())));

		for (int i = 5; i < 13; i++) {
			cal.add(Calendar.DATE, 1);

			arrayDatum.add(new Datum(dateformat2.format(cal.getTime()),
					dateformat.format(cal.getTime())));
		}
		return arrayDatum;
	}

}
