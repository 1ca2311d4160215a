/*
 * Presents an ordered list of pieces, each a whole ListAdapter or a single view, as one adapter. A
 * position is mapped by walking the pieces and subtracting their counts, and a view type by adding
 * the type counts of the pieces before it. Nothing is cached, so a change in any adapter, passed
 * on by the shared observer, takes effect at once.
 */
package cz.renlebex.apps.fdb.utils;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Spojí několik adaptérů a samostatných pohledů do jednoho seznamu (v pořadí přidání).
 * Každý kus má vlastní rozsah typů pohledů, takže ListView nikdy nepředá convertView
 * z jednoho adaptéru druhému. Změny dat kusů se předávají dál.
 * Všechny kusy je třeba přidat před ListView.setAdapter, jinak nesedí getViewTypeCount.
 */
public class MergeAdapter extends BaseAdapter {
	/**
	 * Holds only ViewPiece and ListAdapter objects; the casts in the helpers depend on that.
	 */
	private final ArrayList<Object> mPieces = new ArrayList<Object>();

	/**
	 * One observer is registered with every added adapter and turns its changes into changes of
	 * the whole list.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	// samostatný pohled, zabírá jeden řádek a má vlastní typ
	private static class ViewPiece {
		View view;
		boolean enabled;

		ViewPiece(View aView, boolean aEnabled) {
			view = aView;
			enabled = aEnabled;
		}
	}

	public MergeAdapter() {
	}

	public void addView(View view, boolean enabled) {
		mPieces.add(new ViewPiece(view, enabled));
		notifyDataSetChanged();
	}

	public void addAdapter(ListAdapter adapter) {
		mPieces.add(adapter);
		adapter.registerDataSetObserver(mObserver);
		notifyDataSetChanged();
	}

	private static int pieceCount(Object piece) {
		return piece instanceof ViewPiece ? 1 : ((ListAdapter) piece).getCount();
	}

	private static int pieceTypeCount(Object piece) {
		return piece instanceof ViewPiece ? 1 : ((ListAdapter) piece).getViewTypeCount();
	}

	/**
	 * Najde kus pro danou pozici; vrátí jeho index, pozici v kusu uloží do local[0].
	 */
	private int findPiece(int position, int[] local) {
		// E.g. pieces of sizes 1, 3, 1 and position 2: 2 is not below 1, so it becomes 1, which is
		// below 3, giving index 1 and local[0] = 1. A position past the end gives -1.
		for (int i = 0; i < mPieces.size(); i++) {
			int size = pieceCount(mPieces.get(i));
			if (position < size) {
				local[0] = position;
				return i;
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Object piece : mPieces) {
			count += pieceCount(piece);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] local = new int[1];
		int index = findPiece(position, local);
		if (index < 0) return null;
		Object piece = mPieces.get(index);
		if (piece instanceof ViewPiece) return ((ViewPiece) piece).view;
		return ((ListAdapter) piece).getItem(local[0]);
	}

	@Override
	public long getItemId(int position) {
		int[] local = new int[1];
		int index = findPiece(position, local);
		// Single views have no id of their own, so the overall position is returned.
		if (index < 0) return position;
		Object piece = mPieces.get(index);
		if (piece instanceof ViewPiece) return position;
		return ((ListAdapter) piece).getItemId(local[0]);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Object piece : mPieces) {
			count += pieceTypeCount(piece);
		}
		// ListView needs at least one view type, even with no pieces.
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 0;
		for (Object piece : mPieces) {
			int size = pieceCount(piece);
			if (position < size) {
				// E.g. pieces view, adapter with 2 types, view: the first view is type 0, the
				// adapter's rows are 1 and 2, the last view is 3, out of a count of 4.
				if (piece instanceof ViewPiece) return offset;
				int type = ((ListAdapter) piece).getItemViewType(position);
				// IGNORE_ITEM_VIEW_TYPE zůstává, ostatní typy se posunou o offset kusu
				return type < 0 ? type : offset + type;
			}
			position -= size;
			offset += pieceTypeCount(piece);
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because a ViewPiece can be added disabled and adapters decide per row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] local = new int[1];
		int index = findPiece(position, local);
		if (index < 0) return false;
		Object piece = mPieces.get(index);
		if (piece instanceof ViewPiece) return ((ViewPiece) piece).enabled;
		return ((ListAdapter) piece).isEnabled(local[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] local = new int[1];
		int index = findPiece(position, local);
		Object piece = mPieces.get(index);
		// A single view is returned as it is; its own type keeps ListView from offering it other
		// rows' views.
		if (piece instanceof ViewPiece) return ((ViewPiece) piece).view;
		return ((ListAdapter) piece).getView(local[0], convertView, parent);
	}
}
