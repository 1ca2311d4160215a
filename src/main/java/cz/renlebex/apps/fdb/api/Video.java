package cz.renlebex.apps.fdb.api;

/**
* contains data for displaying video in view
* some attributes are not loaded if not needed
*
*/
public class Video {
	/**
	 * Either field may be null when not loaded.
	 */
	public String thumbnail;
	public String stream;
}
