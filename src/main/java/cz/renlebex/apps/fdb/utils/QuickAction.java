/*
 * Builds a popup with one row per added ActionItem, in order, on every show and places it by the
 * anchor view. A row click dismisses the popup and then reports the row's position and action id
 * to the listener. Items and listener are read only when show builds the rows, so adding items
 * later changes the next popup, not the open one.
 */
package cz.renlebex.apps.fdb.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.renlebex.apps.fdb.R;

import java.util.ArrayList;

/**
 * Jednoduchá vyskakovací nabídka u dlouze stisknutého řádku. Položky se vypíšou pod sebe,
 * po kliknutí se nabídka zavře a zavolá se listener.
 */
public class QuickAction {
	private ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;
	/**
	 * Replaced by every show; the click handlers dismiss whichever window it holds at that time.
	 */
	private PopupWindow mWindow;

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * Kontext se neukládá: fragmenty s setRetainInstance si nabídku drží přes otočení,
	 * proto se v show() nafukuje s kontextem kotvy.
	 */
	public QuickAction(Context context) {
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		// Only one popup stays open: a second show closes the first.
		if (mWindow != null && mWindow.isShowing()) mWindow.dismiss();

		Context ctx = anchor.getContext();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// Inflated without a parent, so its size comes only from the measure below.
		View root = inflater.inflate(R.layout.utils_quick_action, null);
		ViewGroup list = (ViewGroup) root.findViewById(R.id.quick_action_items);

		for (int i = 0; i < mItems.size(); i++) {
			final ActionItem item = mItems.get(i);
			// Copied to a final local for the click handler.
			final int pos = i;
			View row = inflater.inflate(R.layout.utils_quick_action_item, list, false);
			ImageView icon = (ImageView) row.findViewById(R.id.quick_action_icon);
			if (item.getIcon() != null) {
				icon.setImageDrawable(item.getIcon());
			} else {
				icon.setVisibility(View.GONE);
			}
			((TextView) row.findViewById(R.id.quick_action_title)).setText(item.getTitle());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mWindow.dismiss();
					if (mListener != null) mListener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
			});
			list.addView(row);
		}

		// The last argument makes the popup focusable, so it gets key events such as back.
		mWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// bez pozadí by se okno nezavřelo dotykem mimo ani tlačítkem zpět
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		mWindow.setAnimationStyle(android.R.style.Animation_Dialog);

		// pod řádek, když se nevejde, tak nad něj; vodorovně na střed řádku
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = root.getMeasuredWidth();
		int height = root.getMeasuredHeight();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;

		// E.g. an anchor at x 0 and 480 px wide with a 200 px popup gives x = 140; an anchor at y
		// 700 and 80 px high with a 300 px popup on an 800 px screen would end at 1080, so y
		// becomes 400, above it.
		int x = Math.max(0, location[0] + (anchor.getWidth() - width) / 2);
		int y = location[1] + anchor.getHeight();
		if (y + height > screenHeight && location[1] - height >= 0) {
			y = location[1] - height;
		}
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
