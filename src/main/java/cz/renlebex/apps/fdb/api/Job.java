/*
 * Job entry whose text form is "title ... nick", or the title alone when there is no nick.
 */
package cz.renlebex.apps.fdb.api;

public class Job {
	public String title;
	public String nick;

	@Override
	public String toString() {
		if (nick == null)
			return title;
		else
			return title + " ... " + nick;
	}
}
