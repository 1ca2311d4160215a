/*
 * Supplies rows for a list of choices, each with an entry label on a background drawable picked by
 * position. A marker is shown on the row whose value matches the selected string, with labels
 * taken from entries and compared values from entryValues at the same index.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.renlebex.apps.fdb.R;

public class ColorListAdapter extends BaseAdapter 
{
  /**
   * Background drawables indexed by position plus one; the first two entries are the same
   * drawable, and with nine entries at most eight rows can be given a background.
   */
  public final static int mTypes[] = {R.drawable.timeline_back_1, R.drawable.timeline_back_1,
      R.drawable.timeline_back_2, R.drawable.timeline_back_3, R.drawable.timeline_back_4,
      R.drawable.timeline_back_5, R.drawable.timeline_back_7, R.drawable.timeline_back_8,
      R.drawable.timeline_back_9};
  
  private LayoutInflater mInflater;
  private String selected;
  private CharSequence[] entries, entryValues;
  
  public ColorListAdapter(Context context, CharSequence[] entries, CharSequence[] entryValues, String selected)
  {
    mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    this.selected = selected;
    this.entries = entries;
    this.entryValues = entryValues;
  }
  
  @Override
  public int getCount() 
  {
    return entries.length;
  }

  /**
   * Returns the position itself, not the entry at that position.
   */
  @Override
  public Object getItem(int pos) 
  {
    return pos;
  }

  @Override
  public long getItemId(int pos) 
  {
    return pos;
  }
    
  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
    View v = convertView;
    ViewHolder holder;
    
    if (v == null) 
    {
      v = mInflater.inflate(R.layout.color_item, parent, false);
      
      holder = new ViewHolder();
      holder.type = (TextView)v.findViewById(R.id.text);
      holder.selected = (TextView)v.findViewById(R.id.selected);
            
      v.setTag(holder);
    } 
    else 
    {
      holder = (ViewHolder)v.getTag();
    }
   
    holder.type.setText(entries[position]);
    
    // Position 0 takes mTypes[1], position 1 takes mTypes[2], and so on.
    v.setBackgroundResource(mTypes[position + 1]);
    
    // INVISIBLE rather than GONE keeps the marker's space reserved, and the else branch clears a
    // marker left over on a recycled row.
    if (entryValues[position].equals(selected))
      holder.selected.setVisibility(View.VISIBLE);
    else
      holder.selected.setVisibility(View.INVISIBLE);
    
    return v;
  }

  private class ViewHolder 
  {
    public TextView type;
    public TextView selected;
  }
}
