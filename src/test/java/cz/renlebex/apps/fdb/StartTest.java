/*
 * Runs the app's first launch under Robolectric with native graphics, so real pixels are drawn.
 * Host.pointAppAtStandIn prepares the application context and returns an address, which is
 * printed. Main is then built through its full lifecycle, the hub buttons and the changelog dialog
 * are checked, and the decor view is rendered into a bitmap saved as a PNG. The changelog check
 * depends on the preferences not yet holding a last-change value, which is why this test leaves
 * them untouched.
 */
package cz.renlebex.apps.fdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: the API stand-in on loopback, the app's settings pointed at it, the app
 * (MyApp) created and Main launched as Android would, and the first screen written to
 * target/main.png. Run it alone with: mvn test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void mainShowsTheHubAndTheChangelogOnTheFirstStart() throws Exception {
		System.out.println("API stand-in at " + Host.pointAppAtStandIn(RuntimeEnvironment.getApplication()));
		// setup() takes the activity through create, start and resume, so the layout is inflated
		// and the changelog dialog has already been shown when the checks below run.
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		for (int id : new int[] { R.id.tv, R.id.tip, R.id.favourite, R.id.user, R.id.kino_personal, R.id.kino_fav, R.id.kino_premiere })
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		// The cast assumes the most recent dialog is an AlertDialog, so a different dialog opened
		// later at start would fail here with ClassCastException.
		AlertDialog changelog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(changelog.isShowing());
		// Once the changelog has been shown, the stored last-change value is 15; TvTest stores
		// that same value in advance.
		assertEquals(15, Preferences.getLastChange(main));

		View root = main.getWindow().getDecorView();
		// The decor view was measured during setup; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project root under Maven, so
		// the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
