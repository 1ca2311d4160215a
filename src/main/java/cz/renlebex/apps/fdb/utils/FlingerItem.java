/*
 * Bundles a ViewGroup list with its not_found TextView as two public fields set by the
 * constructor.
 */
package cz.renlebex.apps.fdb.utils;

import android.view.ViewGroup;
import android.widget.TextView;

public class FlingerItem {
	public ViewGroup list;
	public TextView not_found;
		
	public FlingerItem(ViewGroup aList, TextView aNotFound){
		list = aList;
		not_found = aNotFound;
	}

}
