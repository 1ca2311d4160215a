/*
 * Lists TV program entries with start time, film title and year, an optional progress bar, note,
 * caption, list image and a detail marker, and tints each row by its notify value. The adapter
 * works on its own clone of the list passed in, and getCount, getItem and getView all read that
 * clone, which refill replaces after the programs are updated. getItems returns the clone itself,
 * so changes made through it show after the next notifyDataSetChanged.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;
import cz.renlebex.apps.fdb.views.DynamicImageView;

import java.util.ArrayList;

// Adapter programů (TV - vysílání)
public class ProgramAdapter extends ArrayAdapter<Program> {

    private ArrayList<Program> items;
    private LayoutInflater vi;

    public ProgramAdapter(Context context, int textViewResourceId, ArrayList<Program> items) {
        super(context, textViewResourceId, items);
        // ArrayList.clone gives a shallow copy, so clear and addAll in refill change this list and
        // not the caller's; the Program objects themselves stay shared.
        this.items = (ArrayList<Program>) items.clone();
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Program getItem(int position) {
        // Positions past the end return null instead of throwing.
        if (position >= items.size()) {
            return null;
        } else {
            return items.get(position);
        }
    }

    public ArrayList<Program> getItems() {
        return this.items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if (v == null) {
            holder = new ViewHolder();
            v = vi.inflate(R.layout.program_item, null);

            holder.time = (TextView) v.findViewById(R.id.time);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.state = (ProgressBar) v.findViewById(R.id.state);
            holder.note = (TextView) v.findViewById(R.id.note);
            holder.caption = (TextView) v.findViewById(R.id.caption);
            holder.image = (DynamicImageView) v.findViewById(R.id.icon);
            holder.detail = (ImageView) v.findViewById(R.id.detail);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Program o = items.get(position);


        // A notify value of 1 or 3 picks one of the two reminder colors; every other value sets a
        // transparent background, which a recycled row needs to drop its old tint.
        if (o.notify == 1)
            v.setBackgroundResource(R.color.program_notify);
        else if (o.notify == 3)
            v.setBackgroundResource(R.color.program_notify_selected);
        else
            v.setBackgroundColor(Color.TRANSPARENT); // Smazání pozadí

        holder.time.setText(o.getTime());
        holder.title.setText(o.film.getTitleYear());

        int state = o.getState();
        // A negative state hides the bar; 0 and above are shown as the progress value.
        if (state > -1) {
            holder.state.setProgress(state);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }

        if (o.note != null) {
            holder.note.setText(o.note);
            holder.note.setVisibility(View.VISIBLE);
        } else {
            holder.note.setVisibility(View.GONE);
        }

        if (o.caption != null) {
            holder.caption.setText(o.caption);
            holder.caption.setVisibility(View.VISIBLE);
        } else {
            holder.caption.setVisibility(View.GONE);
        }

        // The image is shown only when the preference is on and the film has an image name; when
        // the preference is on, the URL tag is set even if there is no image name.
        if (Preferences.programImg(MyApp.getMyContext())) {
            String im_url = Preferences.urlImageList(getContext()) + o.film.getImage();
            holder.image.setTag(im_url);
            if (o.film.image != null) {
                holder.image.setVisibility(View.VISIBLE);
                UrlImageViewHelper.setUrlDrawable(holder.image, im_url, o.film.image, "list");
            } else {
                holder.image.setVisibility(View.GONE);
            }
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // A film id of 0 hides the detail marker; any other id shows it again on a recycled row.
        if (o.film.id == 0)
            holder.detail.setVisibility(View.GONE);
        else
            holder.detail.setVisibility(View.VISIBLE);

        return v;
    }

    // Naplnění pole po aktualizaci programů
    public void refill(ArrayList<Program> programs) {
        // The list is cleared and refilled in place, so it stays the same object that getItems
        // returned.
        items.clear();
        items.addAll(programs);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView time;
        public TextView title;
        public ProgressBar state;
        public TextView note;
        public TextView caption;
        public DynamicImageView image;
        public ImageView detail;
    }
}
