/*
 * Binds search-result films to rows that show title with year, optional original and alternate
 * titles, a rating with its bar, and an optional poster. Every bind first hides both optional
 * title lines and then shows only those with a value, so a recycled row never keeps a title from
 * its previous film.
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
import cz.renlebex.apps.fdb.api.Film;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;

import java.util.ArrayList;

public class FilmAdapter extends ArrayAdapter<Film> {

  private ArrayList<Film> items;
  private LayoutInflater vi;
  
  public FilmAdapter(Context context, int textViewResourceId, ArrayList<Film> items) {
    super(context, textViewResourceId, items);
    
    this.items = items;
    vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    ViewHolder holder;
    
    if (v == null) {
      v = vi.inflate(R.layout.film_item, null);
      
      holder = new ViewHolder();
      holder.title = (TextView) v.findViewById(R.id.film_title);
      holder.orig_title = (TextView) v.findViewById(R.id.film_orig_title);
      holder.next_title = (TextView) v.findViewById(R.id.film_next_title);
      holder.rating = (TextView) v.findViewById(R.id.rating);
      holder.image = (ImageView) v.findViewById(R.id.icon);
      holder.image_back = (TextView) v.findViewById(R.id.icon_back);
      holder.rating_bar = (ImageView) v.findViewById(R.id.rating_bar);

      v.setTag(holder);
    } else {
      holder = (ViewHolder) v.getTag();
    }

    Film item = items.get(position);
    
    holder.title.setText(item.getTitleYear());

    String orig = item.getOrigTitle();
    String next = item.getNextTitle();
    
    // Both lines are reset before the present ones are shown, and a null title leaves its line
    // hidden.
    holder.orig_title.setVisibility(View.GONE);
    holder.next_title.setVisibility(View.GONE);
    
    if (orig != null) {
      holder.orig_title.setText(orig);
      holder.orig_title.setVisibility(View.VISIBLE);
    }
    if (next != null) {
      holder.next_title.setText(next);
      holder.next_title.setVisibility(View.VISIBLE);
    }
    
    // a full rating gets its own text style
    if (item.rating == 100)
      holder.rating.setTextAppearance(MyApp.getMyContext(), R.style.s_film_rating_search_one);
    else
      holder.rating.setTextAppearance(MyApp.getMyContext(), R.style.s_film_rating_search);
    
    holder.next_title.setText(item.getNextTitle());
    // The text style is chosen on every bind because a recycled row may still carry the
    // full-rating style.
    holder.rating.setText(item.getHackRating());
    holder.rating_bar.setBackgroundDrawable(item.getRatingBar());
    
    // The URL is the list prefix plus the film's image path and is kept as the view's tag before
    // the helper is called with the item's image field.
    if (Preferences.searchImg(MyApp.getMyContext()))
    {
      String imageURL =  Preferences.urlImageList(this.getContext()) + item.getImage();
      holder.image.setTag(imageURL);
      
      UrlImageViewHelper.setUrlDrawable(holder.image, imageURL, item.image, "list");
    }
    else
    {
      holder.image.setVisibility(View.GONE);
      holder.image_back.setVisibility(View.GONE);
    }
    
    return v;
  }
  
  /**
   * Static, so a holder keeps no reference to the adapter.
   */
  private static class ViewHolder
  {
    public TextView title, next_title, orig_title, rating;
    public ImageView image, rating_bar;
    public TextView image_back;
  }
}
