/*
 * Lists the TV broadcasts of a film with date, station name, start time, note, station logo and a
 * reminder toggle. The adapter must be built with a FilmDetail context, because a tap on a row's
 * reminder icon is passed to FilmDetail.mClickNotifyButton with that row's FilmInTv. After
 * reminders change, refresh rewrites each item's notify flag from a list of ids and redraws the
 * list.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.FilmDetail;
import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.FilmInTv;
import cz.renlebex.apps.fdb.utils.UrlImageStationHelper;

import java.util.ArrayList;

// Adapter programů u filmu
public class FilmProgramAdapter extends ArrayAdapter<FilmInTv>
{
  private ArrayList<FilmInTv> items;
  private LayoutInflater vi;
  /**
   * Cast in the constructor, so any other Context type fails there with ClassCastException.
   */
  private FilmDetail mContext;

  public FilmProgramAdapter(Context context, ArrayList<FilmInTv> items)
  {
    super(context, 0, items);
    mContext = (FilmDetail)context;
    this.items = items;
    vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    ViewHolder holder;

    if (v == null)
    {
      v = vi.inflate(R.layout.film_detail_station_item, null);
      holder = new ViewHolder();
      holder.shadow = (TextView)v.findViewById(R.id.shadow);
      holder.date = (TextView)v.findViewById(R.id.date);
      holder.name = (TextView)v.findViewById(R.id.name);
      holder.time = (TextView)v.findViewById(R.id.time);
      holder.note = (TextView)v.findViewById(R.id.note);
      holder.image = (ImageView)v.findViewById(R.id.icon);
      holder.notify = (ImageView)v.findViewById(R.id.notify);
      v.setTag(holder);
    }
    else
      holder = (ViewHolder)v.getTag();

    FilmInTv o = items.get(position);
    if (position == 0)
      holder.shadow.setVisibility(View.VISIBLE);
    else
      holder.shadow.setVisibility(View.GONE);
    holder.date.setText(o.getFormatDate());
    holder.name.setText(o.getName());
    holder.time.setText(o.starttime);
    holder.note.setText(o.getNote());
    // A notify value of 1 marks the icon selected; any other value clears it, which also resets a
    // recycled row.
    if (o.notify == 1)
      holder.notify.setSelected(true);
    else
      holder.notify.setSelected(false);
    // The tag holds the row position so the shared listener can look up the item; the listener is
    // reassigned on each bind.
    holder.notify.setTag(position);
    holder.notify.setOnClickListener(mOnClick);

    String im_url = cz.renlebex.apps.fdb.Preferences.urlTVLogo(MyApp.getMyContext()) + o.image;
    UrlImageStationHelper.setUrlDrawable(holder.image, im_url, o.image, "big_tv");

    return v;
  }

  // Přidání/odebrání připomínky
  private View.OnClickListener mOnClick = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // The tag is the Integer position set in getView, parsed back from its string form.
      mContext.mClickNotifyButton(items.get(Integer.parseInt(v.getTag().toString())));
    }
  };

  // Obnovení seznamu vysílání
  public void refresh(ArrayList<Integer> notifyItems)
  {
    // For example, with notifyItems [5, 9], a broadcast with idt 9 gets notify 1 and one with idt
    // 7 gets 0; notifyDataSetChanged then rebinds the rows so the icons follow.
    for (FilmInTv f: items)
    {
      if (notifyItems.contains(f.idt))
        f.notify = 1;
      else
        f.notify = 0;
    }
    notifyDataSetChanged();
  }

  private static class ViewHolder
  {
    public TextView shadow;
    public TextView date;
    public TextView name;
    public TextView time;
    public TextView note;
    public ImageView notify;
    public ImageView image;
  }
}
