/*
 * Describes one broadcast of a film on a TV station, with its start and end given as separate date
 * and time strings. The strings are parsed with shared static formats: getFormatDate gives a day
 * label for lists, and getBeginInMs and getEndInMs turn the times into epoch milliseconds. When
 * parsing fails, the start falls back to the current time and the end falls back to one hour after
 * the start.
 */
package cz.renlebex.apps.fdb.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FilmInTv extends Station {
	private static final long serialVersionUID = -1367327063093102682L;

	/**
	 * All instances share these formatters; startdate must match "dd.MM.yyyy" and starttime
	 * "HH:mm" for the parse calls below.
	 */
	public static SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	public static SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
	public static SimpleDateFormat date2 = new SimpleDateFormat("EEE | d.M.yyyy");
	/**
	 * Set when the class loads and set again at the start of each getFormatDate call.
	 */
	public static String now = date.format(new Date());

	public String startdate, starttime;
	public String enddate, endtime;
	public int idt;

	public String note;
	
	public int notify;
	
	public String getNote() {
		return note==null?"":note;
	}
	
	/**
	 * Compares with now, formatted again on each call. Gives the today or tomorrow label,
	 * otherwise the date2 form. On a parse failure the raw startdate is returned.
	 */
	public String getFormatDate() {
		now = date.format(new Date());
		if (startdate.equals(now)) {
			return "Dnes"; 
		} else {
			Calendar cal = Calendar.getInstance();
			try {
				cal.setTime(date.parse(startdate));
				// Moving the start back one day and getting today's date means the broadcast is
				// tomorrow.
				cal.add(Calendar.DATE, -1);
				if (now.equals(date.format(cal.getTime()))) {
					return "Zítra";
				} else {
					// The start is parsed again because cal was moved back a day above.
					cal.setTime(date.parse(startdate));
					return date2.format(cal.getTime());
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return startdate;
	}

	/**
	 * Joins the date and time strings into the combined format; if they do not parse, the current
	 * time is used.
	 */
	public long getBeginInMs() {
		long result=0;
		try {
			result = mDateFormat.parse(startdate + " " + starttime).getTime();
		} catch (ParseException e) {
			result=System.currentTimeMillis();
		}
		return result;
	}

	public long getEndInMs() {
		long end=0;
		try {
			if (enddate==null||endtime==null) {
				// 1000*60*60 is 3,600,000 ms, one hour after the start, used when the end is
				// missing or unreadable.
				end=getBeginInMs()+1000*60*60;
			} else {
				end=mDateFormat.parse(enddate + " " + endtime).getTime();
			}
		} catch (ParseException e) {
			end=getBeginInMs()+1000*60*60;
		}
		
		return end;
	}
}
