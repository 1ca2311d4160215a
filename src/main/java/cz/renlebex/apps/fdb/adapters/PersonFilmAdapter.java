/*
 * Shows a person's filmography as rows with title, jobs, rating text and rating bar, grouped under
 * year headers. getView fills the row, loads an icon by URL when the detail-icon preference is on,
 * and then decides whether the row opens a new year group. That decision is computed once per
 * position by comparing getYear with the previous row, and it is cached in mCellStates, whose size
 * is fixed to the list size at construction.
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

// Adapter filmografie osobnosti
public class PersonFilmAdapter extends ArrayAdapter<Film>
{
  private ArrayList<Film> items;
  private LayoutInflater vi;

  private static final int STATE_UNKNOWN = 0;
  private static final int STATE_SECTIONED_CELL = 1;
  private static final int STATE_REGULAR_CELL = 2;
  private int[] mCellStates;

  public PersonFilmAdapter(Context context, ArrayList<Film> items)
  {
    super(context, 0, items);
    this.items = items;
    vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.mCellStates = new int[this.items.size()];
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    ViewHolder holder;

    if (v == null)
    {
      v = vi.inflate(R.layout.person_detail_film, null);
      holder = new ViewHolder();
      holder.shadow = v.findViewById(R.id.shadow);
      holder.separator = v.findViewById(R.id.separator);
      holder.separator_title = (TextView)v.findViewById(R.id.separator_title);
      holder.title = (TextView)v.findViewById(R.id.title);
      holder.job = (TextView)v.findViewById(R.id.job);
      holder.rating_text = (TextView)v.findViewById(R.id.text2);
      holder.rating_bar = (ImageView)v.findViewById(R.id.rating_bar);
      holder.image = (ImageView)v.findViewById(R.id.icon);
      holder.image_back = (TextView)v.findViewById(R.id.icon_back);
      v.setTag(holder);
    }
    else
      holder = (ViewHolder)v.getTag();

    Film o = items.get(position);
    holder.title.setText(o.getTitle());
    holder.job.setText(o.getJobs());
    holder.rating_text.setText(o.getRating());
    // The rating bar drawable is set as the view's background, not as its image content.
    holder.rating_bar.setBackgroundDrawable(o.getRatingBar());
    if (Preferences.detailIcon(MyApp.getMyContext()))
    {
      String im_url = cz.renlebex.apps.fdb.Preferences.urlImageIcon(getContext())+o.getImage();
      // Films without an image name get no download and a cleared image, so a recycled row shows
      // no old picture.
      if (o.image != null)
        UrlImageViewHelper.setUrlDrawable(holder.image, im_url, o.image, "icon");
      else
        holder.image.setImageDrawable(null);
    }
    else
    {
      holder.image.setVisibility(View.GONE);
      holder.image_back.setVisibility(View.GONE);
    }
    boolean separatorVisible;
    switch (this.mCellStates[position])
    {
      case STATE_SECTIONED_CELL:
        separatorVisible = true;
      break;
      case STATE_REGULAR_CELL:
        separatorVisible = false;
      break;
      // Unknown state: for example, years 2010, 2010, 2008 put headers at positions 0 and 2, while
      // position 1 is cached as STATE_REGULAR_CELL and later binds skip the comparison.
      default:
        if (position == 0)
          separatorVisible = true;
        else if (!items.get(position).getYear().equals(items.get(position - 1).getYear()))
          separatorVisible = true;
        else
          separatorVisible = false;
        this.mCellStates[position] = (separatorVisible ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL);
    }

    if (separatorVisible)
    {
      // The header text is the year that starts the group; both branches reset separator and
      // shadow because rows are recycled.
      holder.separator_title.setText(o.getYear());
      holder.separator.setVisibility(View.VISIBLE);
      holder.shadow.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.separator.setVisibility(View.GONE);
      holder.shadow.setVisibility(View.GONE);
    }
    return v;
  }

  private static class ViewHolder
  {
    public View shadow;
    public View separator;
    public TextView separator_title;
    public TextView title;
    public TextView job;
    public TextView rating_text;
    public ImageView rating_bar;
    public ImageView image;
    public TextView image_back;
  }
}
