/*
 * Holds one person's details and filmography as PersonT fills them in. Fields stay null until
 * parsed, and the getters turn missing values into empty strings or fall back to whichever name
 * part is present.
 */
package cz.renlebex.apps.fdb.api;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.R;

import java.util.ArrayList;

public class Person extends BaseItem {

    /**
	 * produces an unique ID for serialization
	 */
	private static final long serialVersionUID = -4530602212054748242L;
	public int id;
    public String name, lastname, nick, birthday, death, info, nationality, age, job, filmjob, birthname;
    public ArrayList<Film> films;

    public void addFilm(String filmjob, Film film) {
        // Only the film is kept; the list is created when the first film is added.
        if (films == null) films = new ArrayList<Film>();
        films.add(film);
    }

    public ArrayList<Film> getFilms() {
        // Never returns null; when no film was added, a new empty list is returned instead of the
        // field.
        return films == null? new ArrayList<Film>() : films;
    }

    public String getFullName() {
        
    	// When only one of the two name parts is set, it is returned alone; otherwise both are
    	// joined with a space.
    	if (name == null && lastname != null)
            return lastname;
    	else 
    		if (name != null && lastname == null)
    			return name;
    		else
    	    return name + " " + lastname;
    }

    public String getSortedName()
    {
    	// As in getFullName, a missing part leaves the other one alone.
    	return name == null ? lastname : lastname == null ? name : lastname + ", " + name;
    }
    
    public String getAge() {
    	if (age == null)
    		return null;
        // Appends the localized years word from resources, so an app context must be available.
        return age + " " + MyApp.getMyContext().getString(R.string.person_detail_years);
    }

    public String getJob() {
    	return job == null? "": job;
    }

    public String getNick() {
    	return nick == null? "": nick;
    }
}
