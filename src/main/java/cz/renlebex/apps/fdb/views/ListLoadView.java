/*
 * Wraps the custom_dialog_endless layout, which holds a loading panel and an error panel with a
 * refresh button, and shows at most one panel at a time through setState. The root stays hidden
 * until a LOAD or ERROR state arrives.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cz.renlebex.apps.fdb.R;

public class ListLoadView extends LinearLayout {
	public static final int HIDE = 100;
	public static final int ERROR = 200;
	public static final int LOAD = 300;

	private ViewGroup mRoot;
	private ViewGroup mLoad;
	private ViewGroup mError;
	private Button mRefresh;

	public ListLoadView(Context context) {
		this(context, null);
	}

	public void setState(int state) {
		// HIDE only hides the root and leaves the inner panels as they were; unknown values change
		// nothing.
		if (state == HIDE)
			mRoot.setVisibility(View.GONE);
		if (state == ERROR) {
			mError.setVisibility(View.VISIBLE);
			mLoad.setVisibility(View.GONE);
			mRoot.setVisibility(View.VISIBLE);
		} else if (state == LOAD) {
			mError.setVisibility(View.GONE);
			mLoad.setVisibility(View.VISIBLE);
			mRoot.setVisibility(View.VISIBLE);
		}
	}

	public ListLoadView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mRoot = (ViewGroup) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.custom_dialog_endless, null);
		mRoot.setVisibility(View.GONE);

		mLoad = (ViewGroup) mRoot.findViewById(R.id.loading_view);
		mError = (ViewGroup) mRoot.findViewById(R.id.error_view);
		// The button is looked up inside the error panel, so it can only be seen while ERROR is
		// shown.
		mRefresh = (Button) mError.findViewById(R.id.refresh_btn);

		this.addView(mRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Replaces View's listener, so clicks reach the refresh button and not this layout.
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		mRefresh.setOnClickListener(onClickListener);
	}

}
