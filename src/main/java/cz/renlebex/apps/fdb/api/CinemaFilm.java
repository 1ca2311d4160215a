/*
 * A film as shown at one cinema, with its date, weekday name and comma-separated start times.
 * Those times feed both the display text and the begin and end of a calendar entry, which are
 * built from date plus one time.
 */
package cz.renlebex.apps.fdb.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CinemaFilm extends Film {
	private static final long serialVersionUID = -944035697222272170L;
	public String date;
	public String day;
	public String rawTimes;
	
	/**
	 * One static formatter shared by every instance; date must be dd.MM.yyyy and time HH:mm to
	 * parse.
	 */
	public static SimpleDateFormat mDateFormat=new SimpleDateFormat("dd.MM.yyyy HH:mm");
	
	public ArrayList<String> times;
	
	public void setTimes(final String time){
		rawTimes = time;
		times = new ArrayList<String>();
		// "18:00, 20:30" gives ["18:00", "20:30"]; rawTimes keeps the unsplit text for
		// getTimesFormated.
		String[] tmp = time.split(",");
		for (String string : tmp) {
			times.add(string.trim());
		}
	}


	public ArrayList<String> getTimes() {
		// An empty list is reported as null, so callers test for null only.
		if(times == null || times.size() == 0) return null;
		return times;
	}


	public String getToday() {
		return day == null ? date : day+" "+date;
	}
	
	public boolean hasGenres(){
		return genres != null && genres.size() != 0;
	}


	public String getTimesFormated() {
		// "18:00,20:30" becomes "18:00 |20:30".
		return rawTimes == null ? "" : rawTimes.replaceAll(",", " |");
	}
	
	public String getCinemaCalendarTitle(Cinema cinema){
		return getTitleYear()+(cinema == null ? "" : " - "+cinema.name);
	}

	public long getBeginInMs(String time){
		long res;
		try{
			Date dt=mDateFormat.parse(this.date+" "+time);
			res = dt.getTime();
		}catch(ParseException e){
			// If the text does not parse, the current time is used as the start.
			res = System.currentTimeMillis();
		}
		return res;
	}
	
	public long getEndInMs(String time){
		//start + 2h
		return getBeginInMs(time)+(1000*60*60*2);
	}

}
