/*
 * Holds a film's entry in the user's library as public fields that are null when absent, and
 * builds an HTML summary from them; the text getters give empty strings in place of null.
 */
package cz.renlebex.apps.fdb.api;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.R;

/**
 * contains info about film in DB if provided
 *
 */
public class UserLibrary{
	public int id;
	public String medium;
	public String edice;
	public int pujceno;
	public String komu;
	public String status;
	public String type;
	public String number;
	public String sound;
	public String subtitles;
	public String notice;
	public String visible_notice;
	public int shlednuto;
	
	/**
	 * Parts are appended in the order genres, medium, edice, status, loan, and only the genres and
	 * edice parts end with a line break. Example: with medium and status set and edice null,
	 * medium and status run together on one line with no separator; labels come from string
	 * resources through MyApp.
	 */
	public String getLibraryInfo(String genres) {
		StringBuilder sb = new StringBuilder();
		if(genres != null && !genres.equals(""))
			sb.append(genres+"<br>");
		if(medium != null)
			sb.append("<b>"+MyApp.getMyContext().getString(R.string.user_library_medium)+":</b> "+medium);
		if(edice != null)
			sb.append(", <b>"+MyApp.getMyContext().getString(R.string.user_library_edice)+":</b> "+edice+"<br>");
		if(status != null)
			sb.append("<b>"+MyApp.getMyContext().getString(R.string.user_library_status)+":</b> "+status);
		// The loan part appears only when pujceno equals 1 and komu is set.
		if(pujceno == 1 && komu != null)
			sb.append(", <b>"+MyApp.getMyContext().getString(R.string.user_library_pujceno)+":</b> "+komu);
		return sb.toString();
	}
	
	public String getSound(){
		return sound == null ? "" : sound;
	}
	
	public String getSubtitles(){
		return subtitles == null ? "" : subtitles;
	}
	
	public String getType(){
		return type == null ? "" : type;
	}

	public String getMedium(){
		return  medium == null ? "" : medium;
	}
	
	public String getStatus(){
		return status == null ? "" : status;
	}

	public String getEdice(){
		return edice == null ? "" : edice;
	}
	
	public int getPujceno(){
		return  pujceno;
	}
	
	public String getKomu(){
		return komu == null ? "" : komu;
	}
	
	public int getShlednuto(){
		return shlednuto;
	}

	public String getNumber(){
		return  number == null ? "" : number;
	}
	
	public String getNotice(){
		return notice == null ? "" : notice;
	}
	
	public String getVisible_notice(){
		return  visible_notice == null ? "" : visible_notice;
	}
}
