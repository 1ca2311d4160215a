/*
 * Holds one station and its two listed films with start times, as ProgramT.parseSince fills them.
 */
package cz.renlebex.apps.fdb.api;

public class Since {
	public Station station;
	public Film film1;
    public Film film2;
    public String stattime1;
    public String stattime2;
    public String film_title2;

    public Since()
    {
        station = new Station();
        film1 = new Film();
        film2 = new Film();
    }


    public String getImage()
    {
        return station.image;
    }

}
