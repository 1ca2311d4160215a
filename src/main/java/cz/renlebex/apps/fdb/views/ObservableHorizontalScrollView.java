/*
 * Forwards each scroll change to one optional HorizontalScrollViewListener, passing itself as the
 * source so one listener can serve several views. It also offers a scrollTo that repeats itself
 * after the next global layout when the view is not laid out yet. Only one listener is held:
 * setting another replaces it, and null stops the reports.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll change to a HorizontalScrollViewListener.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

	private HorizontalScrollViewListener mScrollViewListener = null;

	public ObservableHorizontalScrollView(Context context) {
		super(context);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(HorizontalScrollViewListener scrollViewListener) {
		mScrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The superclass runs first, so the listener is called after the view's own handling of
		// the change.
		super.onScrollChanged(x, y, oldx, oldy);
		if (mScrollViewListener != null)
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
	}

	/**
	 * Scrolls to x, y even when the content was just changed and is not laid out yet. A plain
	 * scrollTo would then be clamped to the old (often empty) content width, so it is repeated once
	 * the pending layout is done.
	 */
	public void scrollToWithGuarantees(final int x, final int y) {
		scrollTo(x, y);
		// A zero width or a pending layout request means the content size may still change;
		// otherwise the first scrollTo is enough and no listener is added.
		if (isLayoutRequested() || getWidth() == 0) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// One-shot: later layouts must not pull the view back to x.
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// x and y are the values captured when scrollToWithGuarantees was called, not
					// read again later.
					scrollTo(x, y);
				}
			});
		}
	}

}
