/*
 * An immutable action for QuickAction: its id comes back in the click listener, its title is
 * shown, and a null icon hides the icon view.
 */
package cz.renlebex.apps.fdb.utils;

import android.graphics.drawable.Drawable;

/**
 * Jedna položka nabídky QuickAction: id akce, text a ikona.
 */
public class ActionItem {
	private int mActionId;
	private String mTitle;
	private Drawable mIcon;

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
