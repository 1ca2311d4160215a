package cz.renlebex.apps.fdb;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Common base of the app's screens: an ActionBarSherlock fragment activity. Subclasses use only
 * what it inherits (support action bar and menu inflater, support fragment manager, indeterminate
 * progress). It is not declared in the manifest.
 */
public class FdbActivity extends SherlockFragmentActivity {
}
