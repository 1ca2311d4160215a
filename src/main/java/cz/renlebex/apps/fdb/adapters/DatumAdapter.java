/*
 * Feeds Datum items to a spinner. The closed spinner uses ArrayAdapter's default view built from
 * the town_item_actionbar layout, while each drop-down row is inflated from town_item and shows
 * the item's name.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Datum;

import java.util.ArrayList;

public class DatumAdapter extends ArrayAdapter<Datum> implements SpinnerAdapter
{
  private LayoutInflater mInfalter;
  private ArrayList<Datum> mItems;
  
  public DatumAdapter(Context context, ArrayList<Datum> items)
  {
    super(context, R.layout.town_item_actionbar, items);
     
    mItems = items;
    mInfalter = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
    
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    
    if (v == null) 
    {
      v = mInfalter.inflate(R.layout.town_item, null);
    }
    
    // The inflated root is cast directly, so the town_item layout must be a single TextView.
    TextView text = (TextView)v;

    Datum datum = mItems.get(position);
    text.setText(datum.name);

    return v;
  }
}
