/*
 * Lists one cinema's films, with title, genres, show times, rating and optional poster, and lets
 * the user add a showing to the device calendar. Every row's calendar button carries its position
 * as a tag and shares one click listener. That listener looks up the film, offers its show times
 * and passes the chosen time to addToCalendar, which builds an edit-event intent from the film and
 * the cinema stored at construction.
 */
package cz.renlebex.apps.fdb.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaFilm;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;
import cz.renlebex.apps.fdb.views.NoFocusImageView;

import java.util.ArrayList;

public class FavouritePremiereAdapter extends ArrayAdapter<CinemaFilm>
{
  private ArrayList<CinemaFilm> items;
  private LayoutInflater mInflater;
  private Context mContext; 
  private Cinema mCinema;
  
  /**
   * The view's Integer tag gives the film position. With several times, a dialog lists them and
   * the tapped index picks one, so tapping the second entry passes times.get(1); with exactly one
   * time it is used directly, and with none nothing happens.
   */
  private View.OnClickListener mCalendarClick = new View.OnClickListener()
  {
    @Override
    public void onClick(View v) 
    {
      final CinemaFilm citem = items.get((Integer)v.getTag());
      final ArrayList<String> times = citem.getTimes();
           
      if (times.size() > 1)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.cinema_add_calendar_title);
        builder.setItems(times.toArray(new String[times.size()]), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int item) 
          {
             addToCalendar(citem, times.get(item));
          }
        });
        AlertDialog alert = builder.create();
        alert.show();
      }
      else if (times.size() == 1) 
      {
        addToCalendar(citem, times.get(0));
      }
    }
  };
  
  public FavouritePremiereAdapter(Context context, Cinema cinema)
  {
    super(context, R.layout.cinema_film_item, cinema.getFilms());
        
    mContext = context;
    mCinema = cinema;
    this.items = mCinema.getFilms();
    mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    ViewHolder holder;
    CinemaFilm item = items.get(position);
    
    if (v == null)
    {
      v = mInflater.inflate(R.layout.cinema_film_item, parent, false);
      
      holder = new ViewHolder();
      holder.title = (TextView)v.findViewById(R.id.title);
      holder.genres = (TextView)v.findViewById(R.id.genres);
      holder.times = (TextView)v.findViewById(R.id.times);
      holder.rating = (TextView)v.findViewById(R.id.rating);
      holder.image = (ImageView)v.findViewById(R.id.icon);
      holder.image_back = (TextView)v.findViewById(R.id.icon_back);
      holder.calendar = (NoFocusImageView)v.findViewById(R.id.calendar);
      holder.rating_bar = (ImageView)v.findViewById(R.id.rating_bar);
      
      v.setTag(holder);
    }
    else
    {
      holder = (ViewHolder)v.getTag();
    }
    
    holder.title.setText(item.getTitleYear());
    holder.genres.setText(item.getGenres());
    holder.times.setText(item.getTimesFormated());
    // The tag and listener are reset on every bind so that a recycled button points at this row's
    // position.
    holder.calendar.setTag(position);
    holder.calendar.setOnClickListener(mCalendarClick);
    
    //hidding bar when no rating present
    if (item.rating > 0.0)
    {
      holder.rating_bar.setBackgroundDrawable(item.getRatingBar());
      holder.rating.setText(item.getRating());
      
      holder.rating_bar.setVisibility(View.VISIBLE);
      holder.rating.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.rating_bar.setVisibility(View.GONE);
      holder.rating.setVisibility(View.GONE);
    }
    
    // The URL is the list prefix plus the film's image path and is kept as the view's tag; a film
    // without an image clears the recycled drawable.
    if (Preferences.searchImg(MyApp.getMyContext()))
    {
      String imageURL = Preferences.urlImageList(this.getContext()) + item.getImage();
      holder.image.setTag(imageURL);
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
    
    return v;
  }
  
  /**
   * Opens a calendar event editor through an ACTION_EDIT intent of the event item type. The title
   * is built from the film and cinema, the genres become the description and the cinema address
   * the location, and the start and end times are milliseconds derived from the chosen time
   * string.
   */
  private void addToCalendar(CinemaFilm film, String time)
  {
    Intent intent = new Intent(Intent.ACTION_EDIT);
    intent.setType("vnd.android.cursor.item/event");
    
    intent.putExtra("title", film.getCinemaCalendarTitle(mCinema));
    intent.putExtra("description", film.getGenres());
    intent.putExtra("eventLocation", mCinema.adress);
    
    intent.putExtra("beginTime", film.getBeginInMs(time));
    intent.putExtra("endTime", film.getEndInMs(time));
    
    mContext.startActivity(intent);
  }
  
  private class ViewHolder
  {
    public TextView title, times, genres, rating;
    public ImageView image, rating_bar;
    public TextView image_back;
    public NoFocusImageView calendar;
  }
}
