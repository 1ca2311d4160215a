/*
 * Measures an ImageView so its width follows the width spec it is given and its height follows the
 * drawable's aspect ratio; everything else is left to ImageView.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that takes the width it is given and sets its height by the aspect ratio of its
 * drawable, so a poster is never cropped or letterboxed.
 */
public class DynamicImageView extends ImageView {

	public DynamicImageView(Context context) {
		super(context);
	}

	public DynamicImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Without a drawable, or without a width to start from, measures as a plain ImageView. E.g. a
	 * width of 100 px and a 200x300 drawable give 100x150.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// An intrinsic width of 0 or below, e.g. from a color drawable, can't be divided by, and
		// an UNSPECIFIED width gives no size to scale from.
		if (d != null && d.getIntrinsicWidth() > 0
				&& MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// Integer division truncates, e.g. 100 x 333 / 200 = 166; the height spec is not
			// consulted, so the parent's height limit doesn't cut it.
			int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
