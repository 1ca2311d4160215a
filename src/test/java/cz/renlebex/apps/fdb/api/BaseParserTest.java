/*
 * Robolectric tests for the api package. One test records the order of BaseParser's callbacks over
 * a small XML string. One round-trips the static text encodings and checks the hash helpers. One
 * points the url_api preference at a port where nothing listens and checks XMLRetriever's error
 * path.
 */
package cz.renlebex.apps.fdb.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.R;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class BaseParserTest {

	@Test
	public void parseHandsTextOnlyToTheInnermostOpenElement() {
		final ArrayList<String> seen = new ArrayList<String>();
		BaseParser parser = new BaseParser() {
			@Override
			protected void ElementStart(String tag, XmlPullParser xpp) {
				// Only the first attribute value is recorded, so `<root a="1">` becomes "<root 1".
				seen.add("<" + tag + (xpp.getAttributeCount() > 0 ? " " + xpp.getAttributeValue(0) : ""));
			}

			@Override
			protected void ElementEnd(String tag) {
				seen.add("/" + tag);
			}

			@Override
			protected void ElementText(String tag, XmlPullParser xpp) {
				seen.add(tag + "=" + xpp.getText().trim());
			}
		};
		// The newline-plus-space runs between elements are what produce the "null=" entries in the
		// expected list.
		parser.parse("<root a=\"1\"><film><id>12</id>\n <title>Pelíšky</title>\n</film></root>");
		// Text "12" reaches id while id is open. The whitespace after </id> and after </title>
		// arrives with a null tag, not as film's text. It is trimmed to "", giving "null=".
		assertEquals("[<root 1, <film, <id, id=12, /id, null=, <title, title=Pelíšky, /title, null=, /film, /root]",
				seen.toString());
	}

	@Test
	public void encodingsRoundTrip() {
		// Mixes diacritics with the URL-special characters &, =, %, @, / and +, so one round trip
		// covers both escaping and UTF-8.
		String text = "Pelíšky & spol = 100% @/+";
		assertEquals(text, BaseParser.decodeString(BaseParser.encodeString(text)));
		String b64 = BaseParser.encodeBase64(text);
		// Decoding with NO_WRAP and UTF-8 expects encodeBase64 to give unwrapped Base64 of the
		// text's UTF-8 bytes.
		assertEquals(text, new String(android.util.Base64.decode(b64, android.util.Base64.NO_WRAP), java.nio.charset.StandardCharsets.UTF_8));
		assertEquals("", BaseParser.encodeBase64(null));
		// A lone % that is not a valid escape comes back unchanged instead of failing.
		assertEquals("100%", BaseParser.decodeString("100%"));
		assertTrue(BaseParser.md5("x").matches("[0-9a-f]{32}"));
		String key = BaseParser.getHash();
		// getHash also stores the time it used in ltimestamp; up to 5 s of difference from now is
		// allowed.
		assertTrue(key.matches("[0-9a-f]{32}") && Math.abs(System.currentTimeMillis() - BaseParser.ltimestamp) < 5000);
	}

	@Test
	public void refusedConnectionGivesTheErrorDocumentAndFlag() throws Exception {
		int port;
		// Port 0 binds any free port; closing the socket leaves nothing listening there, so the
		// connect is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// commit writes synchronously, so the preference is in place before getXML reads it.
		PreferenceManager.getDefaultSharedPreferences(MyApp.getMyContext()).edit()
				.putString("url_api", "http://127.0.0.1:" + port + "/api").commit();
		String xml = XMLRetriever.getXML("?user=u&key=k&akce=10", System.currentTimeMillis());
		// A failed connection yields this fixed error document instead of an exception.
		assertEquals("<results status=\"error\"><msg>Can't connect to server</msg></results>", xml);
		assertTrue(XMLRetriever.isError());
		XMLRetriever.showErrorMessage();
		assertEquals(MyApp.getMyContext().getString(R.string.toast_io_error), ShadowToast.getTextOfLatestToast());
	}
}
