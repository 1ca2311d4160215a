/*
 * Lists a user's films with their DVD library details and asks the owning fragment for more items
 * as the list nears its end. The expected total comes in through the constructor. Further items
 * are appended with addItems, which stops paging once the list reaches that total. Each row shows
 * the title, an optional original title, the media type, optional sound and subtitles, HTML
 * library info and, if the preference allows, a poster.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.UserFilm;
import cz.renlebex.apps.fdb.fragments.EndlessHandler;
import cz.renlebex.apps.fdb.fragments.UserDetailFragment;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;

import java.util.ArrayList;

public class UserDVDFilmAdapter extends ArrayAdapter<UserFilm> {
	private ArrayList<UserFilm> items;
    private LayoutInflater vi;
    /**
     * The fragment passed to the constructor serves as the handler that loads further items.
     */
    private EndlessHandler mHandler;
    /**
     * Total number of films expected; paging stops once items reaches it.
     */
    private int mCount;
    private boolean mMore = true;

    public UserDVDFilmAdapter(UserDetailFragment fragment, ArrayList<UserFilm> items, int type, int count) {
        super(fragment.getActivity(), R.layout.user_film_item, items);
        mHandler = fragment;
        mCount = count;
		this.items = items;
        this.vi = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the first batch already holds the total, no further items are requested.
        if (items.size() >= count) {
            mMore = false;
        }
	}

    public void addItems(ArrayList<UserFilm> newItems) {
        items.addAll(newItems);
        if (items.size() >= mCount) {
            mMore = false;
        }
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
    	int count = items.size();
    	// Paging triggers when the row five from the end is bound. With 20 loaded, binding
    	// position 15 calls loadMoreData(20).
    	if (mMore && (count < mCount) && (position + 5 == count)) {
    		mHandler.loadMoreData(items.size());
    	}
        if (convertView == null) {
            view = vi.inflate(R.layout.user_film_item_dvd, null);

            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.film_title);
            holder.orig_title = (TextView) view.findViewById(R.id.film_orig_title);
            holder.type = (TextView) view.findViewById(R.id.type);
            holder.sound = (TextView) view.findViewById(R.id.sound);
            holder.subtitles = (TextView) view.findViewById(R.id.subtitles);
            holder.film_info = (TextView) view.findViewById(R.id.film_info);
            holder.icon_frame = view.findViewById(R.id.icon_frame);
            holder.image = (ImageView) view.findViewById(R.id.icon);
            holder.image_back = (TextView) view.findViewById(R.id.icon_back);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        UserFilm item = items.get(position);
        holder.title.setText(item.getTitleYear());

        String orig = item.getOrigTitle();
        // Hidden first so that a recycled row does not keep a previous film's original title.
        holder.orig_title.setVisibility(View.GONE);
        if (orig != null) {
            holder.orig_title.setText(orig);
            holder.orig_title.setVisibility(View.VISIBLE);
        }

        holder.type.setText(item.userLibrary.getType());

        // The sound and subtitles lines are shown only when the library entry has them, and are
        // hidden otherwise so recycled rows stay correct.
        if (item.userLibrary.sound != null) {
            holder.sound.setText(item.userLibrary.getSound());
            holder.sound.setVisibility(View.VISIBLE);
        } else {
            holder.sound.setVisibility(View.GONE);
        }

        if (item.userLibrary.subtitles != null) {
            holder.subtitles.setText(item.userLibrary.getSubtitles());
            holder.subtitles.setVisibility(View.VISIBLE);
        } else {
            holder.subtitles.setVisibility(View.GONE);
        }

        // The library info is HTML and is converted to styled text.
        holder.film_info.setText(Html.fromHtml(item.getLibraryInfo()));

		// With the search image preference off, the whole icon frame is hidden and no image is
		// loaded.
		if (Preferences.searchImg(MyApp.getMyContext())) {
            holder.icon_frame.setVisibility(View.VISIBLE);
	        String imageURL = Preferences.urlImageList(getContext()) + item.getImage();
	        holder.image.setTag(imageURL);
	        UrlImageViewHelper.setUrlDrawable(holder.image, imageURL, item.image, "list");
		} else {
            holder.icon_frame.setVisibility(View.GONE);
		}

        return view;
    }

    private static class ViewHolder {
        public TextView title;
        public TextView orig_title;
        public TextView type;
        public TextView sound;
        public TextView subtitles;
        public TextView film_info;
        public ImageView image;
        public TextView image_back;
        public View icon_frame;
    }
}
