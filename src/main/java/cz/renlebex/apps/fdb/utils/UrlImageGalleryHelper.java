/*
 * Puts a gallery thumbnail into an ImageView through the shared loader, cached per type under the
 * app's cache directory with a name passed through safeName.
 */
package cz.renlebex.apps.fdb.utils;

import android.widget.ImageView;

import java.io.File;

/**
 * Náhledy galerie filmu (typ "gallery"). CleanCache tyto soubory nemaže, proto leží
 * v getCacheDir()/<typ>, kterou si při nedostatku místa čistí systém.
 * Název může být celá url (náhled videa), proto se převádí přes md5.
 */
public class UrlImageGalleryHelper {

	public static void setUrlDrawable(ImageView view, String url, String fileName, String type) {
		// A null name clears the view and drops its pending request.
		if (fileName == null) {
			UrlImageViewHelper.clear(view);
			return;
		}
		File dir = new File(view.getContext().getCacheDir(), type);
		UrlImageViewHelper.load(view, url, new File(dir, UrlImageViewHelper.safeName(fileName)), null, false, null);
	}
}
