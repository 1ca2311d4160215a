/*
 * Forwards a selection only when its position differs from the last one forwarded, which starts at
 * 0; choosing the same row again is dropped too. onNothingSelected always passes through.
 */
package cz.renlebex.apps.fdb.utils;

import android.view.View;
import android.widget.AdapterView;

/**
 * Spinner hlásí výběr i při rozvržení a po nastavení adaptéru. Wrapper předá dál jen výběr,
 * který se liší od posledního, takže počáteční výběr pozice 0 se zahodí.
 */
public class OnItemSelectedListenerWrapper implements AdapterView.OnItemSelectedListener {
	/**
	 * Starts at 0 to match the row a Spinner selects first.
	 */
	private int mLastPosition = 0;
	private AdapterView.OnItemSelectedListener mListener;

	public OnItemSelectedListenerWrapper(AdapterView.OnItemSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (position != mLastPosition) {
			mLastPosition = position;
			mListener.onItemSelected(parent, view, position, id);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mListener.onNothingSelected(parent);
	}
}
