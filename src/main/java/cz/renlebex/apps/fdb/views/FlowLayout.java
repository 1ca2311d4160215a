/*
 * Arranges its children in rows, left to right, and wraps to a new row when the next child would
 * pass the right padding edge. onMeasure and onLayout walk the children in the same order with the
 * same wrap rule, so onLayout places children where onMeasure sized them; GONE children are
 * skipped in both. The two spacing fields are read once in the constructor and used by both
 * passes. The layout-params overrides make every child carry MarginLayoutParams, which both passes
 * cast to without checking.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cz.renlebex.apps.fdb.R;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit,
 * e.g. the thumbnails of the film gallery. Gaps come from the horizontalSpacing and
 * verticalSpacing attributes (default 4dp) plus the children's margins.
 */
public class FlowLayout extends ViewGroup {

	/**
	 * Pixel gap added after each child in a row, so it only ever separates children and never
	 * comes before a row's first child.
	 */
	private int mHorizontalSpacing;
	/**
	 * Pixel gap between rows, added only when a wrap happens, so a single row gets none.
	 */
	private int mVerticalSpacing;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Fallback of 4dp converted to pixels and truncated: at density 1.5 it is 6, at 2.625 it
		// is 10.
		int def = (int) (4 * context.getResources().getDisplayMetrics().density);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, def);
		mVerticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, def);
		// The TypedArray must be recycled once the values are read.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a width limit (UNSPECIFIED) everything goes into one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();

		// x runs in the same coordinates as maxWidth, starting after the left padding.
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int usedWidth = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			// Zero used width and height are passed, so each child is measured against the whole
			// parent spec, not the space left in the row; the wrap test then decides on the
			// child's full width.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			// Margins count toward the footprint, so both the wrap test and the row height include
			// them.
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// A child that is wider than a whole row still gets a row of its own.
			if (x + w > maxWidth && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += rowHeight + mVerticalSpacing;
				rowHeight = 0;
			}
			// E.g. padding 0, maxWidth 100, spacing 4, three children 40 wide: x goes 0, 44, 88;
			// the third sees 88 + 40 > 100 and wraps, so usedWidth ends at 84.
			x += w;
			// Taken before the spacing is added, so a row's trailing gap never widens the measured
			// size.
			usedWidth = Math.max(usedWidth, x);
			x += mHorizontalSpacing;
			rowHeight = Math.max(rowHeight, h);
		}

		int width = usedWidth + getPaddingRight();
		// The last row never triggers a wrap, so its height is added here.
		int height = y + rowHeight + getPaddingBottom();
		// resolveSize caps the wanted size at an AT_MOST limit and replaces it with an EXACTLY
		// size.
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	/**
	 * Same walk as onMeasure, with the measured sizes and the final width.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the width actually assigned; if it differs from the measured one, rows can wrap at
		// other places than onMeasure assumed.
		int maxWidth = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			if (x + w > maxWidth && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += rowHeight + mVerticalSpacing;
				rowHeight = 0;
			}
			// The child sits inside its margins at its measured size; nothing is stretched to fill
			// the row.
			child.layout(x + lp.leftMargin, y + lp.topMargin,
					x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
			x += w + mHorizontalSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}

	// Children added in code (addView without params) get wrap_content and no margins.
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Used for children inflated from XML, so their layout_margin attributes are read.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	/**
	 * Converts params of other types, such as a plain LayoutParams passed to addView, once
	 * checkLayoutParams has rejected them.
	 */
	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	/**
	 * Returning false for other params makes ViewGroup convert them through generateLayoutParams,
	 * which keeps the casts in onMeasure and onLayout from failing.
	 */
	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

}
