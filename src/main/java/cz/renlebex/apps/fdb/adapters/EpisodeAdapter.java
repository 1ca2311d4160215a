/*
 * Lists episodes, each with a title, a secondary line, an optional rating and an optional image,
 * and puts a series header above the first episode of each series run. The header decision
 * compares an episode's serie with the previous item's and is cached per position in mCellStates,
 * an array sized from the list when the adapter is built. Images appear only when the
 * episode-image preference is on.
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
import cz.renlebex.apps.fdb.api.Episode;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;

import java.util.ArrayList;

public class EpisodeAdapter extends ArrayAdapter<Episode>
{
  private ArrayList<Episode> items;
  private LayoutInflater vi;
  
  /**
   * Section state per position: 0 means unknown, 1 a header and 2 a plain row.
   */
  private int[] mCellStates;

  private static final int STATE_UNKNOWN = 0;
  private static final int STATE_SECTIONED_CELL = 1;
  private static final int STATE_REGULAR_CELL = 2; 
  
  public EpisodeAdapter(Context context, ArrayList<Episode> items)
  {
    super(context, 0, items);
    
    this.items = items; 
    vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    mCellStates = new int[this.items.size()];
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    ViewHolder holder;

    if (v == null)
    {
      v = vi.inflate(R.layout.film_detail_episode, null);
      
      holder = new ViewHolder();
      holder.separator = v.findViewById(R.id.separator);
      holder.separator_title = (TextView)v.findViewById(R.id.separator_title);
      holder.separator_shadow = (TextView)v.findViewById(R.id.separator_shadow);
      holder.title = (TextView) v.findViewById(R.id.title);
      holder.job = (TextView) v.findViewById(R.id.job);
      holder.rating_text = (TextView) v.findViewById(R.id.text2);
      holder.rating_bar = (ImageView)v.findViewById(R.id.rating_bar);
      holder.image = (ImageView) v.findViewById(R.id.icon);
      holder.image_back = (TextView)v.findViewById(R.id.icon_back);

      v.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) v.getTag();
    }

    Episode item = items.get(position);

    holder.title.setText(item.getTitle());
    holder.job.setText(item.getSerieEpisodeOriginalTitle());
    
    //hidding bar when no rating present
    if (item.rating > 0)
    {
      holder.rating_bar.setBackgroundDrawable(item.getRatingBar());
      holder.rating_text.setText(item.getRating());
      
      holder.rating_bar.setVisibility(View.VISIBLE);
      holder.rating_text.setVisibility(View.VISIBLE);
    }
    else
    {
      // A rating of zero or below hides both the bar and its text.
      holder.rating_bar.setVisibility(View.GONE);
      holder.rating_text.setVisibility(View.GONE);
    }
    
    // The image URL is the list prefix plus the episode's image path, and an episode without an
    // image clears whatever drawable the recycled view held.
    if (Preferences.detailEpisode(MyApp.getMyContext()))
    {
      String imageURL = Preferences.urlImageList(this.getContext()) + item.getImage();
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

    boolean isSectioned = false;
        
    // The cached state is used when present. Otherwise position 0 is always a header, and a later
    // position is one when its serie differs from the one before; for series 1, 1, 2, headers
    // appear at positions 0 and 2.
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
          Episode previousItem = items.get(position - 1);
          if (item.serie != previousItem.serie)
          {
            isSectioned = true;
          }
        }
        // Because of this cache, each position's header is decided once, against the list as it
        // was when that row was first shown.
        mCellStates[position] = isSectioned ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
        break;
    }
    
    // The separator, its title and its shadow are toggled together, and they are hidden explicitly
    // for recycled rows.
    if (isSectioned) 
    {
      holder.separator_title.setText(item.getSeriesAndYear());
      holder.separator.setVisibility(View.VISIBLE);
      holder.separator_shadow.setVisibility(View.VISIBLE);
    } 
    else
    {
      holder.separator.setVisibility(View.GONE);
      holder.separator_shadow.setVisibility(View.GONE);
    }
    
    return v;
  }

  private static class ViewHolder
  {
    public TextView title;
    public TextView job, separator_title, rating_text, separator_shadow;
    public ImageView image, rating_bar;
    public TextView image_back;
    public View separator;
  }
}
