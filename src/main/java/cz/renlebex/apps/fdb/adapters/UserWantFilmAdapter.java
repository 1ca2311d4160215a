/*
 * Shows the films a user wants to see in an expandable list of groups, each child row listing the
 * cinemas and TV broadcasts where the film runs. groups holds the header labels and items the
 * films, matched by index; the fragment passed in acts as both the EndlessHandler that loads
 * further pages and the handler for TV notify and long clicks. Drawing the last child of the last
 * non-empty group requests the next page while fewer than mCount films are held, and addItems
 * merges that page group by group. refreshNotify updates the notify state of a broadcast in place
 * after the fragment changes it.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.renlebex.apps.fdb.CinemaDetail;
import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.TvProgram;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.Film;
import cz.renlebex.apps.fdb.api.FilmInTv;
import cz.renlebex.apps.fdb.api.UserFilm;
import cz.renlebex.apps.fdb.data.Notify;
import cz.renlebex.apps.fdb.fragments.EndlessHandler;
import cz.renlebex.apps.fdb.fragments.UserDetailWantFragment;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;
import cz.renlebex.apps.fdb.views.TvView;

import java.util.ArrayList;

/**
 * Adapter for user film  I want
 *
 */
public class UserWantFilmAdapter extends BaseExpandableListAdapter {

  private Context mContext;
  /**
   * One film list per group, in the same order as groups.
   */
  private ArrayList<ArrayList<UserFilm>> items;
  private ArrayList<String> groups;
  private boolean mMore = true;
  private EndlessHandler mHandler;
  private int mCount;
  /**
   * Same object as mHandler, held under its concrete type for the notify and long-click callbacks.
   */
  private UserDetailWantFragment mFragment;
  private LayoutInflater mInflater;

  public UserWantFilmAdapter(UserDetailWantFragment fragment,
                             ArrayList<String> groups,
                             ArrayList<ArrayList<UserFilm>> items,

                             int count) {

    mContext = fragment.getActivity();
    mCount = count;
    mHandler = fragment;
    mFragment = fragment;
    this.items = items;
    this.groups = groups;
    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // getChildCount sums films across all groups, so mMore compares the total, not a single group,
    // with count.
    if (getChildCount() >= count) mMore = false;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return items.get(groupPosition).get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Packs group and child into one id: group 1, child 3 gives 10027. Ids stay distinct while
    // every group has fewer than 10024 films, which hasStableIds relies on.
    return groupPosition * 10024 + childPosition;
  }

  private int getChildCount() {
    int i = 0;
    for (ArrayList ch: items) {
      i+= ch.size();
    }
    return i;
  }

  private int getLastNonEmptyGroupId() {
    // Returns -1 when every group is empty, so no child position matches and no page is requested.
    int last = -1;
    for (int i = 0; i< items.size(); i++) {
      if (items.get(i).size()>0) last = i;
    }
    return last;
  }
  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
    // Loading is triggered only from the final row of the last group that has films, so earlier
    // groups ending does not start a request; the offset passed is the total film count across
    // groups.
    if (mMore && isLastChild && getLastNonEmptyGroupId()==groupPosition && getGroupCount() > 0 && getChildCount() < mCount) {
      mHandler.loadMoreData(getChildCount());
    }
    ViewHolder holder;
    if (view == null) {
      view= mInflater.inflate(R.layout.user_film_item_want, null);
      holder = new ViewHolder();
      holder.shade = view.findViewById(R.id.shade);
      holder.title = (TextView) view.findViewById(R.id.film_title);
      holder.orig_title = (TextView) view.findViewById(R.id.film_orig_title);
      holder.image = (ImageView) view.findViewById(R.id.icon);
      holder.image_back = (TextView) view.findViewById(R.id.icon_back);
      holder.run = (LinearLayout) view.findViewById(R.id.run);
      holder.kino = (LinearLayout) view.findViewById(R.id.kino);
      holder.tvruns = new ArrayList<TvView>();
      
      view.setTag(holder);

    } else {

      holder = (ViewHolder) view.getTag();
    }

    UserFilm item = (UserFilm)getChild(groupPosition, childPosition); 
    // Group index 2 is drawn without the shade view; every other group shows it.
    if ( groupPosition== 2){
      holder.shade.setVisibility(View.GONE);
    } else {
      holder.shade.setVisibility(View.VISIBLE);
    }
    holder.title.setText(item.getTitleYear());
    
    String orig = item.getOrigTitle();
    holder.orig_title.setVisibility(View.GONE);
    if (orig!=null){
      holder.orig_title.setText(orig);
      holder.orig_title.setVisibility(View.VISIBLE);
    }
    
    if (Preferences.searchImg(MyApp.getMyContext())) {
      final String imageURL = Preferences.urlImageIcon(mContext) + item.getImage();
      holder.image.setTag(imageURL);
      UrlImageViewHelper.setUrlDrawable(holder.image, imageURL, item.image, "icon");
      holder.image.setVisibility(View.VISIBLE);
      holder.image_back.setVisibility(View.VISIBLE);
    } else {
      holder.image.setVisibility(View.GONE);
      holder.image_back.setVisibility(View.GONE);
    }
    

