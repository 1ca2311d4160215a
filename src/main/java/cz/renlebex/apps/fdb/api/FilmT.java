/*
 * Runs the film search and film detail queries and turns the XML reply into Film objects through
 * the BaseParser callbacks. Search and Detail reset state, build the query string and call parse.
 * parse then calls ElementStart, ElementText and ElementEnd in turn. ElementStart creates a fresh
 * object and sets entity, ElementText writes field text into whichever object entity names, and
 * ElementEnd attaches that object to the current film. These calls share the fields below, so a
 * given instance handles one query at a time.
 */
package cz.renlebex.apps.fdb.api;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class FilmT extends BaseParser {

	private Film film;

	private Comment comment;
	private FilmInTv run_tv;
	private Cinema cinema;
	private Person person;
	private Video video;
	private ArrayList<Film> films;
	/**
	 * Names the object that text goes to: "film", a job key, "comment", "station", "cinema",
	 * "video", "epizoda" or "" for none.
	 */
	private String entity;
	private ArrayList<Integer> stations;
	
	private Episode episode;

	/**
	 * Collects every film element of the reply into films; detail is false, so a root element does
	 * not start a film.
	 */
	public ArrayList<Film> Search(String hledat, int limit) {
		detail = false;
		entity = "";
		films = new ArrayList<Film>();

		// The search text is Base64 encoded and then passed through encodeString before it is
		// added to the query.
		String searchString = "?user=" + user + "&key=" + getHash()
				+ "&limit=" + limit + "&akce=1&base64=1&hledat="
				+ encodeString(encodeBase64(hledat));
		String xml = XMLRetriever.getXML(searchString, ltimestamp);
		parse(xml);
		return films;
	}

	/**
	 * Parses one film by id; the "kina" parameter sends the favourite cinema ids so the reply can
	 * list showings.
	 */
	public Film Detail(int id) {
		detail = true;
		entity = "";

		// These objects are created before parsing, and a root element replaces film again because
		// detail is true.
		film = new Film();
		comment = new Comment();
		run_tv = new FilmInTv();
		cinema = new Cinema();

		// Read once per query and used in ElementEnd to filter TV runs.
		stations = StationT.getFavouriteIds();

		String searchString = "?user=" + user + "&key=" + getHash()
				+ "&akce=2&typ=0&id=" + id + "&kina="
				+ CinemaT.getFavouriteIds();
		parse(XMLRetriever.getXML(searchString, ltimestamp));
		return film;
	}

	@Override
	protected void ElementStart(String tag, XmlPullParser xpp) {
		if (tag.equals("film")) {
			film = new Film();
			entity = "film";
		} else if (tag.equals("root") && detail) {
			film = new Film();
			entity = "film";
		} else if (Film.jobs.containsKey(tag)) {
			person = new Person();
			entity = tag;
		} else if (tag.equals("comment")) {
			comment = new Comment();
			entity = "comment";
		} else if (tag.equals("tv")) {
			run_tv = new FilmInTv();
			// A tv element is recorded under the entity name "station".
			entity = "station";
		} else if (tag.equals("cinema")) {
			cinema = new Cinema();
			entity = "cinema";
		} else if (tag.equals("video")) {
			video = new Video();
			entity = "video";
		} else if (tag.equals("epizoda")) {
			episode = new Episode();
			entity = "epizoda";
		}
	}

	@Override
	protected void ElementEnd(String tag) {
		if (tag.equals("film")) {
			films.add(film);
			entity = "";
		} else if (Film.jobs.containsKey(tag)) {
			film.addPerson(tag, person);
			entity = "";
		} else if (tag.equals("comment")) {
			film.addComment(comment);
			entity = "";
		} else if (tag.equals("tv")) {
			// With the filter preference off every run is kept; with it on, only runs on a
			// favourite station are kept, or all runs when no favourite is set.
			if (!Preferences.filterTvTimes(MyApp.getMyContext())) {
				film.addRunTv(run_tv);
			} else if (stations.contains(run_tv.id)
					|| stations.size() == 0) {
				film.addRunTv(run_tv);
			}
			entity = "";
		} else if (tag.equals("cinema")) {
			film.addCinema(cinema);
			entity = "";
		} else if (tag.equals("video")) {
			film.addVideo(video);
			// After a video, entity goes back to "film", so later text tags set film fields again.
			entity = "film";
		} else if (tag.equals("epizoda")) {
			film.addEpisode(episode);
			entity = "";
		}
	}

	@Override
	protected void ElementText(String tag, XmlPullParser xpp) {
		// Text with no enclosing tag is ignored.
		if (tag == null)
			return;
		if (entity.equals("film")) {
			if (tag.equals("id")) {
				film.id = Integer.parseInt(xpp.getText());
			} else if (tag.equals("title")) {
				film.title = xpp.getText();
			} else if (tag.equals("orig_title")) {
				film.orig_title = xpp.getText();
			} else if (tag.equals("next_title")) {
				film.next_title = xpp.getText();
			} else if (tag.equals("year")) {
				film.setYear(xpp.getText());
			} else if (tag.equals("url")) {
				film.url = xpp.getText();
			} else if (tag.equals("rating")) {
				// Converts the integer to a percent: 875 becomes 87.5.
				film.rating = Integer.parseInt(xpp.getText()) / 10.0;
			} else if (tag.equals("rating_count")) {
				film.rating_count = Integer.parseInt(xpp.getText());
			} else if (tag.equals("image")) {
				film.setImage(xpp.getText());
			} else if (tag.equals("length")) {
				film.length = Integer.parseInt(xpp.getText());
			} else if (tag.equals("country")) {
				film.addCountry(xpp.getText());
			} else if (tag.equals("genre")) {
				film.addGenre(xpp.getText());
			} else if (tag.equals("fotogalerie")) {
				film.fotogalerie = Integer.parseInt(xpp.getText());
			} else if (tag.equals("info")) {
				film.info = xpp.getText();
			} else if (tag.equals("motto")) {
				film.motto = xpp.getText();
			} else if (tag.equals("premiera")) {
				film.premiere_cz = xpp.getText();
			}

		} else if (Film.jobs.containsKey(entity)) {
			if (tag.equals("id")) {
				person.id = Integer.parseInt(xpp.getText());
			} else if (tag.equals("name")) {
				person.name = xpp.getText();
			} else if (tag.equals("lastname")) {
				person.lastname = xpp.getText();
			} else if (tag.equals("nick")) {
				person.nick = xpp.getText();
			} else if (tag.equals("image")) {
				person.setImage(xpp.getText());
			}

		} else if (entity.equals("comment")) {
			if (tag.equals("id")) {
				comment.id = Integer.parseInt(xpp.getText());
			} else if (tag.equals("user")) {
				comment.user = xpp.getText();
			} else if (tag.equals("image")) {
				comment.setImage(xpp.getText());
			} else if (tag.equals("rating")) {
				comment.rating = Integer.parseInt(xpp.getText());
			} else if (tag.equals("date")) {
				comment.date = xpp.getText();
			} else if (tag.equals("title")) {
				comment.title = xpp.getText();
			} else if (tag.equals("text")) {
				comment.text = xpp.getText();
			}

		} else if (entity.equals("station")) {
			if (tag.equals("id")) {
				run_tv.id = Integer.parseInt(xpp.getText());
			} else if (tag.equals("idt")) {
				run_tv.idt = Integer.parseInt(xpp.getText());
			} else if (tag.equals("name")) {
				run_tv.name = xpp.getText();
			} else if (tag.equals("image")) {
				run_tv.image = xpp.getText();
			} else if (tag.equals("note")) {
				run_tv.note = xpp.getText();
			} else if (tag.equals("startdate")) {
				run_tv.startdate = xpp.getText();
			} else if (tag.equals("starttime")) {
				run_tv.starttime = xpp.getText();
			} else if (tag.equals("enddate")) {
				run_tv.enddate = xpp.getText();
			} else if (tag.equals("endtime")) {
				run_tv.endtime = xpp.getText();
			}

		} else if (entity.equals("cinema")) {
			if (tag.equals("id")) {
				cinema.id = Integer.parseInt(xpp.getText());
			} else if (tag.equals("web")) {
				cinema.web = xpp.getText();
			} else if (tag.equals("name")) {
				cinema.name = xpp.getText();
			} else if (tag.equals("city")) {
				cinema.city = xpp.getText();
			} else if (tag.equals("adress")) {
				cinema.adress = xpp.getText();
			}

		} else if (entity.equals("video")) {
			if (tag.equals("thumbnail")) {
				video.thumbnail = xpp.getText();
			} else if (tag.equals("stream")) {
				video.stream = xpp.getText();
			}

		} else if (entity.equals("epizoda")) {
			if (tag.equals("id")) {
				episode.id = Integer.parseInt(xpp.getText());
			} else if (tag.equals("title")) {
				episode.title = xpp.getText();
			} else if (tag.equals("orig_title")) {
				episode.orig_title = xpp.getText();
			} else if (tag.equals("year")) {
				episode.setYear(xpp.getText());
			} else if (tag.equals("rating")) {
				episode.rating = Integer.parseInt(xpp.getText()) / 10.0;
			} else if (tag.equals("image")) {
				episode.setImage(xpp.getText());
			} else if (tag.equals("serie")) {
				episode.serie = Integer.parseInt(xpp.getText());
			} else if (tag.equals("dil")) {
				episode.dil = Integer.parseInt(xpp.getText());
			}
		}
	}
}
