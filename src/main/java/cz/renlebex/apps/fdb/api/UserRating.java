/*
 * Stores a user's rating, the videl and chce flags and an optional comment for a film, keeping the
 * numbers private behind accessors.
 */
package cz.renlebex.apps.fdb.api;

/**
 * information about user rating for film / comment
 *
 */
public class UserRating {
	public int mLoginState;
	public int id;
	private int rating;
	private int videl;
	private int chce;
	private int isComment;
	public Comment komentar;
	
	public UserRating(int loginState) {
		mLoginState = loginState;
	}

	public UserRating() {}

	/**
	 * Gives a fixed text when there is no comment or it has neither title nor text, and "..." when
	 * only text is present.
	 */
	public String getComTitle(){
		if(komentar == null || (komentar.title == null && komentar.text == null))
			return "Bez koment\ufffd\ufffde";
		else if(komentar.title == null && komentar.text != null)
			return "...";
		else
			return komentar.title;
	}
	
	public String getComText(){
		if(komentar == null || komentar.text == null)
			return "...";
		else
			return komentar.text;
	}
	
	public boolean hasComment(){
		return komentar != null && komentar.id != 0;
	}
	
	/**
	 * A comment with id 0 counts as absent, and a fresh Comment is returned. Otherwise the stored
	 * comment gets this rating and editable 1 before the same object is returned.
	 */
	public Comment getComment(){
		if(komentar == null || komentar.id == 0)
			return new Comment();
		else{
			komentar.rating = rating;
			komentar.setEditable(1);
			return komentar;
		}
	}
	
	public int getRating() {
		return rating;
	}

	/**
	 * Example: a rating of 7 gives "7/10".
	 */
	public String getRatingFormated(){
		return rating+"/10";
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getVidel() {
		return videl;
	}

	public void setVidel(int videl) {
		this.videl = videl;
	}

	public int getChce() {
		return chce;
	}

	public void setChce(int chce) {
		this.chce = chce;
	}

	public void setIsComment(int com){
		isComment = com;
	}
	
	/**
	 * Any positive stored value maps to 1 and zero or below to 0, e.g. 3 gives 1.
	 */
	public int getIsComment(){
		return isComment > 0 ? 1 : 0;
	}

	public void setCommentRating(Integer rating) {
		if(komentar != null){
			this.komentar.rating = rating;
		}
	}
}