    int count = item.getCinemasCount();
    if (count > 0){
      holder.kino.setVisibility(View.VISIBLE);
      // Cinema rows are rebuilt on every bind, so old rows from a recycled view are removed first.
      // Each row carries its Cinema in the tag for mCinemaClick.
      holder.kino.removeAllViews();
      for (Cinema citem: item.getCinemas()){
        View cinemaRow = mInflater.inflate(R.layout.film_detail_cinema_item, null);
        cinemaRow.setDuplicateParentStateEnabled(false);
        cinemaRow.setTag(citem);
        ((TextView)cinemaRow.findViewById(R.id.cinema)).setText(citem.getName());
        ((TextView)cinemaRow.findViewById(R.id.city)).setText(citem.getCity());
        cinemaRow.setOnClickListener(mCinemaClick);
        holder.kino.addView(cinemaRow);
      }
    } else {
      holder.kino.setVisibility(View.GONE);
    }

    count = item.getRunTvCount();
    // holder.tvruns is a pool of TvViews kept with the row. Existing ones are reused and new ones
    // are created only when this film has more broadcasts than the pool. With a pool of 3 and 1
    // broadcast, view 0 is refilled and views 1 and 2 are hidden.
    int tvsize = holder.tvruns.size();
    if (count > 0){
      holder.run.setVisibility(View.VISIBLE);

      ArrayList<FilmInTv> tvs = item.getRunTv();

      int i;
      for(i=0;i<count;i++){
        TvView run;
        if (i+1 > tvsize) {
          run = new TvView(mContext, mTvClick, mItemLongClick, mTvNotifyClick);

          holder.tvruns.add(run);
          holder.run.addView(run);
        }else {
          run = holder.tvruns.get(i);
        }
        FilmInTv tv = tvs.get(i);
        // Each broadcast view gets a fresh Film built from this film's id, title and year along
        // with its FilmInTv entry.
        run.setData(tv, new Film(item.id, item.title, item.year));
        run.setVisibility(View.VISIBLE);
      }
      for(i=count;i<tvsize;i++){
        holder.tvruns.get(i).setVisibility(View.GONE);
      }
    } else {
      holder.run.setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return items.get(groupPosition).size();
  }

  @Override
  public Object getGroup(int groupPosition) {

    return groups.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition*10024;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    View v;
    if(convertView != null) {
      v = convertView;
    } else {
      v = mInflater.inflate(R.layout.station_separator_run, parent, false);
    }

    String groupName = (String)getGroup(groupPosition);
    TextView separator = (TextView)v.findViewById(R.id.separator);
    if(groupName != null) {
      // Header reads as the group name followed by its film count in parentheses, for example
      // "Name (3)". The text is updated only when the name is non-null.
      separator.setText(groupName + " ("+ getChildrenCount(groupPosition)+ ")");
    }
    // Empty groups hide their header text, so a group with no films shows no visible label.
    if (getChildrenCount(groupPosition) > 0) separator.setVisibility(View.VISIBLE);
    else separator.setVisibility(View.GONE);
    return v;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  @Override
  public void onGroupCollapsed(int groupPosition) {
  }

  public void onGroupExpand(int groupPosition) {

  }
  private static class ViewHolder {
    public View shade;
    public TextView title;
    public TextView orig_title;
    public ImageView image;
    public TextView image_back;
    public LinearLayout kino;
    public LinearLayout run;
    public ArrayList<TvView>  tvruns;
  }
  private View.OnClickListener mCinemaClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Cinema c = (Cinema) view.getTag();
      // The cinema detail opens only when a favourite-cinema JSON exists for this cinema id;
      // otherwise the click does nothing.
      String cinemaJson = CinemaT.getFavouriteCinema(c.id);
      if (cinemaJson!=null){
        Intent detail = new Intent(mContext, CinemaDetail.class);
        detail.putExtra("cinema", cinemaJson);
        mContext.startActivity(detail);
      }
    }
  };
  private View.OnClickListener mTvClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // The clicked TvView supplies its Notify, whose station id and start date and time are
      // passed to the TV program screen.
      Notify item = ((TvView)view).getNotify();
      Intent detail = new Intent(mContext, TvProgram.class);
      detail.putExtra("station_id", item.station.id);
      detail.putExtra("notify_date", item.getStartDate());
      detail.putExtra("notify_time", item.getStartTime());
      mContext.startActivity(detail);
    }
  };

  private  View.OnClickListener mTvNotifyClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      mFragment.notifyClick(v);
    }
  };
  private View.OnLongClickListener mItemLongClick = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      mFragment.longClick(view);
      // Returning true consumes the long press, so no normal click follows it.
      return true;
    }
  };

  public void addItems(ArrayList<ArrayList<UserFilm>> newItems) {
    // Page group i is appended to existing group i, so the page must not have more groups than the
    // adapter.
    for (int i = 0; i<newItems.size(); i++){
      ArrayList<UserFilm> groupFilms = items.get(i);
      groupFilms.addAll(newItems.get(i));
    }
    if (getChildCount() >= mCount) mMore = false;
    notifyDataSetChanged();
    
  }

  public void refreshNotify(Notify item, int newNotify){
    // The same broadcast can appear under a film in group 0 and group 1, so both are scanned. A
    // broadcast matches when its film id and program id match the Notify, and every match gets
    // newNotify; other groups are left unchanged.
    ArrayList<UserFilm> groupFilms = items.get(0);
    for (UserFilm uf : groupFilms) {
      if (uf.id == item.getFilmId()) {
        for (FilmInTv fit : uf.getRunTv()) {
          if (fit.idt == item.getProgramId()) {
            fit.notify = newNotify;
          }
        }
      }
    }
    groupFilms = items.get(1);
    for (UserFilm uf : groupFilms) {
      if (uf.id == item.getFilmId()) {
        for (FilmInTv fit : uf.getRunTv()) {
          if (fit.idt == item.getProgramId()) {
            fit.notify = newNotify;
          }
        }
      }
    }
    notifyDataSetChanged();
  }
}
