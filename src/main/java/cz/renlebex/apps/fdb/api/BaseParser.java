/*
 * Shared base of the API wrappers. Static helpers build the request key from the stored user and
 * the current second, and record that time in the shared ltimestamp. Other helpers encode query
 * values as Base64 or URL form, or decode URL form. parse() walks an XML string with a pull parser
 * and calls the subclass's ElementStart/ElementText/ElementEnd for each event. Because the user
 * and the timestamp are static, every subclass and every request share them.
 */
package cz.renlebex.apps.fdb.api;

import android.util.Base64;
import android.util.Log;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base of the API wrappers: the client's identity, the request key and its time, the encodings of
 * query values, and a pull-parser loop that hands each element's start, text and end to the
 * subclass.
 */
public abstract class BaseParser {
	/**
	 * Read once when the class loads, so a user changed later in the preferences is not seen by
	 * this field.
	 */
	protected static String user = Preferences.getUser(MyApp.getMyContext());
	/**
	 * Time of the last request key, sent as the request's Date header.
	 */
	protected static long ltimestamp;
	protected boolean detail;

	/**
	 * Key of a request; refreshes ltimestamp.
	 */
	protected static String getHash() {
		// The stored time is in milliseconds, but the key uses whole seconds. For example,
		// 12345678 ms hashes user + "12345", so the Date header and the key always come from the
		// same instant.
		ltimestamp = System.currentTimeMillis();
		return md5(user + String.valueOf(ltimestamp / 1000L));
	}

	protected static String md5(String string) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] result = digest.digest(string.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : result) {
				// Each byte becomes two lowercase hex digits, so a digest is always 32 characters
				// long.
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// An empty string is the result when MD5 or UTF-8 is unavailable.
		return "";
	}

	protected static String encodeBase64(String text) {
		if (text == null || text.length() == 0)
			return "";
		try {
			// NO_WRAP leaves out line breaks, so the result fits in a single query value.
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	protected static String encodeString(String text) {
		try {
			// URLEncoder writes spaces as "+" and other unsafe bytes as %XX escapes of their UTF-8
			// bytes.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	public static String decodeString(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/**
	 * Walks the document: the current tag is set at each start and cleared at each end, so text
	 * between elements reaches no field.
	 */
	protected void parse(String xml) {
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(xml));
			String tag = null;
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = xpp.getName();
					// The subclass gets the parser itself, so it can read the element's
					// attributes.
					ElementStart(tag, xpp);
				} else if (eventType == XmlPullParser.END_TAG) {
					ElementEnd(xpp.getName());
					tag = null;
				} else if (eventType == XmlPullParser.TEXT) {
					ElementText(tag, xpp);
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			// A parse error or I/O error ends the walk. Whatever the subclass stored before that
			// point is kept.
			Log.e("BaseParser", "XML", e);
		} catch (IOException e) {
			Log.e("BaseParser", "IO", e);
		}
	}

	protected abstract void ElementStart(String tag, XmlPullParser xpp);

	protected abstract void ElementEnd(String tag);

	protected abstract void ElementText(String tag, XmlPullParser xpp);
}
