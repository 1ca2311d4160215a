/*
 * Drives the app's user screens end to end under Robolectric, against the server that
 * Host.pointAppAtStandIn points the app at: sign-in, registration, the rating, seen and want bar
 * on a film, comments, and the user's list tabs with sorting, paging and search. Each test builds
 * real activities and clicks their views, then polls with Host.waitFor until the loading view
 * hides and the results appear. setUp signs the static UserT out before every test, so each test
 * signs in itself, through the form, UserT.verifyUser or fresh(). The helpers chain screens by
 * taking the Intent that the last click started and building the expected activity from it.
 */
package cz.renlebex.apps.fdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cz.renlebex.apps.fdb.api.UserFilm;
import cz.renlebex.apps.fdb.api.UserT;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's account and lists against the API stand-in. Tests that change a
 * film's state use a freshly registered account, so the stand-in's account jan keeps its data.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
	/**
	 * An account that exists in the server's data, with the password "heslo123". Its lists are
	 * asserted by exact titles, so any change a test makes to it must be undone.
	 */
	private static final String JAN = "jan@example.cz";

	@Before
	public void setUp() throws Exception {
		Host.pointAppAtStandIn(RuntimeEnvironment.getApplication());
		// Stores a fixed value before every test, so no test depends on what an earlier one left
		// behind.
		Preferences.setLastChange(RuntimeEnvironment.getApplication(), 15);
		// UserT keeps its sign-in in static state, so without this a signed-in test would leave
		// the next test signed in.
		UserT.clearData();
	}

	@Test
	public void signInRefusedThenAcceptedChangeAndSignOut() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		UserLogin login = open(UserLogin.class, click(main, main.findViewById(R.id.user)));
		// A wrong password must bring up the failure dialog and leave UserT signed out.
		signIn(login, JAN, "spatne");
		assertEquals(login.getString(R.string.dialog_login_failed), message());
		assertFalse(UserT.isLogged());
		signIn(login, JAN, "heslo123");
		// After a successful sign-in the form finishes itself and starts UserDetail, which is
		// built from the next started intent.
		Host.waitFor(login::isFinishing);
		assertEquals("Přihlášení proběhlo úspěšně", ShadowToast.getTextOfLatestToast());
		assertTrue(UserT.isLogged());
		UserDetail ud = open(UserDetail.class, shadowOf(login).getNextStartedActivity());
		waitLoaded(ud, 0);

		// Change: the form reads "logout" until a field is edited, then "change".
		shadowOf(ud).clickMenuItem(R.id.user_change);
		// The form is started for a result, so UserDetail can react to how the form was left.
		IntentForResult change = shadowOf(ud).getNextStartedActivityForResult();
		login = open(UserLogin.class, change.intent);
		Button send = (Button) login.findViewById(R.id.log_send);
		assertEquals("Odhlásit", send.getText().toString());
		((EditText) login.findViewById(R.id.log_heslo)).setText("heslo123");
		assertEquals("Změnit", send.getText().toString());
		send.performClick();
		Host.waitFor(login::isFinishing);
		// A successful change ends the form with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The two activities were built separately, so the result is handed to UserDetail by hand.
		shadowOf(ud).receiveResult(change.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, tab(ud, 0).findViewById(R.id.back).getVisibility());   // the lists reload
		waitLoaded(ud, 0);

		// Sign out after the confirmation; the lists then close.
		shadowOf(ud).clickMenuItem(R.id.user_change);
		change = shadowOf(ud).getNextStartedActivityForResult();
		login = open(UserLogin.class, change.intent);
		((Button) login.findViewById(R.id.log_send)).performClick();
		// Confirms the sign-out dialog. The form then stays open with its button back on the
		// sign-in label.
		yes();
		assertFalse(UserT.isLogged());
		assertEquals("Přihlásit", text(login.getWindow().getDecorView(), R.id.log_send));
		// A cancelled result while signed out makes UserDetail close itself.
		shadowOf(ud).receiveResult(change.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ud.isFinishing());
	}

	@Test
	public void registerChecksConfirmsAndTheAccountSignsIn() throws Exception {
		// Adds a Google account to the shadowed AccountManager, and the registration form fills
		// its e-mail field from it, as the assertion below checks.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("pavel@gmail.com", "com.google"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		final UserLogin login = open(UserLogin.class, click(main, main.findViewById(R.id.user)));
		login.findViewById(R.id.show_reg).performClick();
		assertEquals(View.GONE, login.findViewById(R.id.login).getVisibility());
		// While the registration form is shown, the back key returns to the login form instead of
		// closing the activity.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, login.findViewById(R.id.register).getVisibility());   // back to the login form
		login.findViewById(R.id.show_reg).performClick();
		EditText nick = (EditText) login.findViewById(R.id.reg_nick), email = (EditText) login.findViewById(R.id.reg_email);
		assertEquals("pavel@gmail.com", email.getText().toString());

		// The latest dialog is kept, so the identity check below proves that invalid input opened
		// no confirmation dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		nick.setText("1pavel");
		email.setText("pavel@gmail");
		// Both the nick and the e-mail are refused at once, each with its own field error.
		login.findViewById(R.id.reg_send).performClick();
		assertEquals(login.getString(R.string.login_name_error), nick.getError().toString());
		assertEquals(login.getString(R.string.login_email_error), email.getError().toString());
		assertTrue(ShadowDialog.getLatestDialog() == before);

		// nanoTime makes the nick and the e-mail unique to this run, so the server does not refuse
		// them as already registered.
		long n = System.nanoTime();
		String address = "p" + n + "@example.cz";
		nick.setText("p" + n);
		email.setText(address);
		login.findViewById(R.id.reg_send).performClick();
		// The confirmation dialog names the address before anything is sent.
		assertTrue(message().contains(address));
		// The server prints the mail with the new password to System.out in this JVM, so stdout is
		// captured while the registration is confirmed.
		PrintStream out = System.out;
		ByteArrayOutputStream stub = new ByteArrayOutputStream();
		System.setOut(new PrintStream(stub, true));
		try {
			yes();
			Host.waitFor(login::isFinishing);
		} finally {
			// Restored in finally, so a failed wait does not leave stdout redirected for later
			// tests.
			System.setOut(out);
		}
		assertEquals(login.getString(R.string.register_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(UserDetail.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(UserT.isLogged());
		// Registration also stores the address as the signed-in e-mail.
		assertEquals(address, Preferences.getEmail(login));

		// The password the stand-in "mails" signs the new account in.
		Matcher mail = Pattern.compile("password (\\w+)").matcher(stub.toString());
		assertTrue(mail.find());
		// Signs out first, so that verifyUser checks the captured password from scratch. group(1)
		// is the word after "password ".
		UserT.clearData();
		assertEquals(UserT.VERIFY_OK, UserT.verifyUser(address, mail.group(1)));
	}

	@Test
	public void rateSeenWantAreKeptAndShownOnTheNextOpen() throws Exception {
		// Registers and signs in a new account, so the film's state starts empty and JAN's data
		// stays as it was.
		fresh();
		FilmDetail fd = film("1005");
		View rating = fd.findViewById(R.id.user_rating), seen = fd.findViewById(R.id.user_seen), want = fd.findViewById(R.id.user_want);
		assertEquals(View.VISIBLE, fd.findViewById(R.id.user_bar_buttons).getVisibility());
		assertFalse(rating.isSelected() || seen.isSelected() || want.isSelected());

		// Seven stars, confirmed with the set_rating button.
		rate(fd, 7, R.id.set_rating);
		Host.waitFor(() -> rating.isSelected() && seen.isSelected());   // rating also marks it seen
		assertEquals("7/10", text(rating, R.id.text));
		want.performClick();
		Host.waitFor(want::isSelected);

		// A newly built activity shows what the server now holds, not the views of the first one.
		fd = film("1005");
		assertEquals("7/10", text(fd.findViewById(R.id.user_rating), R.id.text));
		assertTrue(fd.findViewById(R.id.user_seen).isSelected() && fd.findViewById(R.id.user_want).isSelected());
	}

	@Test
	public void commentAddEditDelete() throws Exception {
		fresh();
		FilmDetail fd = film("1001");
		// The comments tab is looked up with R.drawable.tab_comments_icn as its view id. Its label
		// carries the comment count.
		View comments = fd.findViewById(R.drawable.tab_comments_icn);
		assertEquals("Komentáře (1)", label(comments));
		comments.performClick();
		// The comment button exists only after the tab's content has been built.
		Host.waitFor(() -> fd.findViewById(R.id.user_comment_button) != null);
		fd.findViewById(R.id.user_comment_button).performClick();
		Dialog d = shown();
		EditText text = (EditText) d.findViewById(R.id.dialog_com_text);
		((EditText) d.findViewById(R.id.dialog_com_title)).setText("Léto");
		text.setText("Krátký.");
		d.findViewById(R.id.save).performClick();
		// Text that is too short gets a field error and the dialog stays open.
		assertEquals("Komentář musí mít alespoň 100 znaků", text.getError().toString());
		assertTrue(d.isShowing());
		// Ten times the twelve-character phrase gives 120 characters, which is over the
		// 100-character minimum.
		String body = repeat("Dobrý film. ", 10);
		text.setText(body);
		d.findViewById(R.id.save).performClick();
		assertFalse(d.isShowing());
		Host.waitFor(() -> "Komentáře (2)".equals(label(comments)));
		// Once the user has a comment, the view for adding one hides.
		assertEquals(View.GONE, fd.findViewById(R.id.user_comment).getVisibility());

		// Edit: the own comment's row opens the dialog filled with it.
		FilmDetail again = film("1001");
		again.findViewById(R.drawable.tab_comments_icn).performClick();
		Host.waitFor(() -> again.findViewById(R.id.top_layout) != null);
		View own = (View) again.findViewById(R.id.top_layout).getParent();   // own comment first
		assertEquals(body, text(own, R.id.text));
		// Clicking the user's own row opens the dialog already filled with the stored comment.
		again.findViewById(R.id.top_layout).performClick();
		d = shown();
		assertEquals("Léto", text(d.getWindow().getDecorView(), R.id.dialog_com_title));
		((EditText) d.findViewById(R.id.dialog_com_title)).setText("Zima");
		d.findViewById(R.id.save).performClick();
		// Waits until the row shows the edited title, since the save completes asynchronously.
		Host.waitFor(() -> "Zima".equals(text((View) again.findViewById(R.id.top_layout).getParent(), R.id.title)));

		again.findViewById(R.id.top_layout).performClick();
		// The reset button, once confirmed, deletes the comment. The count drops back to 1 and the
		// add view returns.
		shown().findViewById(R.id.reset).performClick();
		yes();
		Host.waitFor(() -> "Komentáře (1)".equals(label(again.findViewById(R.drawable.tab_comments_icn))));
		assertEquals(View.VISIBLE, again.findViewById(R.id.user_comment).getVisibility());
		// A fresh open confirms the deletion on the server.
		assertEquals("Komentáře (1)", label(film("1001").findViewById(R.drawable.tab_comments_icn)));
	}

	@Test
	public void listsPagingSortsAndReloadAfterAChangeInTheFilm() throws Exception {
		// Signs in directly through UserT, skipping the form.
		UserT.verifyUser(JAN, "heslo123");
		UserDetail ud = userDetailFromMain();
		waitLoaded(ud, 0);
		assertEquals(Arrays.asList("Tajemství hradu", "Hvězdná pěšina", "Poslední kolo"), titles(ud, 0));
		// select switches the pager to each tab and returns its titles in the default order.
		assertEquals(Arrays.asList("Stanice Sever", "Dědova zahrada", "Noční vlak", "Letní bouřka"), select(ud, 1));
		assertEquals(Arrays.asList("Stanice Sever", "Dědova zahrada", "Letní bouřka"), select(ud, 2));
		assertEquals(Arrays.asList("Koncert u řeky", "Noční vlak"), select(ud, 3));
		// The third row of the library tab carries its medium in userLibrary.
		assertEquals("Blu-ray", ((UserFilm) ((ListView) tab(ud, 2).findViewById(R.id.list)).getItemAtPosition(2)).userLibrary.medium);

		shadowOf(ud).clickMenuItem(R.id.dvd5);   // oldest films first
		waitLoaded(ud, 3);
		assertEquals(Arrays.asList("Noční vlak", "Koncert u řeky"), titles(ud, 3));
		// Tab 2 is made current before its sort item is clicked.
		select(ud, 2);
		shadowOf(ud).clickMenuItem(R.id.film2);   // title A-Z
		waitLoaded(ud, 2);
		assertEquals(Arrays.asList("Dědova zahrada", "Letní bouřka", "Stanice Sever"), titles(ud, 2));
		// The chosen sort is kept in preferences as its number, here 2.
		assertEquals(2, Preferences.getFilmSort(ud).intValue());
		select(ud, 1);
		shadowOf(ud).clickMenuItem(R.id.seen2);   // best rated
		waitLoaded(ud, 1);
		assertEquals(Arrays.asList("Dědova zahrada", "Letní bouřka", "Noční vlak", "Stanice Sever"), titles(ud, 1));

		// Paging: the next page, from the rows already loaded, is appended.
		((cz.renlebex.apps.fdb.fragments.EndlessHandler) frag(ud, 1)).loadMoreData(3);
		Host.waitFor(() -> titles(ud, 1).size() == 5);
		assertEquals("Stanice Sever", titles(ud, 1).get(4));

		// A row opens the film; a change there reloads the list on return.
		ListView seen = (ListView) tab(ud, 1).findViewById(R.id.list);
		// Row 1 is film 1004, and it is opened for a result with FilmDetail.CHANGE.
		seen.performItemClick(seen.getChildAt(1), 1, 1);
		IntentForResult open = shadowOf(ud).getNextStartedActivityForResult();
		assertEquals(FilmDetail.CHANGE, open.requestCode);
		assertEquals("1004", open.intent.getStringExtra("id"));
		FilmDetail fd = film(open.intent);
		View want = fd.findViewById(R.id.user_want);
		want.performClick();
		Host.waitFor(want::isSelected);
		try {
			// Leaving the film after a change sets user_changed in the result intent.
			fd.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(shadowOf(fd).getResultIntent().getBooleanExtra("user_changed", false));
			shadowOf(ud).receiveResult(open.intent, shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
			waitLoaded(ud, 1);
			assertEquals(4, titles(ud, 1).size());
			// After the reload, the row shows the want flag just set.
			assertEquals(1, ((UserFilm) seen.getItemAtPosition(1)).userRating.getChce());
		} finally {
			// Clears the want flag on JAN's film even if an assertion failed, so other tests see
			// the original data.
			UserT.setWant(1004, 0);
		}
	}

	@Test
	public void searchWithinAListAndItsHistory() throws Exception {
		UserT.verifyUser(JAN, "heslo123");
		UserDetail ud = userDetailFromMain();
		select(ud, 1);
		ud.findViewById(R.id.user_search).performClick();
		AutoCompleteTextView box = (AutoCompleteTextView) ud.findViewById(R.id.search_text);
		// Runs three searches with "zahrada" twice. The history keeps each query only once, newest
		// first.
		for (String q : new String[] { "zahrada", "noc", "zahrada" }) {
			box.setText(q);
			ud.findViewById(R.id.search).performClick();
			waitLoaded(ud, 1);
		}
		assertEquals(Arrays.asList("Dědova zahrada"), titles(ud, 1));
		assertEquals("Hledáno „zahrada“", text(tab(ud, 1), R.id.title_name));
		// The history is stored as a JSON array in the default preferences, and the autocomplete
		// adapter offers the same two entries.
		assertEquals("[\"zahrada\",\"noc\"]", PreferenceManager.getDefaultSharedPreferences(ud).getString("last_searched", null));
		assertEquals(2, box.getAdapter().getCount());
		assertEquals("zahrada", box.getAdapter().getItem(0));

		// Clearing the search restores all four films and hides the search header.
		tab(ud, 1).findViewById(R.id.clear).performClick();
		waitLoaded(ud, 1);
		assertEquals(4, titles(ud, 1).size());
		assertEquals(View.GONE, tab(ud, 1).findViewById(R.id.title_box).getVisibility());
		box.setText("xyz");
		ud.findViewById(R.id.search).performClick();
		waitLoaded(ud, 1);
		// A query with no match leaves the list empty but keeps the header shown. The history
		// grows to three entries.
		assertEquals(0, titles(ud, 1).size());
		assertEquals(View.VISIBLE, tab(ud, 1).findViewById(R.id.title_box).getVisibility());
		assertEquals(3, box.getAdapter().getCount());
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void loggedOutBarOpensSignInAndReloadsAfterIt() throws Exception {
		// The controller is kept so the activity can later be paused and resumed.
		org.robolectric.android.controller.ActivityController<FilmDetail> c = Robolectric.buildActivity(FilmDetail.class,
				new Intent().putExtra("id", "1005")).setup();
		FilmDetail fd = c.get();
		Host.waitFor(() -> fd.findViewById(R.id.user_bar) != null);
		assertEquals(View.VISIBLE, fd.findViewById(R.id.user_bar).getVisibility());
		// While signed out, the bar has no comments tab.
		assertNull(fd.findViewById(R.drawable.tab_comments_icn));
		// Tapping seen while signed out starts UserLogin with return set, instead of changing the
		// film's state.
		fd.findViewById(R.id.user_seen).performClick();
		Intent login = shadowOf(fd).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("return", false));
		UserT.verifyUser(JAN, "heslo123");
		// Signing in, then pausing and resuming, rebuilds the bar for a signed-in user.
		c.pause().resume();
		Host.waitFor(() -> fd.findViewById(R.drawable.tab_comments_icn) != null);   // bar of a signed-in user
		assertFalse(fd.findViewById(R.id.user_seen).isSelected());

		UserT.clearData();
		// commit writes the flag at once, so the next open already hides the bar.
		PreferenceManager.getDefaultSharedPreferences(fd).edit().putBoolean("pref_fdb_hide_userbar", true).commit();
		assertEquals(View.GONE, film("1005").findViewById(R.id.user_bar).getVisibility());
	}

	@Test
	public void aRefusedKeyAsksToSignInAgain() throws Exception {
		UserT.verifyUser(JAN, "heslo123");
		// Replaces JAN's stored key with one the server refuses.
		BadKey.set();
		FilmDetail fd = film("1005");
		// With a refused key, the bar hides its buttons and offers relogin instead.
		assertEquals(View.GONE, fd.findViewById(R.id.user_bar_buttons).getVisibility());
		fd.findViewById(R.id.user_relogin).performClick();
		Intent relogin = shadowOf(fd).getNextStartedActivity();
		UserLogin login = open(UserLogin.class, relogin);
		// The relogin form opens in change mode, with the password-changed error on the password
		// field.
		assertEquals("Změnit", text(login.getWindow().getDecorView(), R.id.log_send));
		assertEquals(login.getString(R.string.login_pass_changed), ((EditText) login.findViewById(R.id.log_heslo)).getError().toString());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		UserDetail ud = open(UserDetail.class, click(main, main.findViewById(R.id.user)));
		// UserDetail asks for a new sign-in only after its first request, so the test polls for
		// that request.
		Host.waitFor(() -> shadowOf(ud).peekNextStartedActivityForResult() != null);
		IntentForResult ask = shadowOf(ud).getNextStartedActivityForResult();
		assertEquals(UserDetail.RELOG_CODE, ask.requestCode);
		assertTrue(ask.intent.getBooleanExtra("change", false));
		shadowOf(ud).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		// Cancelling the new sign-in closes UserDetail.
		assertTrue(ud.isFinishing());
	}

	@Test
	public void ratingResetDeletesAndServerRefusalsAreShown() throws Exception {
		// The address is kept so it can be registered again below, once it is already taken.
		String address = fresh();
		FilmDetail fd = film("1002");
		View rating = fd.findViewById(R.id.user_rating);
		rate(fd, 4, R.id.set_rating);
		Host.waitFor(rating::isSelected);
		rate(fd, 9, R.id.back);   // cancel keeps the stored stars
		// After the back button, the dialog's bar shows the stored 4 again, not the 9 just set.
		assertEquals(4, (int) ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_progress)).getRating());
		// Reset deletes the rating, and the label returns to "Hodnotit".
		rate(fd, 9, R.id.reset);
		Host.waitFor(() -> !rating.isSelected());
		assertEquals("Hodnocení smazáno", ShadowToast.getTextOfLatestToast());
		assertEquals("Hodnotit", text(film("1002").findViewById(R.id.user_rating), R.id.text));

		// The server's refusal of a taken e-mail is shown as its message.
		UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
		login.findViewById(R.id.show_reg).performClick();
		((EditText) login.findViewById(R.id.reg_nick)).setText("novy" + System.nanoTime());
		((EditText) login.findViewById(R.id.reg_email)).setText(address);
		login.findViewById(R.id.reg_send).performClick();
		yes();
		// Waits for the request to end and for the server's own message to show in the dialog.
		Host.waitFor(() -> login.findViewById(R.id.back).getVisibility() == View.GONE && "Tento e-mail je už registrován.".equals(message()));
		assertFalse(login.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	/** A bad stored key for the account, as after a password change elsewhere. */
	private static class BadKey extends UserT {
		/**
		 * Stores for JAN a login key that the server refuses. The class extends UserT so it can
		 * call saveMD5LoginData from this package.
		 */
		static void set() {
			saveMD5LoginData(JAN, "0");
		}
	}

	/**
	 * Registers a unique account and asserts REG_OK. Registration also signs it in, and the new
	 * e-mail is returned.
	 */
	private static String fresh() {
		long n = System.nanoTime();
		assertEquals(UserT.REG_OK, UserT.registerUser("u" + n, "u" + n + "@example.cz"));
		return "u" + n + "@example.cz";
	}

	/**
	 * Asserts the intent targets cls, then builds and sets up that activity. If the click started
	 * nothing, the intent is null and this fails at once.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static Intent click(Activity a, View v) {
		v.performClick();
		// Takes the started intent off the shadow's queue, so the next call sees only later
		// starts.
		return shadowOf(a).getNextStartedActivity();
	}

	private static UserDetail userDetailFromMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		return open(UserDetail.class, click(main, main.findViewById(R.id.user)));
	}

	/**
	 * Fills the form and sends it, then waits until the back view, shown while the request runs,
	 * hides again.
	 */
	private static void signIn(UserLogin login, String email, String password) throws Exception {
		((EditText) login.findViewById(R.id.log_email)).setText(email);
		((EditText) login.findViewById(R.id.log_heslo)).setText(password);
		login.findViewById(R.id.log_send).performClick();
		Host.waitFor(() -> login.findViewById(R.id.back).getVisibility() == View.GONE);
	}

	/** The film's detail as the search sends it, loaded. */
	private static FilmDetail film(String id) throws Exception {
		return film(new Intent(RuntimeEnvironment.getApplication(), FilmDetail.class).putExtra("id", id));
	}

	/**
	 * A film counts as loaded when its progress view is gone and the user bar exists.
	 */
	private static FilmDetail film(Intent intent) throws Exception {
		FilmDetail fd = open(FilmDetail.class, intent);
		Host.waitFor(() -> fd.findViewById(R.id.back).getVisibility() == View.GONE && fd.findViewById(R.id.user_bar) != null);
		return fd;
	}

	/** Opens the star dialog, sets the stars and presses the given button. */
	private static void rate(FilmDetail fd, int stars, int button) throws Exception {
		fd.findViewById(R.id.user_rating).performClick();
		Dialog d = shown();
		((RatingBar) d.findViewById(R.id.rating_progress)).setRating(stars);
		d.findViewById(button).performClick();
	}

	private static Dialog shown() throws Exception {
		Host.waitFor(() -> true);   // the dialog's show listener fills it
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static void yes() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String message() {
		// Concatenating with "" turns a missing message into the text "null" instead of throwing.
		return "" + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
	}

	private static String label(View tab) {
		return text(tab, R.id.text);
	}

	private static android.support.v4.app.Fragment frag(UserDetail ud, int tab) {
		// The tag is the one FragmentPagerAdapter gives its pages: "android:switcher:", the
		// pager's id, a colon and the position.
		return ud.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
	}

	private static View tab(UserDetail ud, int tab) {
		// Null until that page's fragment has created its view.
		return frag(ud, tab).getView();
	}

	private static List<String> select(UserDetail ud, int tab) throws Exception {
		((ViewPager) ud.findViewById(R.id.pager)).setCurrentItem(tab);
		waitLoaded(ud, tab);
		return titles(ud, tab);
	}

	private static void waitLoaded(UserDetail ud, int tab) throws Exception {
		// Both conditions are needed, because the list has no adapter before its first load even
		// while the progress view is hidden.
		Host.waitFor(() -> tab(ud, tab).findViewById(R.id.back).getVisibility() == View.GONE
				&& ((AdapterView<?>) tab(ud, tab).findViewById(R.id.list)).getAdapter() != null);
	}

	/** The films of a tab's list, in order. */
	private static List<String> titles(UserDetail ud, int tab) {
		List<String> titles = new ArrayList<String>();
		Adapter a = ((AdapterView<?>) tab(ud, tab).findViewById(R.id.list)).getAdapter();
		// Rows that are not UserFilm items are skipped, so only film titles are returned.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof UserFilm)
				titles.add(((UserFilm) a.getItem(i)).title);
		return titles;
	}

	private static String repeat(String s, int n) {
		// Builds n NUL characters and replaces each one with s. For example, repeat("ab", 3) gives
		// "ababab".
		return new String(new char[n]).replace("\0", s);
	}
}
