/*
 * Shows a list of photos one per page, decoded from a JSON "photos" extra; a missing extra gives
 * an empty gallery. Each page shows optional author, source and actors lines and starts loading
 * its image through GalleryDownloader. An optional "id_foto" extra holds the starting page index
 * as a decimal string. The back and next buttons are wired to move one page, but are hidden.
 */
package cz.renlebex.apps.fdb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.renlebex.apps.fdb.api.Foto;
import cz.renlebex.apps.fdb.utils.GalleryDownloader;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GalleryDetail extends Activity {
	private ViewPager mViewPager;
	private Button mBack, mNext;
	
	public static final String PHOTOS = "photos";
	public static final String ID_FOTO = "id_foto";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_gallery);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new FotoAdapter(this, getPhotos(),R.layout.gallery_item));
		mBack = (Button) findViewById(R.id.back);
		mNext = (Button) findViewById(R.id.next);

		mBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int cur = mViewPager.getCurrentItem();
				if (cur > 0)
					mViewPager.setCurrentItem(--cur);
			};
		});

		mNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int cur = mViewPager.getCurrentItem();
				int count = mViewPager.getAdapter().getCount();

				if (cur < count)
					mViewPager.setCurrentItem(++cur);
			};
		});

		mBack.setVisibility(View.GONE);
		mNext.setVisibility(View.GONE);

		String idFoto = getIntent().getStringExtra(ID_FOTO);
		if (idFoto != null)
			mViewPager.setCurrentItem(Integer.parseInt(idFoto));
	}

	private ArrayList<Foto> getPhotos() {
		ArrayList<Foto> list;
		Gson gson = new Gson();
		String json = getIntent().getStringExtra(PHOTOS);

		if (json == null) {
			list = new ArrayList<Foto>();
		} else {
			Type listType = new TypeToken<ArrayList<Foto>>() {}.getType();
			// The TypeToken keeps the generic type so Gson builds Foto elements and not untyped
			// maps.
			list = gson.fromJson(json, listType);
		}
		return list;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			System.gc();

		return super.onKeyDown(keyCode, event);
	}

	public class FotoAdapter extends PagerAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Foto> mItems;
		private int mTemplate;

		public FotoAdapter(Context ctx, ArrayList<Foto> items, int template) {
			mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItems = items;
			mTemplate = template;
		}

		/**
		 * Adds the inflated page to the pager and returns the view itself as the page key, which
		 * isViewFromObject compares by identity.
		 */
		public Object instantiateItem(View collection, int position) {
			View view = mInflater.inflate(mTemplate, null);
			((ViewPager) collection).addView(view);
			Foto item = mItems.get(position);

			// Each line is hidden when its field is null. The prefixed text is built regardless
			// but shown only when non-null.
			processText(item.author == null, (TextView) view.findViewById(R.id.author), "Autor: " + item.author);
			processText(item.source == null, (TextView) view.findViewById(R.id.source), "Zdroj: " + item.source);
			processText(item.actors == null, (TextView) view.findViewById(R.id.actors), item.actors);

			// The full URL is the gallery base URL from Preferences plus the item's image path;
			// loading starts only when image is non-null.
			String imageURL = Preferences.urlGallery(MyApp.getMyContext()) + item.getImage();
			if (item.image != null) {
				GalleryDownloader.Instance.loadDrawable(imageURL, "big", item.image, 
					(ImageView) view.findViewById(R.id.image),
					(ProgressBar) view.findViewById(R.id.load),
					(TextView) view.findViewById(R.id.error),
					null, false);
			}
			return view;
		}
		
		/**
		 * When nulovy is true the view is hidden; otherwise it shows text.
		 */
		private void processText(boolean nulovy, TextView view, String text) {
			if (nulovy) {
				view.setVisibility(View.GONE);
			} else {
				view.setText(text);
				view.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

	}
}
