/*
 * Loads a station logo into an ImageView through the shared loader and keeps it in the app's
 * private files directory under the type.
 */
package cz.renlebex.apps.fdb.utils;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

/**
 * Loga stanic (typ "big_tv"). Soubor se ukládá pod původním názvem do
 * getDir("files")/big_tv, odkud ho čtou NotifyDisplay a widgety (getStationPicture),
 * proto se název nesmí měnit. CleanCache tuto složku nemaže.
 */
public class UrlImageStationHelper {

	public static void setUrlDrawable(ImageView view, String url, String fileName, String type) {
		if (fileName == null || fileName.length() == 0) {
			UrlImageViewHelper.clear(view);
			return;
		}
		File dir = new File(view.getContext().getDir("files", Context.MODE_PRIVATE), type);
		// The raw name is used without safeName, so other readers find the file by the station's
		// picture name.
		UrlImageViewHelper.load(view, url, new File(dir, fileName), null, false, null);
	}
}
