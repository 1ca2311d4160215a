/*
 * Holds one page of a user's films with the login state; the one-argument constructor starts an
 * empty list, and from stays zero since no constructor sets it.
 */
package cz.renlebex.apps.fdb.api;

import java.util.ArrayList;

//object containing multiple films for user
public class UserFilmMeta {
	public int mLoginState;
	public ArrayList<UserFilm> items;
	public int from;
	public int count;
	
	public UserFilmMeta(int loginState){
		mLoginState = loginState;
		items = new ArrayList<UserFilm>();
	}
	public UserFilmMeta(int loginState, ArrayList<UserFilm> items){
		mLoginState = loginState;
		this.items = items;
	}
	
	public UserFilmMeta(int loginState, ArrayList<UserFilm> items, int count){
		mLoginState = loginState;
		this.items = items;
		this.count = count;
	}
}
