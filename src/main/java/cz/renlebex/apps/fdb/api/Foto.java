/*
 * Plain holder for one film photo with its credits.
 */
package cz.renlebex.apps.fdb.api;

public class Foto extends BaseItem {

	private static final long serialVersionUID = -4799968947610157055L;
	
	public String author, source, actors;
	
	
}
