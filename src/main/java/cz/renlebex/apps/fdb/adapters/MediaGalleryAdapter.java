/*
 * Shows photos as gallery rows inflated from film_detail_gallery_item, each loaded through the
 * shared GalleryDownloader.Instance. getView recycles rows through a ViewHolder tag and, on every
 * bind, builds the photo URL from the gallery-list base URL preference plus the photo's image
 * name.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Foto;
import cz.renlebex.apps.fdb.utils.GalleryDownloader;

import java.util.ArrayList;

public class MediaGalleryAdapter extends ArrayAdapter<Foto>
{
  private ArrayList<Foto> items;
  private LayoutInflater vi;

  public MediaGalleryAdapter(Context context, ArrayList<Foto> items)
  {
    super(context, 0, items);
    this.items = items;
    vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    ViewHolder holder;

    if (v == null)
    {
      // The cast requires the layout root to be a RelativeLayout; a different root would throw
      // ClassCastException.
      v = (RelativeLayout)vi.inflate(R.layout.film_detail_gallery_item, null);
      holder = new ViewHolder();
      holder.image = (ImageView)v.findViewById(R.id.image);
      holder.load = (ProgressBar)v.findViewById(R.id.load);
      holder.error = (TextView)v.findViewById(R.id.error);
      v.setTag(holder);
    }
    else
      holder = (ViewHolder)v.getTag();

    Foto o = items.get(position);
    // Built on each bind, because a recycled row must load the URL of its new position.
    String im_url = Preferences.urlGalleryList(MyApp.getMyContext())+o.getImage();

    // The loader also gets the progress and error views so it can switch between them while
    // downloading; a photo without an image name clears the recycled image and shows the error.
    GalleryDownloader.Instance.loadDrawable(im_url, "gallery_list", o.image, holder.image, holder.load, holder.error, null, false);

    return v;
  }

  private static class ViewHolder
  {
    public ImageView image;
    public ProgressBar load;
    public TextView error;
  }
}
