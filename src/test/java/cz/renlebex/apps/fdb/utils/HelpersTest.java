/*
 * Robolectric tests for two utils helpers. MergeAdapter joins adapters and single views into one
 * list. UrlImageViewHelper loads a picture into an ImageView and keeps it in a per-size directory.
 * The image test calls Host.pointAppAtStandIn first and polls with Host.waitFor, because the
 * drawable is set asynchronously.
 */
package cz.renlebex.apps.fdb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.Host;
import cz.renlebex.apps.fdb.Preferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void mergeAdapterMapsPositionsAndViewTypesAcrossItsParts() {
		Application app = RuntimeEnvironment.getApplication();
		ArrayAdapter<String> films = new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, new String[] { "a", "b" });
		ArrayAdapter<String> persons = new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1);
		persons.add("c");
		TextView header = new TextView(app);
		MergeAdapter merge = new MergeAdapter();
		merge.addAdapter(films);
		merge.addView(header, false);
		merge.addAdapter(persons);

		// 2 films + 1 header view + 1 person = 4 positions.
		assertEquals(4, merge.getCount());
		assertEquals("b", merge.getItem(1));
		// At the header's position, getItem returns the view itself.
		assertSame(header, merge.getItem(2));
		// Position 3 maps to index 0 of persons: 3 − 2 films − 1 header.
		assertEquals("c", merge.getItem(3));
		// addView with false makes the header's row disabled.
		assertTrue(merge.isEnabled(0) && !merge.isEnabled(2));
		assertTrue(merge.getItemViewType(0) != merge.getItemViewType(2));
		// The two ArrayAdapters use the same layout, yet their view types differ, so types are
		// offset per part. With the header that gives at least 3.
		assertTrue(merge.getItemViewType(0) != merge.getItemViewType(3));
		assertTrue(merge.getViewTypeCount() >= 3);
		// getView at the header's position hands back that same view, even with no convertView.
		assertSame(header, merge.getView(2, null, null));

		// A one-element array, so the anonymous observer can change the count.
		final int[] changes = { 0 };
		merge.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		persons.add("d");
		// A change in one part adapter reaches the merge's observers exactly once.
		assertEquals(1, changes[0]);
		assertEquals("d", merge.getItem(4));
	}

	@Test
	public void imageLoadsFromTheImageBaseThenFromItsCachedFile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.pointAppAtStandIn(app);
		final ImageView first = new ImageView(app);
		UrlImageViewHelper.setUrlDrawable(first, Preferences.urlImage(app) + "poster1.png", "poster1.png", "normal");
		Host.waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
		// The file is kept under the "normal" picture directory with the name passed as the third
		// argument.
		File cached = new File(UrlImageViewHelper.getPictureDir(app, "normal"), "poster1.png");
		assertTrue(cached.exists());

		// a picture that is cached is not downloaded again: a dead address still shows it
		final ImageView second = new ImageView(app);
		// Port 1 on localhost answers nothing. The picture appears only because the loader finds
		// the cached file by name before going to the network.
		UrlImageViewHelper.setUrlDrawable(second, "http://127.0.0.1:1/poster1.png", "poster1.png", "normal");
		Host.waitFor(() -> second.getDrawable() instanceof BitmapDrawable);

		UrlImageViewHelper.setUrlDrawable(second, null, null, "normal");
		// A null URL clears the drawable at once, without waiting.
		assertNull(second.getDrawable());
	}
}
