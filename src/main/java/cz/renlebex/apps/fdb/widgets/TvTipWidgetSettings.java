/*
 * Holds one widget's display options. By default it shows icons with text, shows the station and
 * lists three programs.
 */
package cz.renlebex.apps.fdb.widgets;

public class TvTipWidgetSettings {
	
	public static final int BUTTON_TEXT = 0;
	public static final int BUTTON_ICON = 1;
	public static final int BUTTON_ICON_TEXT = 2;

	public int buttonType;
	public boolean showStation;
	public int programCount;
	
	public TvTipWidgetSettings() {
		buttonType = BUTTON_ICON_TEXT;
		showStation = true;
		programCount = 3;
	}
	
}
