/*
 * Loads images into ImageViews off the UI thread, with files on disk as the cache between calls.
 * load records each view's latest request, starts at most one job per file on a pool of three
 * threads, and posts the decoded bitmap back to the main looper, where finish gives it to every
 * view whose latest request still names that file. sRequests and sRunning are used only on the UI
 * thread, through load, clear and the posted finish, so they need no locking.
 */
package cz.renlebex.apps.fdb.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import cz.renlebex.apps.fdb.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Obrázky filmů a osob (typy "icon", "list", "normal").
 * Soubor se stáhne jednou do SD cache <externalFilesDir>/cache/<typ>/<název>, kterou maže
 * CleanCache.cleanPictures(); bez SD karty se použije getCacheDir()/<typ>.
 *
 * Třída zároveň obsahuje společné jádro pro UrlImageStationHelper, UrlImageGalleryHelper
 * a GalleryDownloader: stahování na pozadí, paměťovou cache a kontrolu recyklovaných řádků
 * (bitmapa se nastaví jen pohledu, jehož poslední požadavek patří k témuž souboru).
 */
public class UrlImageViewHelper {
	private static final String TAG = "UrlImageViewHelper";
	private static final String CACHE_DIR = "cache";

	/**
	 * Three downloads or decodes run at once; the rest wait in the queue.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	// poslední požadavek každého pohledu (jen z UI vlákna)
	private static final WeakHashMap<ImageView, Request> sRequests = new WeakHashMap<ImageView, Request>();
	// soubory, které se právě stahují/dekódují
	private static final HashSet<String> sRunning = new HashSet<String>();

	/**
	 * Zavolá se v UI vlákně po dokončení požadavku.
	 */
	interface Listener {
		void onFinished(ImageView view, boolean ok);
	}

	/**
	 * Ties a view to the file it last asked for, whether to fade the bitmap in, and the caller's
	 * listener.
	 */
	private static class Request {
		String key;
		boolean anim;
		Listener listener;
	}

	public static void setUrlDrawable(ImageView view, String url, String fileName, String type) {
		if (fileName == null) {
			clear(view);
			return;
		}
		// External storage when mounted, else the internal cache directory.
		File dir = getPictureDir(view.getContext(), type);
		load(view, url, new File(dir, safeName(fileName)), null, false, null);
	}

