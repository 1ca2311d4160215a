/*
 * Shows a user's seen films as list rows and pages in more films as the user scrolls. getView
 * binds each row from the shared film list and, once the list is five rows from its current end,
 * asks the owning fragment through EndlessHandler for the next page. The fragment hands that page
 * back through addItems, which appends it to the same list the base adapter reads from and stops
 * further requests once the total expected count is reached.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

/**
 * Adapter for user
 *
 */
public class UserSeenFilmAdapter extends ArrayAdapter<UserFilm> {

  /**
   * Owning fragment in its EndlessHandler role; receives loadMoreData with the number of films
   * already held, to use as the offset of the next page.
   */
  private EndlessHandler mHandler;
  private ArrayList<UserFilm> items;
  private LayoutInflater vi;
  /**
   * Total number of films the user has; loading stops once the list holds this many.
   */
  private int mCount;
  private boolean mMore = true;

  /**
   * The list is handed to the base adapter as well, so appending to it in addItems changes what
   * the base adapter counts and shows. If the first page already holds the full count, mMore
   * starts false and no page is ever requested.
   */
  public UserSeenFilmAdapter( UserDetailFragment fragment, ArrayList<UserFilm> items, int type, int count) {
    super(fragment.getActivity(), R.layout.user_film_item, items);
    mHandler = fragment;
    mCount = count;
    this.items = items;
    vi = (LayoutInflater) fragment.getActivity()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (items.size()>= count) mMore = false;
  }

  public void addItems(ArrayList<UserFilm> newItems) {
    items.addAll(newItems);
    if (items.size()>= mCount) mMore = false;
    notifyDataSetChanged();
  }

  private static class ViewHolder {

    public TextView title;
    public TextView orig_title;
    public ImageView image;
    public TextView image_back;
    public ImageView seen;
    public ImageView want;
    public ImageView comment;
    public Button com_rating;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    int count = items.size();
    // Prefetch trigger: with 20 films held and mCount 50, drawing position 15 calls
    // loadMoreData(20). The equality test only fires on the exact row five from the end.
    if (mMore && count < mCount  && position + 5 == count) {
      mHandler.loadMoreData(items.size());
    }
    ViewHolder holder;
    if (convertView == null) {

      convertView = vi.inflate(R.layout.user_film_item_seen, null);
      holder = new ViewHolder();
      holder.title = (TextView) convertView.findViewById(R.id.film_title);
      holder.orig_title = (TextView) convertView.findViewById(R.id.film_orig_title);
      holder.image = (ImageView) convertView.findViewById(R.id.icon);
      holder.image_back = (TextView) convertView.findViewById(R.id.icon_back);
      holder.seen = (ImageView) convertView.findViewById(R.id.seen);
      holder.want = (ImageView) convertView.findViewById(R.id.want);
      holder.comment = (ImageView) convertView.findViewById(R.id.comment);
      holder.com_rating = (Button) convertView.findViewById(R.id.com_rating);
      
      convertView.setTag(holder);

    } else {

      holder = (ViewHolder) convertView.getTag();
    }
    UserFilm item = items.get(position);
    holder.title.setText(item.getTitleYear());
    
    String orig = item.getOrigTitle();
    // Rows are recycled, so the original title is hidden first and shown again only when this film
    // has one.
    holder.orig_title.setVisibility(View.GONE);
    if (orig!=null){
      holder.orig_title.setText(orig);
      holder.orig_title.setVisibility(View.VISIBLE);
    }
    
    // Unrated films get empty text and an unselected button so a recycled row does not keep the
    // previous film's rating.
    if (item.isRated()){
      holder.com_rating.setText(item.userRating.getRatingFormated());
      holder.com_rating.setSelected(true);
    } else  {
      holder.com_rating.setText("");
      holder.com_rating.setSelected(false);
    }
    if (Preferences.searchImg(MyApp.getMyContext())) {
      // Image URL is the list-size prefix from preferences plus the film's image path; the URL
      // also goes into the view tag for the image helper.
      final String imageURL = Preferences.urlImageList(getContext()) + item.getImage();
      holder.image.setTag(imageURL);
      UrlImageViewHelper.setUrlDrawable(holder.image, imageURL, item.image, "list");
      holder.image.setVisibility(View.VISIBLE);
      holder.image_back.setVisibility(View.VISIBLE);
    } else {
      holder.image.setVisibility(View.GONE);
      holder.image_back.setVisibility(View.GONE);
    }
    
    // Seen and want markers are selected only when the rating flag equals exactly 1; any other
    // value clears them.
    if (item.userRating.getVidel()== 1) holder.seen.setSelected(true);
    else holder.seen.setSelected(false);
    
    if (item.userRating.getChce() == 1) holder.want.setSelected(true);
    else holder.want.setSelected(false);
    
    if (item.userRating.getIsComment() == 1) {
      holder.comment.setVisibility(View.VISIBLE);
    } else {
      holder.comment.setVisibility(View.GONE);
    }

    return convertView;
  }
}
