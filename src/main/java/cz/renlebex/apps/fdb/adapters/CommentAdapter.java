/*
 * Shows a list of comments, and for an editable comment makes its header open the dialog held in
 * mDialog, which setDialog can replace. addCom, updateCom and deleteCom act only on index 0 of the
 * backing list, and each then notifies the list view to redraw.
 */
package cz.renlebex.apps.fdb.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Comment;

import java.util.ArrayList;

public class CommentAdapter extends ArrayAdapter<Comment> 
{
  private ArrayList<Comment> items;
  private LayoutInflater vi;
  
  /**
   * Read when a header is clicked, not when the row is bound, so a later setDialog call also
   * affects rows already on screen.
   */
  private Dialog mDialog;

  public CommentAdapter(Context context, ArrayList<Comment> items, Dialog dialog)
  {
    super(context, 0, items);

    this.items = items;
    vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    mDialog = dialog;
  }
  
  public void setDialog(Dialog dialog) { mDialog = dialog; }
  
  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    ViewHolder holder;

    if (v == null)
    {
      v = vi.inflate(R.layout.film_detail_comment, null);

      holder = new ViewHolder();
      holder.top_layout = v.findViewById(R.id.top_layout);
      holder.user = (TextView) v.findViewById(R.id.user);
      holder.rating = (TextView) v.findViewById(R.id.rating);
      holder.rating_star = (RatingBar) v.findViewById(R.id.star);
      holder.title = (TextView) v.findViewById(R.id.title);
      holder.text = (TextView) v.findViewById(R.id.text);
      holder.date = (TextView) v.findViewById(R.id.date);

      v.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) v.getTag();
    }

    Comment item = items.get(position);
    
    // An editable comment gets a different header background and a click listener; other rows
    // clear the listener because their view may be recycled from an editable row.
    if (item.isEditable())
    {
      holder.top_layout.setBackgroundResource(R.drawable.detail_rating_button);
      holder.top_layout.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          mDialog.show();
        }
      });
    }
    else
    {
      holder.top_layout.setBackgroundResource(R.drawable.detail_comment_title);
      holder.top_layout.setOnClickListener(null);
    }

    holder.user.setText(item.user);
    if (item.hasRating())
    {
      holder.rating.setText(item.getRating());
      holder.rating.setVisibility(View.VISIBLE);
      holder.rating_star.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.rating.setVisibility(View.GONE);
      holder.rating_star.setVisibility(View.GONE);
    }

    if (item.title != null)
    {
      holder.title.setText(item.title);
      holder.title.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.title.setVisibility(View.GONE);
    }

    holder.text.setText(item.text);
    holder.date.setText(item.date);

    return v;
  }

  public void deleteCom()
  {
    // Removes the top comment only when it is editable, but notifies the list either way.
    if (items.get(0).isEditable())
      items.remove(0);
    
    notifyDataSetChanged();
  }
  
  public void addCom(Comment item)
  {
    // An empty list simply receives the item. Otherwise the item is inserted at index 0 only if
    // the current top is not editable, so a second call while an editable comment is on top adds
    // nothing.
    if (items == null || items.size() == 0)
    {
      items.add(item);
    }
    else
    {
      if (!items.get(0).isEditable())
      {
        //add my comment to the top of the screen
        items.add(0, item);
      }
    }
    
    notifyDataSetChanged();
  }

  public void updateCom(Comment item)
  {
    // Replaces the top comment only when it is editable; otherwise the call does nothing but
    // trigger a redraw.
    if (items.get(0).isEditable())
    {
      items.set(0, item);
    }
    
    notifyDataSetChanged();
  }

  private static class ViewHolder
  {
    public TextView user, rating, title, text, date;
    public RatingBar rating_star;
    public View top_layout;
  }
}
