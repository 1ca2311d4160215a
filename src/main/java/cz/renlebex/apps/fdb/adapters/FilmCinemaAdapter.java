/*
 * Binds a list of Cinema objects to rows inflated from film_detail_cinema_item, showing each
 * cinema's name and city. Rows are recycled through a ViewHolder stored as the view's tag, so the
 * findViewById lookups run once per inflated row and are reused on later binds.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Cinema;

import java.util.ArrayList;

public class FilmCinemaAdapter extends ArrayAdapter<Cinema>
{
  private ArrayList<Cinema> items;
  private LayoutInflater vi;

  public FilmCinemaAdapter(Context context, ArrayList<Cinema> items)
  {
    super(context, 0, items);
    this.items = items;
    vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    ViewHolder holder;

    // No row to recycle, so a new one is inflated and its holder is stored as the tag that later
    // binds read back.
    if (v == null)
    {
      v = vi.inflate(R.layout.film_detail_cinema_item, null);
      holder = new ViewHolder();
      holder.shadow = (TextView)v.findViewById(R.id.shadow);
      holder.cinema = (TextView)v.findViewById(R.id.cinema);
      holder.city = (TextView)v.findViewById(R.id.city);
      v.setTag(holder);
    }
    else
      holder = (ViewHolder)v.getTag();

    Cinema o = items.get(position);
    // Only the first row shows the shadow; the else branch must hide it because a recycled view
    // may come from position 0.
    if (position == 0)
      holder.shadow.setVisibility(View.VISIBLE);
    else
      holder.shadow.setVisibility(View.GONE);
    holder.cinema.setText(o.getName());
    holder.city.setText(o.getCity());

    return v;
  }

  private static class ViewHolder
  {
    public TextView shadow;
    public TextView cinema;
    public TextView city;
  }
}
