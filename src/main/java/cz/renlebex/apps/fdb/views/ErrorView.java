/*
 * Wraps the error_load layout in a LinearLayout and switches it between hidden, an I/O error with
 * a refresh button, and a no-data message. The I/O text is whatever the layout's not_found view
 * holds when it is inflated. The no-data text starts as search_not_found and can be replaced with
 * setNoData. setState writes one of these two texts, so it overwrites anything set earlier through
 * setText.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.renlebex.apps.fdb.R;

public class ErrorView extends LinearLayout {

	public static final int OK_HIDE = 200;
	public static final int IO_ERROR = 404;
	public static final int NO_DATA = 666;
	public static final int NO_OFFLINE = 777;

	private Context mContext;
	private ViewGroup mRoot;
	private TextView mError;
	private Button mRefresh;
	private String mIOtext;
	private String mNothingFound;

	public ErrorView(Context context) {
		this(context, null);
	}
	
	public void setState(int state) {
		// OK_HIDE only hides the root and leaves the children's visibility as it was; any value
		// other than the four constants changes nothing.
		if (state == OK_HIDE)
			mRoot.setVisibility(View.GONE);
		if (state == IO_ERROR) {
			mError.setText(mIOtext);
			mRoot.setVisibility(View.VISIBLE);
			mError.setVisibility(View.VISIBLE);
			mRefresh.setVisibility(View.VISIBLE);
		} else if (state == NO_DATA) {
			mError.setText(mNothingFound);
			mRoot.setVisibility(View.VISIBLE);
			mError.setVisibility(View.VISIBLE);
			mRefresh.setVisibility(View.GONE);
		} else if (state == NO_OFFLINE) {
			mError.setText(mNothingFound);
			mRoot.setVisibility(View.VISIBLE);
			mError.setVisibility(View.VISIBLE);
			mRefresh.setVisibility(View.VISIBLE);
		}		
	}

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Inflating with a null parent drops the layout root's own layout params, so the addView
		// call below sizes it MATCH_PARENT both ways.
		mRoot = (ViewGroup) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.error_load, null);
		mRoot.setVisibility(View.GONE);

		mError = (TextView) mRoot.findViewById(R.id.not_found);
		mRefresh = (Button) mRoot.findViewById(R.id.refresh_btn);
		
		mIOtext = mError.getText().toString();
		mNothingFound = mContext.getString(R.string.search_not_found);
		
		this.addView(mRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Replaces View's listener, so clicks reach only the refresh button and not this layout.
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		mRefresh.setOnClickListener(onClickListener);
	}

	public void setText(int resid) {
		mError.setText(mContext.getString(resid));
	}
	
	public void setText(String text) {
		mError.setText(text);
	}
	
	public CharSequence getText() {
		return mError.getText();
	}
	
	/**
	 * Takes effect on the next NO_DATA or NO_OFFLINE state, not on the text already shown.
	 */
	public void setNoData(int resid) {
		mNothingFound = mContext.getString(resid);
	}
	public void setNoData(String text) {
		mNothingFound = text;		
	}
	
	public String getNoData() {
		return mNothingFound;
	}
}
