/*
 * A series episode as a film, with series and episode numbers; serie 2, dil 5 formats as "S02E05",
 * followed by " - " and the original title when that is set.
 */
package cz.renlebex.apps.fdb.api;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.R;

public class Episode extends Film {
	private static final long serialVersionUID = -3205314918818954800L;
	
	public int serie;
	public int dil;

	public Episode() {
	}
	
	public String getSeriesAndYear(){
		return serie+". "+MyApp.getMyContext().getString(R.string.detail_episode_series);
	}
	
	public String getSerieEpisodeOriginalTitle(){
		String tmp = String.format("S%02dE%02d", serie, dil);
		if(orig_title != null){
			tmp += " - "+orig_title;
		}
		return tmp;
	}
	
}
