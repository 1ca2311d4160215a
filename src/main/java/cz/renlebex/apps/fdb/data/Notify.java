/*
 * Describes one TV reminder: the station, the programme and how long before the start to alert. It
 * turns these into display strings and a start timestamp. A static table of lead times, each
 * stored as seconds with a label, backs the picker arrays and the lookups by value or by position.
 */
package cz.renlebex.apps.fdb.data;

import cz.renlebex.apps.fdb.api.Film;
import cz.renlebex.apps.fdb.api.FilmInTv;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.api.Station;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Připomínka programu v tv
 *
 */
public class Notify 
{	
	public static final String NOTIFY_ID = "notify_id";
	
	public static final String NOTIFY_TIME = "notify_time";
	public static final String NOTIFY_DATE = "notify_date";
	
	public Station station;
	public Program program;
	public Time time;
	public int notify;
	
	public static SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * Order matters here: getTimes, getTimeValues and getMinus all index this list, so the label
	 * at position i matches the seconds at the same position.
	 */
	public static ArrayList<Time> times = new ArrayList<Time>();
	
	static
	{
		times.add(new Time(0, "0 minut"));
		times.add(new Time(300, "5 minut"));
		times.add(new Time(600, "10 minut"));
		times.add(new Time(1200, "20 minut"));
		times.add(new Time(1800, "30 minut"));
		times.add(new Time(2700, "45 minut"));
		times.add(new Time(3600, "1 hodina"));
	}

	public Notify(Station station, Program program, Time time) {
		this.station = station;
		this.program = program;
		this.time = time;
	}
	
	public Notify(FilmInTv mTv, Film mFilm, Time time)
	{
		this.station = new Station(mTv.id, mTv.name, mTv.image, 0);
		this.program = new Program(mTv.idt, mTv.startdate, mTv.starttime, mTv.note, new Film(mFilm.id, mFilm.title, mFilm.year));
		this.time = time;
	}
	
	/**
	 * Leaves time null and copies the stored reminder setting instead; getNotifyTime and getBefore
	 * return an empty string in that case.
	 */
	public Notify(FilmInTv mTv, Film mFilm)
	{
		this.station = new Station(mTv.id, mTv.name, mTv.image, 0);
		this.program = new Program(mTv.idt, mTv.startdate, mTv.starttime, mTv.note, new Film(mFilm.id, mFilm.title, mFilm.year));		
		this.notify = mTv.notify;
	}
	
	public long getWhenTime()
	{
		long when = 0;
		try 
		{
			// Joins the date and the time with a space to match dd.MM.yyyy HH:mm; if the text does
			// not parse, the error is printed and 0 is returned.
			when = mDateFormat.parse(program.getStartDate() + " " + program.getStartTime()).getTime();
		} catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		return when;
	}
	
	public String getCaptionNote()
	{
		// Checks the caption first, and if both are null it returns the note getter's result; when
		// both are present the result is the note, a newline, then the caption.
		if (program.caption == null)
		{
			return program.getNote();
		} else if (program.note == null)
		{
			return program.caption;
		} else 
		{
			return program.getNote() + "\n" + program.caption;
		}
	}
	
	public String getTitleYear()
	{
		return program.film.getTitleYear();
	}
	
	public String getStationName()
	{
		return station.name;
	}
	
	public String getStationTime()
	{
		return station.name + " | " + program.getStartDate(); 
	}
	
	public String getStartDate()
	{
		return program.getStartDate();
	}
	
	public String getStartTime()
	{
		return program.getStartTime();
	}
	
	public int getFilmId()
	{
		return program.film.id;
	}
	
	public int getProgramId()
	{
		return program.id;
	}
	
	public String getStartToEnd()
	{
		return program.getStartTime() + " - " + program.getEndTime();
	}
	
	public String getNotifyTime()
	{
		return time != null && time.text != null ? time.text : "";
	}
	
	public String getNote()
	{
		return program.getNote();
	}

	public String getImage() 
	{
		return station.image;
	}

	public static String[] getTimes() 
	{
		String[] msg = new String[times.size()];
		for (int i = 0; i < times.size(); i++)
		{
			msg[i] = times.get(i).text;
		}
		return msg;
	}
	
	public static String[] getTimeValues() 
	{
		String[] msg = new String[times.size()];
		for (int i = 0; i < times.size(); i++)
		{
			msg[i] = String.valueOf(times.get(i).minus);
		}
		return msg;
	}
	
	public static Time getTimeWithValue(int value)
	{
		for (Time time : times)
		{
			if (time.minus == value)
				return time;
		}
		
		// An unknown value falls back to the second entry, 300 seconds labelled 5 minut; for
		// example, a value of 900 finds no match and gets that entry.
		return times.get(1);
	}
	
	public static int getMinus(int pos)
	{
		// Expects pos to be between 0 and 6, since the list holds seven entries.
		return times.get(pos).minus;
	}
	
	public String getBefore()
	{
		return time == null ? "" : "(" + time.text + ")";
	}

	public String getTitle() 
	{
		return program.getTitle();
	}
}
