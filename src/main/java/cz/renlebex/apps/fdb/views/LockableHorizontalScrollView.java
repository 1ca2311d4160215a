/*
 * Extends HorizontalScrollView with one flag, set through setScrollingEnabled and consulted by
 * both touch hooks: while it is false the view neither intercepts nor handles touches. Scrolling
 * from code is left alone.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView whose user scrolling can be switched off. scrollTo keeps working, so a
 * locked view can still follow another one.
 */
public class LockableHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Starts true, so the view behaves like a plain HorizontalScrollView until locked.
	 */
	private boolean mScrollable = true;

	public LockableHorizontalScrollView(Context context) {
		super(context);
	}

	public LockableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Read on every touch event, so it may be flipped at any time.
	 */
	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A locked view takes no touches at all, so no drag or fling can start.
		if (!mScrollable)
			return false;
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touches go to the children untouched while locked.
		if (!mScrollable)
			return false;
		return super.onInterceptTouchEvent(ev);
	}

}
