/*
 * Describes one broadcast slot: start and end dates and times as strings, a film, a station and a
 * type. Helpers turn those strings into minutes of the day for timeline layout and into epoch
 * milliseconds for state and calendar use. Dates are parsed with the shared "dd.MM.yyyy HH:mm"
 * format, and times of day with "HH:mm". timeStart and timeEnd cache minutes since midnight, with
 * -1 meaning not yet computed. The setters refresh them and the getters compute them on first use.
 */
package cz.renlebex.apps.fdb.api;

import cz.renlebex.apps.fdb.R;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Program extends BaseItem implements Serializable {

	private static final long serialVersionUID = 8760237939430963905L;
	/**
	 * Three parallel tables of ten drawables each; entries 0 and 1 name the same resource, so type
	 * values 0 to 9 map onto backgrounds 1 to 9.
	 */
	public static final int[] mTypes = new int[] {R.drawable.timeline_back_1, R.drawable.timeline_back_1,
            R.drawable.timeline_back_2, R.drawable.timeline_back_3, R.drawable.timeline_back_4,
            R.drawable.timeline_back_5, R.drawable.timeline_back_6, R.drawable.timeline_back_7,
            R.drawable.timeline_back_8, R.drawable.timeline_back_9};
    public static final int[] mTypesOld = new int[] {R.drawable.timeline_back_old_1, R.drawable.timeline_back_old_1,
            R.drawable.timeline_back_old_2, R.drawable.timeline_back_old_3, R.drawable.timeline_back_old_4,
            R.drawable.timeline_back_old_5, R.drawable.timeline_back_old_6, R.drawable.timeline_back_old_7,
            R.drawable.timeline_back_old_8, R.drawable.timeline_back_old_9};
    public static final int[] mTypesCurrent = new int[] {R.drawable.timeline_back_current_1, R.drawable.timeline_back_current_1,
            R.drawable.timeline_back_current_2, R.drawable.timeline_back_current_3, R.drawable.timeline_back_current_4,
            R.drawable.timeline_back_current_5, R.drawable.timeline_back_current_6, R.drawable.timeline_back_current_7,
            R.drawable.timeline_back_current_8, R.drawable.timeline_back_current_9};
    public int id, notify;
    public String startdate, enddate, starttime, endtime, note, caption;
    public int type;
    public Film film;
    public Station station;
    /**
     * Minutes since midnight cached from starttime and endtime; -1 means not yet computed.
     */
    public int timeStart = -1, timeEnd = -1;
    /**
     * Static and shared by every Program.
     */
    public static SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    public static SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");

    public Program() {
        // Creates an empty Film so that parsers can assign film fields directly.
        film = new Film();
    }

    public Program(int id, String startdate, String starttime, String title, int year) {
        this.id = id;
        this.startdate = startdate;
        this.starttime = starttime;
        this.film = new Film(title, year);
    }

    public Program(int id, String startdate, String starttime, String note, Film film) {
        this.id = id;
        this.startdate = startdate;
        this.starttime = starttime;
        this.note = note;
        this.film = film;
    }

    public String getStartDate() {
    	return startdate == null? "": startdate;
    }

    public String getStartTime() {
    	return starttime == null? "": starttime;
    }

    public String getEndTime() {
    	return endtime == null? "": endtime;
    }

    public String getTime() {
        return starttime;
    }

    public String getDateTime() {
        return startdate + " " + starttime;
    }

    public String getNote() {
    	return note == null? "": note;
    }

    public long getBeginInMs() {
        long start;
        try {
            start = mDateFormat.parse(startdate + " " + starttime).getTime();
        } catch (ParseException e) {
            // An unparsable start falls back to the current time.
            start = System.currentTimeMillis();
        }
        return start;
    }

    public long getEndInMs() {
        long end;
        try {
            end = mDateFormat.parse(enddate + " " + endtime).getTime();
        } catch (ParseException e) {
            // An unparsable end falls back to the start plus one hour.
            end = getBeginInMs() + 1000 * 3600; //plus 1 hod
        }
        return end;
    }

    public String getCalendarTitle() {
        return station == null? film.getTitleYear() :
                getCalendarTitle(station);
    }

    public String getCalendarTitle(Station station) {
        return station.getName() + " - " + film.getTitleYear();
    }
    
    public String getTitle() {
        return film.getTitle();
    }

    public int getTimeStart(String datum) {
        if (timeStart == -1) timeStart = calcTimeInMinute(starttime);
        // On a day other than startdate the start is shifted by 1440 minutes; a start of 00:30
        // shown on the previous day's axis gives 30 + 1440 = 1470.
        return (datum.equals(startdate)) ? timeStart : timeStart + 24 * 60;
    }


    public int getTimeEnd(String datum) {
        if (timeEnd == -1) timeEnd = calcTimeInMinute(endtime);
        return (datum.equals(enddate)) ? timeEnd : timeEnd + 24 * 60;
    }

    public int getTimeLength(boolean fromYesterday, String datum, int offset) {
        if (timeStart == -1) timeStart = calcTimeInMinute(starttime);
        if (timeEnd == -1) timeEnd = calcTimeInMinute(endtime);

        // End minutes below start minutes means the slot crosses midnight. For example, 23:00
        // (1380) to 01:00 (60) gives 1440 - 1380 + 60 = 120. With fromYesterday and a start before
        // 1440 - offset, only timeEnd + offset is returned.
        if (timeEnd < timeStart) {

            if (fromYesterday && (timeStart < 24 * 60 - offset)) {
                return (timeEnd + offset);

            } else  if (fromYesterday) {
                return (24 * 60 - timeStart + timeEnd);
            } else {
                return  (24 * 60 - timeStart + timeEnd);
            }
        } else {
            return timeEnd - timeStart;
        }
    }

    /**
     * Vypocte cas v minutach
     * @param time   String
     * @return cas v minutach
     */
    private int calcTimeInMinute(String time) {
        // A null or unparsable time yields 0, which is midnight; "21:15" yields 21 * 60 + 15 =
        // 1275.
        int minutes = 0;
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(mTimeFormat.parse(time));
            minutes += cal.get(Calendar.HOUR_OF_DAY) * 60;
            minutes += cal.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
        	e.printStackTrace();
        }
        return minutes;
    }

    public void setStartTime(String value) {
        starttime = value;
        timeStart = calcTimeInMinute(value);
    }

    public void setEndTime(String value) {
        endtime = value;
        timeEnd = calcTimeInMinute(value);
    }

    public boolean isNow(Calendar endDay) {
        Calendar endFilm = Calendar.getInstance();
        try {
            endFilm.setTime(mDateFormat.parse(enddate + " " + endtime));
            // True while the given calendar is still before the programme's end; an unparsable end
            // gives false.
            return endDay.before(endFilm);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getWidgetTitle() {
        String value = getTitle();
        // The note follows a no-break space, and every space becomes a no-break space with one
        // ordinary space appended, so wrapping can only happen after the whole entry.
        if (note != null) value += "\u00A0" + note;

        return value.replace(' ', '\u00A0') + ' ';
    }

    /**
     * Returns the percentage of the slot already elapsed, or -1 outside the slot or when the dates
     * do not parse. For example, begin 20:00, end 22:00 and now 20:30 give 100 * 30 / 120 = 25.
     */
    public int getState() {
        Calendar begin = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        try {
            begin.setTime(mDateFormat.parse(startdate + " " + starttime));
            end.setTime(mDateFormat.parse(enddate + " " + endtime));
            if (now.after(begin) && now.before(end)) {
                long difference = end.getTimeInMillis() - begin.getTimeInMillis();
                long part = now.getTimeInMillis() - begin.getTimeInMillis();
                return (int) (100 * part / difference);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public boolean isValidForTimeline(String today, String zitra) {
        // True when the slot starts on today or the given next day, or ends today.
        return this.startdate.equals(today) || this.startdate.equals(zitra) || this.enddate.equals(today);
    }

    public boolean isFromYesterday(boolean today, String yesterday) {
        return (today && ! this.startdate.equals(yesterday) && this.enddate.equals(yesterday));   
    }

    public int getOffset(int offset) {
        if (timeStart == -1) timeStart = calcTimeInMinute(starttime);
        int day = 24 * 60;

        // Returns how many minutes of the offset pass midnight after the start. For example, a
        // start at 1410 with offset 60 has 30 minutes to midnight, so 30 is returned; otherwise
        // the result is 0.
        if ((day - timeStart) <= offset) {
            return (offset - (day - timeStart));
        } else {
            return 0;
        }
    }
}
