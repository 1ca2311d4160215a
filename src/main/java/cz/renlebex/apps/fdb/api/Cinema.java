/*
 * Holds one cinema's details and the list of its showings, with text getters that give "" instead
 * of null. A position counts as known only when lat and lon are both non-zero, and only then is a
 * distance added to the address. Two cinemas are equal when their ids match.
 */
package cz.renlebex.apps.fdb.api;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Cinema {
	/**
	 * Shared formatter that keeps at most one decimal and drops a trailing ".0".
	 */
	private static DecimalFormat df = new DecimalFormat("#.#");
	
	public String name;
	public String city;
	public String adress;
	public String url;
	public int id;
	public String web;
	public double km;
	public double lat;
	public double lon;
	public int favourite;
	
	public ArrayList<CinemaFilm> films;

	
	public Cinema() {
		films = new ArrayList<CinemaFilm>();
	}
	
	public void addFilm(CinemaFilm item){
		if(films == null){
			films = new ArrayList<CinemaFilm>();
		}
		films.add(item);
	}
	
	public boolean hasLocation(){
		return (lat != 0 && lon != 0);
	}

	@Override
	public String toString() {
		return name+" "+adress;
	}

	@Override
	public boolean equals(Object o) {
		boolean res = false;
		if (getClass() == o.getClass()) {
			Cinema item = (Cinema) o;
			if(id == item.id)
				res = true;
		}
		return res;
	}
	
	public String getName(){
		return name == null ? "" : name;
	}
	
	public String getCity(){
		return city == null ? "" : city;
	}
	
	public String getAdress(){
		return adress == null ? "" : adress;
	}
	
	public String getAdressWithKm(){
		StringBuilder sb = new StringBuilder();
		if(adress != null){
			sb.append(adress);
		}
		if(km >= 0 && lat != 0 && lon != 0){
			// Above 10 km the value is cut to an int first, so 12.7 shows as "12 km" while 3.46
			// shows as "3.5 km"; the non-breaking space keeps the number and unit on one line.
			sb.append(" ("+df.format(km > 10 ? (int) km : km)+"\u00A0km)");
		}
		return sb.toString();
	}

	public ArrayList<CinemaFilm> getFilms() {
		// When films is null this gives a new empty list that the cinema does not keep.
		return films == null ? new ArrayList<CinemaFilm>() : films;
	}
}
