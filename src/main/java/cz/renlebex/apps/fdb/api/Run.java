/*
 * Holds one running-list entry filled by ProgramT.parseRun: a station, a film, a start and end
 * time, a state and two further time and title pairs. The getters return an empty string in place
 * of null.
 */
package cz.renlebex.apps.fdb.api;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;

public class Run  {
    public String starttime;
    public int state;
    public String time1;
    public String time2;
    public String title1;
    public String title2;
    public String endtime;
    public String year;
    public Station station;
    public Film film;


    public Run() {
        station = new Station();
        film = new Film();
    }



    /**
     * Splits text such as "20:15 - 22:00" into starttime "20:15" and endtime "22:00".
     */
    public void parseTime(String time) {
        String[] tmp = time.split(" - ");
        starttime = tmp[0];
        endtime = tmp[1];

    }

    public String getStartTime()
    {
        return starttime == null ? "" : starttime;
    }

    public String getEndTime()
    {
        return endtime == null ? "" : endtime;
    }

    /**
     * The logo URL is the prefix from Preferences followed by the station's image value.
     */
    public String getImageUrl()
    {
        return Preferences.urlTVLogo(MyApp.getMyContext()) + station.image;
    }



    /**
     * Runs are equal when their stations have the same id; hashCode is that id.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj != null && getClass() == obj.getClass())
        {
            Station other = ((Run) obj).station;
            return (station.id == other.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return station.id;
    }

    public String getTime1() {
        return time1 == null ? "" : time1;
    }

    public String getTime2() {
        return time2 == null ? "" : time2;
    }

    public String getTitle1() {
        return title1 == null ? "" : title1;
    }

    public String getTitle2() {
        return title2 == null ? "" : title2;
    }
}
