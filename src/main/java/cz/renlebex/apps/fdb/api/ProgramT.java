/*
 * Fetches TV listings as XML through XMLRetriever and turns them into lists of Run, Since, Tip and
 * Program objects. Each request string carries user, getHash() and an akce value. The Since, Tip
 * and Program lists are first looked up in DataCache, and are downloaded and stored back only when
 * fewer than two items are cached. Three static pull-parser loops (parseRun, parseSince and
 * parseTip) share one pattern: a <tv> start tag opens a new object, text under known child tags
 * fills its fields, and the closing </tv> appends it. Programme lists go instead through the
 * inherited parse and the ElementStart, ElementEnd and ElementText overrides, which share the
 * program, programs and entity fields, so getProgram resets them before parsing.
 */
package cz.renlebex.apps.fdb.api;

import android.util.Log;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.data.DataCache;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProgramT extends BaseParser {


    /**
     * Last list built by getFavouriteSortedRunList, replaced on every call of that method; it is
     * static, so all callers see the same list.
     */
    public static ArrayList<Run> running;

    /**
     * Marks whether the programme callbacks are inside a <programme> element ("programme") or not
     * (empty); ElementText ignores text outside one.
     */
    private String entity;
    /**
     * Programme currently being filled by ElementText; a new one is created at each <programme>
     * start tag.
     */
    Program program;
    /**
     * Result list of getProgram, taken from DataCache or refilled by ElementEnd during parsing.
     */
    ArrayList<Program> programs;
    ArrayList<Station> slist;

    public ProgramT() {
        super();
    }

    /**
     * Only the first parsed run is returned; the result is null when the response yields no
     * complete <tv> element, which includes a parse that fails before the first one closes.
     */
    public Run getStationRun(int station) {
        String searchString = "?user=" + user + "&key=" + getHash() + "&akce=12&id=" + station;
        ArrayList<Run> runlist = parseRun(XMLRetriever.getXML(searchString, ltimestamp));
        return runlist.size() > 0 ? runlist.get(0) : null;

    }

    /**
     * Every running entry, in the order the server sends them, without favourite sorting.
     */
    public ArrayList<Run> getRunList() {
        String searchString = "?user=" + user + "&key=" + getHash() + "&akce=12&special=1";
        return parseRun(XMLRetriever.getXML(searchString, ltimestamp));
    }

    /**
     * Builds the running list with one slot per saved favourite, in favourite order, followed by
     * all non-favourite runs in server order. Example: favourites [A, B, C] and runs for C, X, A
     * give [run A, null, run C, run X]; B keeps a null slot because it has no run, so callers must
     * expect null entries. The result is also stored in the static running field.
     */
    public static ArrayList<Run> getFavouriteSortedRunList() {
        String searchString = "?user=" + user + "&key=" + getHash() + "&akce=12&special=1";
        ArrayList<Station> fav = StationT.getSavedFavouriteArrayList();
        ArrayList<Run> runs = parseRun(XMLRetriever.getXML(searchString, ltimestamp));
        running = new ArrayList<Run>();
        // An empty response yields an empty list with no null placeholders.
        if (runs.size() == 0 || runs == null)
            return running;
        // Pre-filling with nulls lets set() below put each favourite run at its favourite index.
        for (int i = 0; i < fav.size(); i++) {
            running.add(null);
        }

        ArrayList<Run> other = new ArrayList<Run>();

        for (Run run : runs) {
            // contains and indexOf match through Station.equals, so a parsed station carrying only
            // an id matches the saved favourite with the same id.
            if (fav.contains(run.station)) {
                run.station.favourite = 1;
                running.set(fav.indexOf(run.station), run);
            } else
                other.add(run);
        }
        running.addAll(other);
        return running;
    }

    /**
     * Pull-parses a running-list response. Text is used only while inside a <tv> element and while
     * a child start tag is open; END_TAG resets tag to null, so whitespace between elements is
     * never assigned to a field. On an XmlPullParserException or IOException the error is logged
     * and the runs completed so far are returned.
     */
    private static ArrayList<Run> parseRun(String xml) {
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        Run run = null;
        String tag = null;
        String entity = "";
        ArrayList<Run> runlist = new ArrayList<Run>();
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        tag = xpp.getName();
                        if (tag.equals("tv")) {
                            run = new Run();
                            entity = "tv";
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTag = xpp.getName();
                        if (endTag.equals("tv")) {
                            runlist.add(run);
                            entity = "";
                        }
                        tag = null;
                        break;
                    case XmlPullParser.TEXT:
                        if (tag != null && entity.equals("tv")) {
                            if (tag.equals("id")) {
                                // id, name and logo fill the station; the other tags fill the
                                // film, the time span, the state and the two extra time and title
                                // pairs.
                                run.station.id = Integer.parseInt(xpp.getText());
                            } else if (tag.equals("name")) {
                                run.station.name = xpp.getText();
                            } else if (tag.equals("logo")) {
                                run.station.image = xpp.getText();
                            } else if (tag.equals("year")) {
                                run.film.setYear(xpp.getText());
                            } else if (tag.equals("title")) {
                                run.film.title = xpp.getText();
                            } else if (tag.equals("film")) {
                                run.film.id = Integer.parseInt(xpp.getText());
                            } else if (tag.equals("time")) {
                                // The time text holds start and end separated by " - ", which
                                // Run.parseTime splits.
                                run.parseTime(xpp.getText());
                            } else if (tag.equals("state")) {
                                run.state = Integer.parseInt(xpp.getText());
                            } else if (tag.equals("cas1")) {
                                run.time1 = xpp.getText();
                            } else if (tag.equals("title1")) {
                                run.title1 = xpp.getText();
                            } else if (tag.equals("cas2")) {
                                run.time2 = xpp.getText();
                            } else if (tag.equals("title2")) {
                                run.title2 = xpp.getText();
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();

            }
        } catch (XmlPullParserException ex) {
            Log.e("Error ", "XmlPullParserException");
        } catch (IOException ex) {
            Log.e("Error", "IOException");
        }


        return runlist;

    }

    /**
     * Uses the cached list when it holds at least two items. Otherwise it downloads the list with
     * kdy as the od parameter and writes the result back under the same kdy, even when the
     * download yields nothing.
     */
    public static ArrayList<Since> getSinceList(int kdy) {
        ArrayList<Since> items = DataCache.getSince(kdy);
        if(items.size() < 2)
        {
            String searchString = "?user=" + user + "&key=" + getHash() + "&akce=13&od=" + kdy;
            items = parseSince(XMLRetriever.getXML(searchString, ltimestamp));
            DataCache.setSince(items, kdy);
        }


        return items;
    }

    /**
     * Same ordering as getFavouriteSortedRunList: one slot per saved favourite, null where a
     * favourite has no entry, then the rest in server order. The result is not kept in a static
     * field.
     */
    public static ArrayList<Since> getFavouriteSortedSinceList(int kdy) {

        ArrayList<Station> fav = StationT.getSavedFavouriteArrayList();
        ArrayList<Since> sinces = getSinceList(kdy);
        ArrayList<Since> fav2 = new ArrayList<Since>();
        if(sinces == null || sinces.size() == 0)
            return fav2;
        for (int i = 0; i < fav.size(); i++) {
            fav2.add(null);
        }

        ArrayList<Since> other = new ArrayList<Since>();

        for (Since since : sinces) {
            if (fav.contains(since.station)) {
                since.station.favourite = 1;
                fav2.set(fav.indexOf(since.station), since);
            } else {
                // A list read back from the since_ cache may carry an earlier favourite mark.
                since.station.favourite = 0;
                other.add(since);
            }
        }
        fav2.addAll(other);
        return fav2;
    }

    /**
     * Same loop as parseRun, but the station tags carry a tv_ prefix and the two films use the _1
     * and _2 suffixes.
     */
    private static ArrayList<Since> parseSince(String xml) {
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        Since since = null;
        String tag = null;
        String entity = "";
        ArrayList<Since> sincelist = new ArrayList<Since>();
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        tag = xpp.getName();
                        if (tag.equals("tv")) {
                            since = new Since();
                            entity = "tv";
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTag = xpp.getName();
                        if (endTag.equals("tv")) {
                            sincelist.add(since);
                            entity = "";
                        }
                        tag = null;
                        break;
                    case XmlPullParser.TEXT:
                        if (tag != null && entity.equals("tv")) {
                            if (tag.equals("tv_id")) {
                                since.station.id = Integer.parseInt(xpp.getText());
                            } else if (tag.equals("name")) {
                                since.station.name = xpp.getText();
                            } else if (tag.equals("tv_logo")) {
                                since.station.image = xpp.getText();
                            } else if (tag.equals("title_1")) {
                                since.film1.title = xpp.getText();
                            } else if (tag.equals("film_1")) {
                                since.film1.id = Integer.parseInt(xpp.getText());
                            } else if (tag.equals("film_1_year")) {
                                // Film years are parsed to int here, while the other parsers pass
                                // the text to Film.setYear.
                                since.film1.year = Integer.parseInt(xpp.getText());
                            } else if (tag.equals("starttime_1")) {
                                since.stattime1 = xpp.getText();
                            } else if (tag.equals("title_2")) {
                                since.film2.title = xpp.getText();
                            } else if (tag.equals("film_2")) {
                                since.film2.id = Integer.parseInt(xpp.getText());
                            } else if (tag.equals("film_2_year")) {
                                since.film2.year = Integer.parseInt(xpp.getText());
                            } else if (tag.equals("starttime_2")) {
                                since.stattime2 = xpp.getText();
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();

            }
        } catch (XmlPullParserException ex) {
            Log.e("Error ", "XmlPullParserException");
        } catch (IOException ex) {
            Log.e("Error", "IOException");
        }


        return sincelist;

    }

    /**
     * Returns TV tips cached in DataCache under 2, the same value sent as typ. scale 0 keeps tips
     * whose startdate equals today's date formatted as dd.MM.yyyy, scale 1 keeps tomorrow's, and
     * any scale of 2 or more keeps all of them. When the filter preference is on and at least one
     * favourite exists, only tips whose id is among the favourite station ids remain.
     */
    public static ArrayList<Tip> getTipList(int scale) {
        ArrayList<Tip> items = new ArrayList<Tip>();
        ArrayList<Tip> temp_items = DataCache.getTvTips(2);
        Log.i("CACHE", temp_items.size() + "");
        // Fewer than two cached tips counts as a miss, and the downloaded list replaces the cached
        // one.
        if (temp_items.size() < 2) {
            String searchString = "?user=" + user + "&key=" + getHash() + "&akce=14&typ=2";
            temp_items = parseTip(XMLRetriever.getXML(searchString, ltimestamp));

            Log.i("DOWNLOADED", temp_items.size() + "");
            DataCache.setTvTips(temp_items, 2);
        }

        if (scale < 2) {
            String filter = "";
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy");
            if (scale == 1)
                cal.add(Calendar.DATE, 1);

            filter = dateformat.format(cal.getTime());
            for (Tip item : temp_items) {
                // This is a plain string comparison, so startdate must come in the same dd.MM.yyyy
                // form to match.
                if (scale < 2 && item.startdate.equals(filter)) {
                    items.add(item);
                }
            }
        } else {
            items = temp_items;
        }
        if (Preferences.filterTvTips(MyApp.getMyContext())) {
            ArrayList<Integer> stations = StationT.getFavouriteIds();
            // With no favourites the filter is skipped and the list is not emptied.
            if (stations.size() != 0) {
                ArrayList<Tip> filtered = new ArrayList<Tip>();
                for (Tip item : items) {
                    // tip.id is the id read at <tv> level, outside <film>, so it is compared with
                    // station ids.
                    if (stations.contains(item.id)) {
                        filtered.add(item);
                    }
                }
                items = filtered;
            }
        }
        return items;
    }

    /**
     * Unlike the other parsers, entity switches to "film" at a <film> start tag and stays there
     * until the next <tv>. As a result, id, name, startdate, time and logo fill the tip only when
     * they come before <film>; after it, id, title, year, rating and image fill tip.film.
     */
    private static ArrayList<Tip> parseTip(String xml) {
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        Tip tip = new Tip();
        String tag = null;
        String entity = "tv";
        ArrayList<Tip> tiplist = new ArrayList<Tip>();
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        tag = xpp.getName();
                        if (tag.equals("tv")) {
                            tip = new Tip();
                            entity = "tv";
                        } else if (tag.equals("film")) {
                            entity = "film";
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTag = xpp.getName();
                        if (endTag.equals("tv")) {
                            tiplist.add(tip);
                            entity = "";
                        }
                        tag = null;
                        break;
                    case XmlPullParser.TEXT:
                        if (tag != null) {
                            if (entity.equals("tv")) {
                                if (tag.equals("id")) {
                                    tip.id = Integer.parseInt(xpp.getText());
                                } else if (tag.equals("name")) {
                                    tip.name = xpp.getText();
                                } else if (tag.equals("startdate")) {
                                    tip.startdate = xpp.getText();
                                } else if (tag.equals("time")) {
                                    tip.time = xpp.getText();
                                } else if (tag.equals("logo")) {
                                    tip.image = xpp.getText();
                                }
                            } else if (entity.equals("film")) {
                                if (tag.equals("id")) {
                                    tip.film.id = Integer.parseInt(xpp.getText());
                                } else if (tag.equals("title")) {
                                    tip.film.title = xpp.getText();
                                } else if (tag.equals("year")) {
                                    tip.film.setYear(xpp.getText());
                                } else if (tag.equals("rating")) {
                                    // The rating arrives as an integer in tenths: 85 becomes 8.5.
                                    tip.film.rating = (double) Integer.parseInt(xpp.getText()) / 10;
                                } else if (tag.equals("image")) {
                                    tip.film.setImage(xpp.getText());
                                }
                            }

                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();

            }
        } catch (XmlPullParserException ex) {
            Log.e("Error ", "XmlPullParserException");
        } catch (IOException ex) {
            Log.e("Error", "IOException");
        }


        return tiplist;

    }

    /**
     * Seven entries from today to six days ahead. Today and tomorrow get fixed labels, and later
     * days get the weekday name and d.M.yyyy on two lines. Each entry's value is the date as
     * yyyy-MM-dd.
     */
    public ArrayList<Datum> getCinemaDatumList() {
        ArrayList<Datum> data = new ArrayList<Datum>();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateformat2 = new SimpleDateFormat("EEEE\nd.M.yyyy");
        Calendar cal = Calendar.getInstance();
        data.add(new Datum("Dnes", dateformat.format(cal.getTime())));
        cal.add(Calendar.DATE, 1);
        data.add(new Datum("Zítra", dateformat.format(cal.getTime())));
        for (int i = 2; i < 7; i++) {
            cal.add(Calendar.DATE, 1);
            data.add(new Datum(dateformat2.format(cal.getTime()), dateformat.format(cal.getTime())));
        }
        return data;
    }

    /**
     * Thirteen entries from three days ago to nine days ahead. The first loop starts at today
     * minus four and adds a day before each entry, giving today minus three and today minus two.
     * Yesterday, today and tomorrow then get fixed labels, and the second loop runs eight times (i
     * from 5 to 12), giving today plus two through today plus nine.
     */
    public static ArrayList<Datum> getDatumList() {
        ArrayList<Datum> data = new ArrayList<Datum>();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateformat2 = new SimpleDateFormat("EEEE\nd.M.yyyy");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -4);
        for (int i = 0; i < 2; i++) {
            cal.add(Calendar.DATE, 1);
            data.add(new Datum(dateformat2.format(cal.getTime()), dateformat.format(cal.getTime())));
        }
        cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        data.add(new Datum("Včera", dateformat.format(cal.getTime())));
        cal.add(Calendar.DATE, 1);
        data.add(new Datum("Dnes", dateformat.format(cal.getTime())));
        cal.add(Calendar.DATE, 1);
        data.add(new Datum("Zítra", dateformat.format(cal.getTime())));
        for (int i = 5; i < 13; i++) {
            cal.add(Calendar.DATE, 1);
            data.add(new Datum(dateformat2.format(cal.getTime()), dateformat.format(cal.getTime())));
        }
        return data;
    }

    /**
     * Returns one station's programme for one datum, from DataCache when it holds at least two
     * items and otherwise downloaded and cached. Each programme whose id is in notify then gets
     * notify 1; otherwise, one whose id equals notify_program_id gets 3, so an id present in both
     * ends up as 1. The marks are set on the returned objects whether they came from the cache or
     * from parsing.
     */
    public ArrayList<Program> getProgram(int station, String datum, ArrayList<Integer> notify, int notify_program_id) {
        detail = false;
        // Resetting entity keeps a previous parse that stopped inside a programme from carrying
        // text into this one.
        entity = "";
        programs = DataCache.getProgram(station, datum);

        if(programs.size() < 2) {
            String encodedDatum = encodeString(datum);
            String searchString = "?user=" + user + "&key=" + getHash() + "&akce=11&full=2&all="
                + station + "&datum=" + encodedDatum;
            // ElementEnd appends each parsed programme to programs, emptied first so a single
            // cached programme is not kept twice.
            programs.clear();
            parse(XMLRetriever.getXML(searchString, ltimestamp));
            DataCache.setProgram(programs, station, encodedDatum);
        }
        for (Program p : programs) {
            if (notify.contains(p.id)) {
                p.notify = 1;
            } else if(p.id == notify_program_id){
                p.notify = 3;
            }
        }
        return programs;

    }

    /**
     * Starts a new Program at each <programme> tag; other tags leave the current one in place.
     */
    @Override
    protected void ElementStart(String tag, XmlPullParser xpp) {
        if (tag.equals("programme")) {
            program = new Program();
            entity = "programme";
        }

    }

    /**
     * Appends the finished programme to the list that getProgram has just prepared.
     */
    @Override
    protected void ElementEnd(String tag) {
        if (tag.equals("programme")) {
            programs.add(program);
            entity = "";
        }

    }

    /**
     * Fills the current programme from text under known tags. A number that fails to parse is
     * logged, that field keeps its previous value, and later fields are still read.
     */
    @Override
    protected void ElementText(String tag, XmlPullParser xpp) {
        if (tag != null && entity.equals("programme")) {
            try{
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
                // The rating is in tenths, so 72 becomes 7.2.
                program.film.rating = (double) Integer.parseInt(xpp.getText()) / 10;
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
            } catch (NumberFormatException e){
                Log.e(getClass().getSimpleName(), "Chyba při parsování");

            }
        }
    }

}
