/*
 * Holds one film record parsed from the XML service and turns its raw fields into display strings.
 * The parser fills fields directly or through the add methods, and each list stays null until its
 * first add. The get methods hide those nulls by returning empty lists, empty strings, zero or
 * null. Cast and crew are grouped by job key in persons, and the static jobs and priority tables
 * decide which keys are kept and in what order they are read back. The rating helpers map rating
 * to one of five bar drawables in ratingBars.
 */
package cz.renlebex.apps.fdb.api;

import android.graphics.drawable.Drawable;
import android.util.Log;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class Film extends BaseItem implements Serializable {

	private static final long serialVersionUID = -646323514374736858L;

	/**
	 * Known job keys mapped to the label that addPerson copies into Person.filmjob; a key missing
	 * here is dropped by addPerson, and FilmT also uses these keys as element names.
	 */
	public static Hashtable<String, String> jobs = new Hashtable<String, String>(6);

	static {
		jobs.put("director", "Režie");
		jobs.put("actor", "Hrají");
		jobs.put("performer", "Účinkuje");
		jobs.put("voice", "Mluví");
		jobs.put("dabing", "Dabing");
		jobs.put("music", "Hudba");
		jobs.put("camera", "Kamera");
		jobs.put("editing", "Střih");
		jobs.put("scriptwriter", "Scénář");
		jobs.put("storie", "Námět");
	}

	/**
	 * Order in which getJobsByPriority and getJobsByPriorityArray return job groups; a key not
	 * listed here is never returned by them.
	 */
	public static ArrayList<String> priority = new ArrayList<String>(Arrays
			.asList("director", "actor", "performer", "voice", "dabing", "music", "editing", "camera",
					"scriptwriter", "storie"));

	/**
	 * Indexed 0 to 4 by the rating bucket; index 0 is the no-rating bar.
	 */
	public static final int[] ratingBars = { R.drawable.rating_bar0,
			R.drawable.rating_bar1, R.drawable.rating_bar2,
			R.drawable.rating_bar3, R.drawable.rating_bar4 };

	public String title, orig_title, url, motto, info, premiere_cz,
			next_title;
	public int id;
	public int year;
	/**
	 * Percent scale 0 to 100, set by FilmT as the XML integer divided by 10; -1 or 0 is shown as
	 * no rating.
	 */
	public double rating;
	public int length, fotogalerie, rating_count;
	private ArrayList<String> countries;
	public ArrayList<String> genres;
	public HashMap<String, ArrayList<Person>> persons;
	public ArrayList<Job> film_jobs;
	public ArrayList<FilmInTv> run_tv;
	public ArrayList<Cinema> cinemas;
	public ArrayList<Comment> comments;
	public ArrayList<Video> videos;
	public ArrayList<Episode> episodes;

	public Film() {
		rating = -1.0;
	}

	public Film(String title, int year) {
		this.title = title;
		this.year = year;
	}

	public Film(int id, String title, int year) {
		this.id = id;
		this.title = title;
		this.year = year;
		this.rating = -1.0; // 0-100
	}

	public String getShareLink() {
		return title + " (" + year + "), " + url;
	}

	public void addRunTv(FilmInTv rt) {
		if (run_tv == null)
			run_tv = new ArrayList<FilmInTv>();
		run_tv.add(rt);
	}

	/**
	 * When no run has been added this returns a new empty list, so items added to it are not
	 * stored; use addRunTv.
	 */
	public ArrayList<FilmInTv> getRunTv() {
		return run_tv == null ? new ArrayList<FilmInTv>() : run_tv;
	}

	public void addCinema(Cinema cinema) {
		if (cinemas == null)
			cinemas = new ArrayList<Cinema>();
		cinemas.add(cinema);
	}

	public ArrayList<Cinema> getCinemas() {
		return cinemas == null ? new ArrayList<Cinema>() : cinemas;
	}

	public void addVideo(Video video) {
		if (videos == null)
			videos = new ArrayList<Video>();
		videos.add(video);
	}

	public ArrayList<Video> getVideos() {
		return videos == null ? new ArrayList<Video>() : videos;
	}

	public int getVideosSize() {
		return videos == null ? 0 : videos.size();
	}

	public void addJob(Job job) {
		if (film_jobs == null)
			film_jobs = new ArrayList<Job>();
		film_jobs.add(job);
	}

	/**
	 * Builds one bracketed line per job: two jobs give "[a]\n[b] ", with the trailing space only
	 * after the later ones.
	 */
	public String getJobs() {
		if (film_jobs == null)
			return null;
		StringBuilder builder = new StringBuilder();
		// film_jobs is created only inside addJob, which adds right away, so a non-null list has
		// an element 0.
		builder.append("[" + film_jobs.get(0).toString() + "]");

		for (int i = 1; i < film_jobs.size(); i++) {
			builder.append("\n");
			builder.append("[");
			builder.append(film_jobs.get(i).toString());
			builder.append("] ");
		}
		return builder.toString();
	}

	/**
	 * Groups people under their job key and stamps each with that job's label; an unknown key
	 * drops the person, and the same person can be added twice.
	 */
	public void addPerson(String job, Person person) {
		if (persons == null)
			persons = new HashMap<String, ArrayList<Person>>();
		if (jobs.containsKey(job)) {
			if (!persons.containsKey(job)) {
				persons.put(job, new ArrayList<Person>());
			}
			ArrayList<Person> p = persons.get(job);
			person.filmjob = jobs.get(job);
			p.add(person);
		}
	}

	/**
	 * Logs one line per job group, using the job key as the log tag and the group size as the
	 * message.
	 */
	public void HowMany() {
		if (persons == null)
			return;
		Iterator<Entry<String, ArrayList<Person>>> it = persons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ArrayList<Person>> pairs = it.next();
			Log.i(pairs.getKey(), String.valueOf(pairs.getValue().size()));
		}
	}

	/**
	 * Returns the map's own entries in priority order, so changing an entry's list changes
	 * persons; null when no person was added.
	 */
	public ArrayList<Map.Entry<String, ArrayList<Person>>> getJobsByPriority() {
		if (persons == null)
			return null;

		Set<Entry<String, ArrayList<Person>>> set = persons.entrySet();
		ArrayList<Map.Entry<String, ArrayList<Person>>> per = new ArrayList<Map.Entry<String, ArrayList<Person>>>();
		for (String s : Film.priority) {
			if (persons.containsKey(s)) {
				for (Map.Entry<String, ArrayList<Person>> p : set) {
					if (p.getKey().equals(s)) {
						per.add(p);
						break;
					}
				}
			}
		}
		return per;
	}

	/**
	 * Same order as getJobsByPriority but flattened into one list of people, with directors first;
	 * empty rather than null when there are none.
	 */
	public ArrayList<Person> getJobsByPriorityArray() {
		if (persons == null)
			return new ArrayList<Person>();

		Set<Entry<String, ArrayList<Person>>> set = persons.entrySet();
		ArrayList<Person> per = new ArrayList<Person>();
		for (String s : Film.priority) {
			if (persons.containsKey(s)) {
				for (Map.Entry<String, ArrayList<Person>> p : set) {
					if (p.getKey().equals(s)) {
						per.addAll(p.getValue());
						break;
					}
				}
			}
		}
		return per;
	}

	public void addComment(Comment com) {
		if (comments == null)
			comments = new ArrayList<Comment>();
		comments.add(com);
	}

	/**
	 * Length 120 gives "120 " followed by the minutes string resource; 0 means unknown and gives
	 * null.
	 */
	public String getLength() {
		if (length == 0)
			return null;
		return String.valueOf(length) + " "
				+ MyApp.getMyContext().getString(R.string.detail_length_min);
	}

	/**
	 * Rounds to a whole percent: 87.5 gives "88%", and any negative value gives "0%".
	 */
	public String getRating() {
		if (rating < 0)
			return "0%";
		return String.valueOf(Math.round(rating)) + '%';
	}

	/**
	 * Same as getRating with one trailing space added.
	 */
	public String getHackRating() {

		return getRating() + " ";
	}

	public void addCountry(String s) {
		if (countries == null)
			countries = new ArrayList<String>();
		countries.add(s);
	}

	/**
	 * Joins with " / ", so countries A and B give "A / B"; none gives "".
	 */
	public String getCountries() {
		if (countries == null)
			return "";
	    switch (countries.size()) {
	        case 0:
	        	return "";
	    
	        case 1:
	            return countries.get(0);
	       
	    	default:
	    		StringBuilder builder = new StringBuilder();
				builder.append(countries.get(0));
				for (int i=1; i<countries.size(); i++) {
					builder.append(" / ");
					builder.append(countries.get(i));
				}
				return builder.toString();
	    }
			
	    
	}

	/**
	 * Splits on " / ", so "A / B" adds two genres, and these are appended after any already
	 * present.
	 */
	public void addGenresFromString(String s) {
		if (genres == null)
			genres = new ArrayList<String>();
		String[] geners = s.split(" / ");
		if (geners.length > 0) {
			for (String g : geners) {
				genres.add(g);
			}
		} else {
			if (!s.equals(""))
				genres.add(s);
		}
	}
	
	public void addGenre(String s) {
		if (genres == null)
			genres = new ArrayList<String>();
		genres.add(s);
	}
	

	public void addEpisode(Episode episode) {
		if (episodes == null)
			episodes = new ArrayList<Episode>();
		episodes.add(episode);
	}
	
	public int getEpisodesSize() {
		return episodes == null ? 0 : episodes.size();
	}

	public ArrayList<Episode> getEpisodes() {
		return episodes == null ? new ArrayList<Episode>() : episodes;
	}
	
	public String getGenres() {
		if (genres == null)
			return "";

		switch (genres.size()) {
		case 0:
			return "";

		case 1:
			return genres.get(0);

		default:
			StringBuilder builder = new StringBuilder();
			builder.append(genres.get(0));
			for (int i = 1; i < genres.size(); i++) {
				builder.append(" / ");
				builder.append(genres.get(i));
			}
			return builder.toString();
		}

	}

	public String getTitle() {
		if (title == null)
			return "";
		return title;
	}

	/**
	 * Year 0 gives the bare title; year -1 from a failed setYear gives "Title (?)", because
	 * getYear prints "?" for any value up to 0.
	 */
	public String getTitleYear() {
		if (title == null)
			return "";
		if (year == 0)
			return title;
		return title + " (" + getYear() + ")";
	}

	/**
	 * Year first, then original title: "(1999) Name", "(1999)" without a name, or just the name
	 * when the year is 0.
	 */
	public String getOriginalTitleYear() {
		if (orig_title == null && year == 0)
			return "";
		if (year == 0)
			return orig_title;
		if (orig_title == null)
			return "(" + getYear() + ")";
		else
			return "(" + getYear() + ") " + orig_title;
	}

	/**
	 * Buckets for ratingBars: no rating gives 0, 1 to 25 gives 1, 26 to 50 gives 2, 51 to 75 gives
	 * 3 and 76 up gives 4; 50.4 rounds to 50 and gives 2.
	 */
	public int getRatingType() {
		if (rating == 0.0 || rating < 0)
			return 0;
		int val = (int) Math.round(rating);
		if (val < 26)
			return 1;
		if (val < 51)
			return 2;
		if (val < 76)
			return 3;
		return 4;
	}

	/**
	 * Uses the same cutoffs as getRatingType, but only rating exactly 0 selects bar 0, and the
	 * drawable is loaded through the application context.
	 */
	public Drawable getRatingBar() {
		int val = (int) Math.round(rating);
		int number = 0;

		if (rating == 0) {
			number = 0;
		} else if (val < 26) {
			number = 1;
		} else if (val < 51) {
			number = 2;
		} else if (val < 76) {
			number = 3;
		} else {
			number = 4;
		}
		return MyApp.getMyContext().getResources()
				.getDrawable(ratingBars[number]);

	}

	/**
	 * Same choice as getRatingBar but returns the resource id, so no context is needed.
	 */
	public int getRatingBarRes() {
		int val = (int) Math.round(rating);
		int number = 0;

		if (rating == 0) {
			number = 0;
		} else if (val < 26) {
			number = 1;
		} else if (val < 51) {
			number = 2;
		} else if (val < 76) {
			number = 3;
		} else {
			number = 4;
		}
		return ratingBars[number];

	}

	/**
	 * "1999" stores 1999; text that does not parse stores -1, which getYear shows as "?".
	 */
	public void setYear(String year) {

		try {
			this.year = Integer.parseInt(year);
		} catch (NumberFormatException e) {
			this.year = -1;
		}
	}

	public String getYear() {
		return year <= 0 ? "?" : String.valueOf(year);
	}

	/**
	 * Null unless both titles are set and differ, so an original title equal to the local title is
	 * not shown twice.
	 */
	public String getOrigTitle() {
		if (orig_title == null)
			return null;
		if (title == null)
			return null;
		if (title.equals(orig_title))
			return null;
		return orig_title;
	}

	/**
	 * Wraps the alternative title in parentheses; null when there is none.
	 */
	public String getNextTitle() {
		if (next_title == null)
			return null;
		return "(" + next_title + ")";
	}

	public ArrayList<Comment> getComments() {
		return comments == null ? new ArrayList<Comment>() : comments;
	}
	
	
	public int getCinemasCount() {
		return cinemas==null?0:cinemas.size();
	}
	
	public int getRunTvCount() {
		return run_tv==null?0:run_tv.size();
	}

}
