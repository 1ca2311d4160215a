/*
 * Loads a large gallery picture through UrlImageViewHelper into a file under the app's cache
 * directory, showing a progress bar meanwhile and an error text on failure. Both views are
 * optional and are switched on the UI thread, once at the start and once in the finish listener.
 */
package cz.renlebex.apps.fdb.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Velké obrázky galerie s ukazatelem načítání a chybovým textem.
 * Soubory leží v getCacheDir()/<typ> ("big", "gallery_list"), dekódují se zmenšené
 * na velikost displeje.
 */
public enum GalleryDownloader {
	Instance;

	/**
	 * @param placeholder obrázek zobrazený během načítání (může být null)
	 * @param refresh true = stáhnout znovu i když soubor už je v cache
	 */
	public void loadDrawable(String url, String type, String fileName, ImageView image,
			final ProgressBar load, final TextView error, Drawable placeholder, boolean refresh) {
		// Hidden first, so a reused error text doesn't stay from an earlier failed load.
		if (error != null) error.setVisibility(View.GONE);
		// Without a file name there is nothing to load: the image is cleared and the error shown
		// at once.
		if (fileName == null) {
			UrlImageViewHelper.clear(image);
			if (load != null) load.setVisibility(View.GONE);
			if (error != null) error.setVisibility(View.VISIBLE);
			return;
		}
		if (load != null) load.setVisibility(View.VISIBLE);

		File dir = new File(image.getContext().getCacheDir(), type);
		UrlImageViewHelper.load(image, url, new File(dir, UrlImageViewHelper.safeName(fileName)), placeholder, refresh,
				new UrlImageViewHelper.Listener() {
					public void onFinished(ImageView view, boolean ok) {
						if (load != null) load.setVisibility(View.GONE);
						if (!ok && error != null) error.setVisibility(View.VISIBLE);
					}
				});
	}
}
