/*
 * Extends Film with the user's rating and library record, both created empty; a film counts as
 * rated only when the rating is above zero.
 */
package cz.renlebex.apps.fdb.api;

/**
 * object containing film with user infos about it
 *
 */
public class UserFilm extends Film{
	private static final long serialVersionUID = 6281617268524747165L;
	public UserRating userRating = new UserRating();
	public UserLibrary userLibrary = new UserLibrary();
	

	public boolean isRated() {
		if(userRating.getRating() > 0)
			return true;
		else
			return false;
	}
	
	public String getLibraryInfo(){
		return userLibrary.getLibraryInfo(getGenres());
	}
}
