package cz.renlebex.apps.fdb.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * contains Tip data
 * station with start date, running time and the Film shown
 */
public class Tip extends Station{
	private static final long serialVersionUID = -6609395823706331954L;
	public String startdate;
	public Film film = new Film();
	public String time;
	
	/**
	 * @return formatted main info block for view
	 */
	public String getLater(){
		String out;
		try{
	        SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy");
	        SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE d.M.yyyy");
	        Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(startdate));
			String day = sdf2.format(cal.getTime());
			out = day.substring(0, 1).toUpperCase()+day.substring(1).toLowerCase();
		}catch(ParseException e){
			out = startdate;
		}
        return out;
	}
	
	/**
	 * @return time when Tip is running as formatted String 
	 */
	public String getTime(){
		// Expects "HH:mm - HH:mm". A no-break space keeps the dash next to the end time.
		String t[] = time.split(" - ");
		if(t.length == 2)
			return t[0]+" -\u00a0"+t[1];
		else
			return "";
	}
	
	/**
	 * @return true if Tip has not ended yet
	 */
	public boolean isPresent(){
		// Stays true when time is malformed or cannot be parsed.
		boolean present = true;
		String t[] = time.split(" - ");
		if(t.length == 2){
			SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy HH:mm");
			SimpleDateFormat sdt = new SimpleDateFormat("HH:mm");
	        Calendar cal = Calendar.getInstance();
	        Calendar cal2 = Calendar.getInstance();
	        try{
	        	cal.setTime(sdt.parse(t[0]));
	        	cal2.setTime(sdt.parse(t[1]));
	        	// If the end time is not after the start, the show crosses midnight, e.g. 23:30 -
	        	// 01:00.
	        	if(cal.before(cal2))
	        		cal.setTime(sdf.parse(startdate+" "+t[1]));
	        	else{
	        		// ends after midnight, so the end is on the next day
	        		cal.setTime(sdf.parse(startdate+" "+t[1]));
	        		cal.add(Calendar.DATE, 1);
	        	}
	        	present = cal.after(Calendar.getInstance());
	        }catch(ParseException e){
	        	e.printStackTrace();
	        }
		}
		return present;
	}
}