	/**
	 * Složka SD cache pro daný typ, stejná jako v CleanCache (pro API <= 7 poskládaná ručně).
	 */
	static File getPictureDir(Context ctx, String type) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// getExternalFilesDir exists only from API 8, so older systems get the same path built
			// by hand.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				base = new File(Environment.getExternalStorageDirectory(), "Android/data/" + ctx.getPackageName() + "/files");
			} else {
				base = ctx.getExternalFilesDir(null);
			}
		}
		// getExternalFilesDir can return null, e.g. when storage is removed after the check; the
		// internal cache is used then.
		if (base == null) return new File(ctx.getCacheDir(), type);
		return new File(base, CACHE_DIR + "/" + type);
	}

	/**
	 * Název souboru bez lomítek a jiných nebezpečných znaků; jinak md5 z názvu.
	 */
	static String safeName(String name) {
		// Names made only of letters, digits, dot, underscore and dash are kept; anything else,
		// e.g. a whole URL with slashes, becomes the 32 hex digits of its MD5.
		if (name.matches("[A-Za-z0-9._-]+")) return name;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] result = digest.digest(name.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : result) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(name.hashCode());
		}
	}

	/**
	 * Zruší čekající požadavek pohledu a smaže obrázek.
	 */
	static void clear(ImageView view) {
		// With the entry gone, a finish for the old file passes this view by.
		sRequests.remove(view);
		view.setImageDrawable(null);
	}

	/**
	 * Načte obrázek ze souboru, nebo ho stáhne z url a uloží do souboru.
	 * Volá se z UI vlákna.
	 */
	static void load(ImageView view, final String url, final File file, Drawable placeholder, boolean refresh, Listener listener) {
		final String key = file.getAbsolutePath();
		Request request = new Request();
		request.key = key;
		request.listener = listener;

		request.anim = Preferences.imageAnim(view.getContext());
		// Replaces the view's earlier request, so a recycled row ends up showing only the file it
		// asked for last.
		sRequests.put(view, request);
		view.setImageDrawable(placeholder);
		// A view joining a running job still gets its placeholder and request, so finish serves it
		// too; its refresh flag is not used then.
		if (!sRunning.add(key)) return; // soubor už se načítá, výsledek dostanou všechny čekající pohledy

		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		// The longer screen side bounds decoding, e.g. 1080x1920 gives 1920.
		final int maxSize = Math.max(dm.widthPixels, dm.heightPixels);
		final boolean download = refresh;
		sExecutor.execute(new Runnable() {
			public void run() {
				final Bitmap result = fetch(url, file, maxSize, download);
				sHandler.post(new Runnable() {
					public void run() {
						finish(key, result);
					}
				});
			}
		});
	}

	// v UI vlákně: předat bitmapu všem pohledům, které na soubor čekají
	private static void finish(String key, Bitmap bitmap) {
		// Removed first, so a later load of the same file starts a new job.
		sRunning.remove(key);

		ArrayList<ImageView> views = new ArrayList<ImageView>();
		ArrayList<Request> requests = new ArrayList<Request>();
		// Matches are collected before any removal, since sRequests is changed in the loop below;
		// a null key is a view already collected by the weak map.
		for (Map.Entry<ImageView, Request> entry : sRequests.entrySet()) {
			if (entry.getKey() != null && key.equals(entry.getValue().key)) {
				views.add(entry.getKey());
				requests.add(entry.getValue());
			}
		}
		for (int i = 0; i < views.size(); i++) {
			ImageView view = views.get(i);
			Request request = requests.get(i);
			sRequests.remove(view);
			// On failure the placeholder stays and only the listener learns of it.
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				if (request.anim) Animations.runFadeInAnimationOn(view.getContext(), view);
			}
			if (request.listener != null) request.listener.onFinished(view, bitmap != null);
		}
	}

	// na pozadí: soubor z cache, případně stažení a uložení
	private static Bitmap fetch(String url, File file, int maxSize, boolean download) {
		try {
			// A cached file that can't be decoded is downloaded again.
			if (!download && file.exists()) {
				Bitmap bitmap = decode(null, file, maxSize);
				if (bitmap != null) return bitmap;
			}
			byte[] data = downloadBytes(url);
			if (data == null) return null;
			save(data, file);
			// Decoded from the downloaded bytes, so the picture shows even when saving the file
			// failed.
			return decode(data, null, maxSize);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Málo paměti: " + url);
			return null;
		}
	}

	private static byte[] downloadBytes(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any status but 200 counts as failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i(TAG, "HTTP " + connection.getResponseCode() + ": " + url);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			Log.i(TAG, "Stažení selhalo: " + url);
			return null;
		} finally {
			// Runs on every path, failures included.
			if (connection != null) connection.disconnect();
		}
	}

	// zápis přes dočasný soubor, aby čtenáři (widgety, notifikace) nenašli poloviční soubor
	private static void save(byte[] data, File file) {
		File dir = file.getParentFile();
		// Nothing is written when the folder is missing and can't be made.
		if (dir == null || (!dir.exists() && !dir.mkdirs())) return;
		File tmp = new File(dir, file.getName() + ".tmp");
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			out.write(data);
			out.close();
			// Readers see either no file or the whole one; a failed rename leaves no temporary
			// file behind.
			if (!tmp.renameTo(file)) tmp.delete();
		} catch (IOException e) {
			tmp.delete();
		}
	}

	// dekódování se zmenšením (inSampleSize), aby delší strana nepřesáhla maxSize
	private static Bitmap decode(byte[] data, File file, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (data != null) BitmapFactory.decodeByteArray(data, 0, data.length, options);
		else BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;

		int sample = 1;
		// The sample doubles while halving once more would still leave the longer side at least
		// maxSize; e.g. 4000x3000 with maxSize 1920: 4000/2 = 2000 gives 2, 4000/4 = 1000 stops,
		// so about 2000x1500 is decoded.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		// Fresh options, since inJustDecodeBounds must be off for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		if (data != null) return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
