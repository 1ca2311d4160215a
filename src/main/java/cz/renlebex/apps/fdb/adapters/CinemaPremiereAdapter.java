/*
 * Binds a list of premiere films to list rows and puts a date header above the first film of each
 * run of equal dates. getView reuses a recycled row's cached ViewHolder, decides whether the row
 * starts a section, then fills in the title, original title, genres, rating and an optional
 * poster. Each position's section decision is computed once, from the item and the item before it,
 * and stored in mCellStates, which is sized from the list at construction.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.CinemaFilm;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;

import java.util.ArrayList;

public class CinemaPremiereAdapter extends ArrayAdapter<CinemaFilm>
{
  private ArrayList<CinemaFilm> items;
  private LayoutInflater li;
  
  /**
   * Per-position cache of the section decision, where 0 means not yet computed, so the new array
   * starts with every position unknown.
   */
  private int[] mCellStates;
  
  private static final int STATE_UNKNOWN = 0;
  private static final int STATE_SECTIONED_CELL = 1;
  private static final int STATE_REGULAR_CELL = 2; 

  public CinemaPremiereAdapter(Context context, int textViewResourceId, ArrayList<CinemaFilm> items) 
  {
    super(context, textViewResourceId, items);

    this.items = items;
    li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    mCellStates = new int[items.size()];
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
    View v = convertView;
   
    ViewHolder holder;
    CinemaFilm item = items.get(position);
    
    // Inflation and the findViewById lookups happen only for a new row, and a recycled row brings
    // its holder back through the view tag.
    if (v == null) 
    {
      v = li.inflate(R.layout.cinema_premiere_item, parent, false);
      
      holder = new ViewHolder();
      holder.separator = (TextView) v.findViewById(R.id.separator);
      holder.title = (TextView) v.findViewById(R.id.title);
      holder.orig_title = (TextView) v.findViewById(R.id.film_orig_title);
      holder.genres = (TextView) v.findViewById(R.id.genres);
      holder.rating = (TextView) v.findViewById(R.id.rating);
      holder.image = (ImageView) v.findViewById(R.id.icon);
      holder.image_back = (TextView) v.findViewById(R.id.icon_back);
      holder.rating_bar = (ImageView) v.findViewById(R.id.rating_bar);
      
      v.setTag(holder);
    }
    else 
    {
      holder = (ViewHolder) v.getTag();
    }
    
    boolean isSectioned = false;
        
    // A cached state is reused as it is; otherwise the row is a header when it is first or when
    // its date differs from the previous item's. For dates A, A, B, positions 0 and 2 show a
    // header and position 1 does not.
    switch (mCellStates[position]) 
    {
      case STATE_SECTIONED_CELL:
        isSectioned = true;
        break;

      case STATE_REGULAR_CELL:
        isSectioned = false;
        break;

      default:
        if (position == 0) 
        {
          isSectioned = true;
        } 
        else 
        {
          CinemaFilm previousItem = items.get(position - 1);
          if (!previousItem.date.equals(item.date))
          {
            isSectioned = true;
          }
        }
        // Stored so that later binds of this position skip the date comparison.
        mCellStates[position] = isSectioned ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
        break;
    }
    
    // Both branches set visibility because a recycled row may still show the header of the item it
    // displayed before.
    if (isSectioned) 
    {
      holder.separator.setText(item.getToday());
      holder.separator.setVisibility(View.VISIBLE);
    } 
    else
    {
      holder.separator.setVisibility(View.GONE);
    }
    
    holder.title.setText(item.getTitleYear());
    
    String orig = item.getOrigTitle();
    if (orig != null)
    {
      holder.orig_title.setText(orig);
      holder.orig_title.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.orig_title.setVisibility(View.GONE);
    }
    
    if (item.hasGenres())
    {
      holder.genres.setText(item.getGenres()); 
      holder.genres.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.genres.setVisibility(View.GONE);
    }
    
    //hidding bar when no rating present
    if (item.rating > 0)
    {
      holder.rating_bar.setBackgroundDrawable(item.getRatingBar());
      holder.rating.setText(item.getRating());
      
      holder.rating_bar.setVisibility(View.VISIBLE);
      holder.rating.setVisibility(View.VISIBLE);
    }
    else
    {
      // A rating of zero or less hides both the bar and the number.
      holder.rating_bar.setVisibility(View.GONE);
      holder.rating.setVisibility(View.GONE);
    }
    
    // With images enabled, the URL is the configured list prefix plus the item's image path and is
    // also kept as the image view's tag, and a film with no image clears the recycled view's
    // drawable. With images off, both the image and its backing view are hidden.
    if (Preferences.searchImg(MyApp.getMyContext()))
    {
      String imageURL = Preferences.urlImageList(this.getContext()) + item.getImage();
      holder.image.setTag(imageURL);
      if (item.image != null)
      {
        UrlImageViewHelper.setUrlDrawable(holder.image, imageURL, item.image, "list");
      }
      else
        holder.image.setImageDrawable(null);
    }
    else
    {
      holder.image.setVisibility(View.GONE);
      holder.image_back.setVisibility(View.GONE);
    }
    return v;
  }
  
  private class ViewHolder 
  {
    public TextView title, genres, separator, orig_title, rating;
    public ImageView image, rating_bar;
    public TextView image_back;
  }
}
