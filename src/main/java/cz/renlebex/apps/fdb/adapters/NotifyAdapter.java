/*
 * Lists saved reminders with station logo, title and year, start date and time, note and the value
 * from getBefore, and each row has a delete button. The adapter needs a Main context: a delete tap
 * passes the reminder's program id to Main.deleteNotify and then redraws. remove(int) drops a
 * reminder from the backing list by program id without redrawing, so callers must call
 * notifyDataSetChanged themselves.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.Main;
import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.data.Notify;
import cz.renlebex.apps.fdb.utils.UrlImageStationHelper;

import java.util.ArrayList;

// Adapter připomínek
public class NotifyAdapter extends ArrayAdapter<Notify>
{
  protected ArrayList<Notify> items;
  private LayoutInflater mInflater;
  private Main mContext;

  public NotifyAdapter(Context context, int textViewResourceId, ArrayList<Notify> items)
  {
    super(context, textViewResourceId, items);
    this.items = items;
    mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mContext = (Main)context;
  }

  // Odstranění připomínky
  public void remove(int id)
  {
    for (Notify m: items)
    {
      if (m.getProgramId() == id)
      {
        items.remove(m);
        break;
      }
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View item = convertView;
    ViewHolder holder;

    if (item == null)
    {
      item = mInflater.inflate(R.layout.notify_item_main, null);
      holder = new ViewHolder();
      holder.image = (ImageView)item.findViewById(R.id.icon);
      holder.title = (TextView)item.findViewById(R.id.title);
      holder.station_date = (TextView)item.findViewById(R.id.station_date);
      holder.note = (TextView)item.findViewById(R.id.note);
      holder.time = (TextView) item.findViewById(R.id.time);
      holder.before = (TextView) item.findViewById(R.id.before);
      holder.delete = item.findViewById(R.id.delete);
      item.setTag(holder);
    }
    else
      holder = (ViewHolder)item.getTag();

    Notify i = items.get(position);
    holder.station_date.setText(i.getStartDate());
    holder.title.setText(i.getTitleYear());
    holder.note.setText(i.getNote());
    holder.time.setText(i.getStartTime());
    holder.before.setText(i.getBefore());

    // The delete view's tag holds the program id, which mDeleteClick reads back as a string.
    holder.delete.setTag(i.getProgramId());
    holder.delete.setOnClickListener(mDeleteClick);

    String im_url = cz.renlebex.apps.fdb.Preferences.urlTVLogo(MyApp.getMyContext())+i.getImage();
    holder.image.setTag(im_url);
    UrlImageStationHelper.setUrlDrawable(holder.image, im_url, i.getImage(), "big_tv");

    return item;
  }

  // Smazání připomínky
  private View.OnClickListener mDeleteClick = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // notifyDataSetChanged runs after deleteNotify so that the list redraws from the backing
      // list as it stands once Main has handled the deletion.
      mContext.deleteNotify(Integer.parseInt(v.getTag().toString()));
      notifyDataSetChanged();
    }
  };

  private static class ViewHolder
  {
    public ImageView image;
    public TextView title;
    public TextView station_date;
    public TextView note;
    public TextView time;
    public TextView before;
    public View delete;
  }
}
