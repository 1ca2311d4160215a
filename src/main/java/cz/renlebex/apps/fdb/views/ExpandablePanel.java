/*
 * A vertical LinearLayout that cuts its content child to a collapsed height, with a handle that
 * toggles between that and the content's full height. Each measure takes the content's full height
 * at unlimited height, hides the handle when it fits, and sets the content's layout height for the
 * current state. A handle click starts a HeightAnimation from the current height, which sets the
 * layout height every frame and pauses that measuring until it ends.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import cz.renlebex.apps.fdb.R;

/**
 * LinearLayout that shows its content cut to a collapsed height and lets the handle expand it to
 * its full height and back. The handle and content ids come from the handle and content
 * attributes, by default R.id.but_show_more and R.id.detail_info. The panel puts the click
 * listener on the handle itself, so callers expand it with handle.performClick().
 */
public class ExpandablePanel extends LinearLayout {

	/**
	 * Called when the handle expands or collapses the panel, e.g. to change the handle's text.
	 */
	public interface OnExpandListener {
		void onExpand(View handle, View content);
		void onCollapse(View handle, View content);
	}

	private final int mHandleId;
	private final int mContentId;
	/**
	 * In pixels; 100 dp by default, e.g. 200 px at density 2.
	 */
	private final int mCollapsedHeight;
	private final int mAnimationDuration;

	private View mHandle;
	private View mContent;
	/**
	 * True from the tap that starts an expand until a collapse or refreshHeight.
	 */
	private boolean mExpanded = false;
	// True when the whole content fits in the collapsed height and no handle is needed.
	private boolean mFits = true;
	/**
	 * Full content height from the last measure outside an animation; the expand animation runs to
	 * it.
	 */
	private int mContentHeight = 0;
	/**
	 * While true, onMeasure leaves the content's height to the running animation.
	 */
	private boolean mAnimating = false;
	private OnExpandListener mListener;

	public ExpandablePanel(Context context) {
		this(context, null);
	}

	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Content above handle, whatever the layout says.
		setOrientation(LinearLayout.VERTICAL);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel);
		mHandleId = a.getResourceId(R.styleable.ExpandablePanel_handle, R.id.but_show_more);
		mContentId = a.getResourceId(R.styleable.ExpandablePanel_content, R.id.detail_info);
		mCollapsedHeight = a.getDimensionPixelSize(R.styleable.ExpandablePanel_collapsedHeight,
				(int) (100 * context.getResources().getDisplayMetrics().density));
		mAnimationDuration = a.getInteger(R.styleable.ExpandablePanel_animationDuration, 300);
		a.recycle();
	}

	public void setOnExpandListener(OnExpandListener listener) {
		mListener = listener;
	}

	/**
	 * Call after the content changed: the panel goes back to the collapsed state and measures the
	 * content again on the next layout, which also shows or hides the handle.
	 */
	public void refreshHeight() {
		findViews();
		if (mContent == null)
			return;
		// Stops a running animation so it can't set its final height after this reset.
		mContent.clearAnimation();
		mAnimating = false;
		if (mExpanded) {
			mExpanded = false;
			if (mListener != null)
				mListener.onCollapse(mHandle, mContent);
		}
		setContentHeight(mCollapsedHeight);
		// A TextView of fixed height does not ask for a layout when its text changes.
		requestLayout();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViews();
	}

	/**
	 * Looks for the views inside the panel first. A handle outside it is found through the parent
	 * once the panel has one.
	 */
	private void findViews() {
		// Only fills what is still missing, so the calls from onMeasure retry a handle outside the
		// panel once a parent exists.
		if (mContent == null)
			mContent = findViewById(mContentId);
		if (mHandle == null) {
			mHandle = findViewById(mHandleId);
			if (mHandle == null && getParent() instanceof View)
				mHandle = ((View) getParent()).findViewById(mHandleId);
			// The listener is set once, since the lookup runs only while mHandle is null.
			if (mHandle != null)
				mHandle.setOnClickListener(mToggle);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		findViews();
		if (mContent != null && !mAnimating) {
			ViewGroup.LayoutParams lp = mContent.getLayoutParams();
			// The full height of the content at the width it will get.
			if (mContent.getVisibility() == View.GONE) {
				mContentHeight = 0;
			} else {
				// The panel's padding is taken off, giving the width the content is really laid
				// out at.
				int childWidth = getChildMeasureSpec(widthMeasureSpec,
						getPaddingLeft() + getPaddingRight(), lp.width);
				// forceLayout skips the measure cache, which may hold the height of an older text.
				mContent.forceLayout();
				// An UNSPECIFIED height lets the content report its whole height, e.g. 500 px of
				// text.
				mContent.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				mContentHeight = mContent.getMeasuredHeight();
			}
			// E.g. 500 px against a 200 px collapsed height doesn't fit, so the handle shows and
			// the content is cut to 200 px unless expanded.
			mFits = mContentHeight <= mCollapsedHeight;

			if (mHandle != null) {
				int visibility = mFits ? View.GONE : View.VISIBLE;
				if (mHandle.getVisibility() != visibility)
					mHandle.setVisibility(visibility);
			}
			// Set directly: super.onMeasure measures the content again with it.
			lp.height = mFits || mExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT : mCollapsedHeight;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void setContentHeight(int height) {
		ViewGroup.LayoutParams lp = mContent.getLayoutParams();
		// setLayoutParams, and the layout request it brings, is skipped when the height is
		// unchanged or the content has no layout params.
		if (lp != null && lp.height != height) {
			lp.height = height;
			mContent.setLayoutParams(lp);
		}
	}

	private View.OnClickListener mToggle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing to expand when the content fits (the text tap may still reach the hidden handle).
			if (mContent == null || mFits)
				return;
			// Starts from the current height, so a second tap during the animation turns it back.
			Animation a;
			if (mExpanded) {
				// A collapse runs to the collapsed height and stays there.
				a = new HeightAnimation(mContent.getHeight(), mCollapsedHeight, mCollapsedHeight);
				mExpanded = false;
				if (mListener != null)
					mListener.onCollapse(mHandle, mContent);
			} else {
				// An expand runs to the measured full height and then switches to WRAP_CONTENT, so
				// the content can still grow or shrink afterwards.
				a = new HeightAnimation(mContent.getHeight(), mContentHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
				mExpanded = true;
				if (mListener != null)
					mListener.onExpand(mHandle, mContent);
			}
			a.setDuration(mAnimationDuration);
			// Set before the start, so no measure in between overwrites the animated height.
			mAnimating = true;
			mContent.startAnimation(a);
		}
	};

	/**
	 * Grows or shrinks the content from one height to another and leaves it at the final height.
	 */
	private class HeightAnimation extends Animation {
		private final int mFrom;
		private final int mTo;
		private final int mFinal;

		public HeightAnimation(int from, int to, int finalHeight) {
			mFrom = from;
			mTo = to;
			mFinal = finalHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (interpolatedTime >= 1f) {
				// Cleared on the last frame, so the next measure takes the full height again.
				mAnimating = false;
				setContentHeight(mFinal);
			} else {
				// E.g. from 200 to 500 at time 0.5 gives 350.
				setContentHeight(mFrom + (int) ((mTo - mFrom) * interpolatedTime));
			}
		}

		@Override
		public boolean willChangeBounds() {
			// Tells the framework this animation changes the view's size.
			return true;
		}
	}

}
