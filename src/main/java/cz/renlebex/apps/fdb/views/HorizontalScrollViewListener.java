/*
 * Callback that gets the scrolled view with its new and previous scroll offsets.
 */
package cz.renlebex.apps.fdb.views;

public interface HorizontalScrollViewListener {
	void onScrollChanged(ObservableHorizontalScrollView scrollView,
            int x, int y, int oldx, int oldy);
}
