/*
 * Lists a film's people in rows grouped by their filmjob value, with a section header above the
 * first person of each group. getView fills the name and nick and, when the detail-icon preference
 * is on, an icon loaded by URL. It then decides on the header from a per-position cache in
 * mCellStates, which it fills lazily by comparing each person's filmjob with the previous
 * person's.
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
import cz.renlebex.apps.fdb.api.Person;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;

import java.util.ArrayList;

// Adapter obsazení u filmu
public class FilmPersonAdapter extends ArrayAdapter<Person>
{
  private ArrayList<Person> items;
  private LayoutInflater vi;

  private static final int STATE_UNKNOWN = 0;
  private static final int STATE_SECTIONED_CELL = 1;
  private static final int STATE_REGULAR_CELL = 2;
  /**
   * One state per position, sized to the list at construction; new int[] starts every slot at
   * STATE_UNKNOWN (0), so the first getView for a position computes its state.
   */
  private int[] mCellStates;

  public FilmPersonAdapter(Context context, ArrayList<Person> items)
  {
    super(context, 0, items);
    this.items = items;
    vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.mCellStates = new int[this.items.size()];
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    ViewHolder holder;

    if (v == null)
    {
      v = vi.inflate(R.layout.film_detail_person, null);
      holder = new ViewHolder();
      holder.shadow = v.findViewById(R.id.shadow);
      holder.separator = v.findViewById(R.id.separator);
      holder.separator_title = (TextView)v.findViewById(R.id.separator_title);
      holder.name = (TextView)v.findViewById(R.id.name);
      holder.nick = (TextView)v.findViewById(R.id.nick);
      holder.image = (ImageView)v.findViewById(R.id.icon);
      holder.image_back = (TextView)v.findViewById(R.id.icon_back);

      v.setTag(holder);
    }
    else
      holder = (ViewHolder)v.getTag();

    Person o = items.get(position);
    holder.name.setText(o.getFullName());
    holder.nick.setText(o.getNick());
    String im_url;
    if (Preferences.detailIcon(MyApp.getMyContext()))
    {
      im_url = cz.renlebex.apps.fdb.Preferences.urlImageIcon(getContext())+o.getImage();
      holder.image.setTag(im_url);
      // A person with no image name gets no load and the image is cleared, so a recycled row does
      // not keep the previous person's picture.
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
      // First visit to this position: a header is needed at position 0 or where filmjob differs
      // from the row above. For example, filmjob values A, B, B give headers at positions 0 and 1,
      // and position 2 is cached as STATE_REGULAR_CELL so later binds skip the comparison.
      default:
        if (position == 0)
          separatorVisible = true;
        else if (!items.get(position).filmjob.equals(items.get(position - 1).filmjob))
          separatorVisible = true;
        else
          separatorVisible = false;
        this.mCellStates[position] = (separatorVisible ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL);
    }

    // Header and shadow are shown or hidden together, and both branches set visibility because
    // rows are recycled.
    if (separatorVisible)
    {
      holder.separator_title.setText(items.get(position).filmjob);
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
    public TextView name;
    public TextView nick;
    public ImageView image;
    public TextView image_back;
  }
}
