/*
 * A user's comment on an item, with an optional rating out of 10 and an editable flag.
 */
package cz.renlebex.apps.fdb.api;

public class Comment extends BaseItem {
	private static final long serialVersionUID = -7721912328668020774L;

	public String user;
	public int user_id;
	public String title;
	public String text;
	/**
	 * -1 stands for no rating; hasRating needs a value of 1 or more.
	 */
	public int rating = -1;
	public String date;
	public int id;
	
	public int editable;
	
	public Comment() {
	}
	
	public String getUserName(){
		return user == null ? null : user;
	}
	
	public String getTitle() {
		return title == null ? "" : title;
	}

	public String getText() {
		return text == null ? "" : text;
	}

	public void setEditable(int edit) {
		editable = edit;
	}
	
	public boolean isEditable(){
		return editable > 0;
	}

	public String getRating(){
		return rating+"/10";
	}
	
	/**
	 * Integer division runs before the float conversion, so 7 gives 3.0.
	 */
	public float getSmallRating(){
		//0 - 5 stars
		return rating / 2;
	}
	
	public boolean hasRating() {
		return rating >= 1;
	}
}
