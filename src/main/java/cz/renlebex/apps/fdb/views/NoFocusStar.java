/*
 * A CheckBox that does not show as pressed while its parent view is pressed.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class NoFocusStar extends CheckBox {

	public NoFocusStar(Context context) {
		super(context);
	}

	public NoFocusStar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NoFocusStar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		// Only the pressed=true call is dropped, and only while the parent reports pressed; the
		// checked state is never touched here.
		if (pressed && (getParent() instanceof View)
				&& ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
