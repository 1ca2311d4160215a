/*
 * A button that draws one program on the timeline, sized and placed inside a RelativeLayout from
 * the program's times. setProgram works out the width and left margin in timeline units and
 * multiplies them by scale. It picks a background by comparing the program's end with offset, and
 * adds a rating bar, the notification state and a two-line label.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RelativeLayout;

import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Program;

/**
 * tlacitko reprezentujici jeden program v timeline
 * 
 */
public class TimelineView extends Button {
	//obrazky pro jednotlive ratingy
	private static int[] bars = {
		R.color.transparent,
		R.drawable.timeline_bar1,
		R.drawable.timeline_bar2,
		R.drawable.timeline_bar3,
		R.drawable.timeline_bar4,
	};
	
	public TimelineView(Context context, boolean current, Program program, int scale, String stringDate, int offset, int padding, boolean rating, boolean defaultcolor, int defColor) {
		super(context, null);
		setProgram(current, program, scale, stringDate, offset, padding, rating, defaultcolor, defColor);
	}

	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * nastavi programu parametry
	 */
	public void setProgram(boolean current, Program program, int scale, String stringDate, int offset, int padding, boolean rating, boolean defaultcolor, int defColor) {
		int end = program.getTimeEnd(stringDate);
		int length = program.getTimeLength(current, stringDate, 60);
		
		//params
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(	
				length * scale, RelativeLayout.LayoutParams.MATCH_PARENT);
		// A program carried over from the day before is placed by getOffset; otherwise the start
		// is shifted by 60. For example a start of 60 and scale 2 give left 120 and a margin of
		// 240.
		int left;
		if(program.isFromYesterday(current, stringDate)) {
			left = program.getOffset(60);	
		} else {
			left = program.getTimeStart(stringDate) + 60;
		}
		params.setMargins(left * scale, 0, 0, 0);
		this.setLayoutParams(params);
		
		this.setTag(program);
		// For example, with offset 500: an end of 480 uses mTypesOld; an end of 540 with length 60
		// began at 480 and uses mTypesCurrent; an end of 600 with length 60 uses mTypes. With
		// defaultcolor set, defColor replaces program.type as the index.
		if (end <= offset) {
			if (defaultcolor)
				this.setBackgroundResource(Program.mTypesOld[defColor]);
			else
				this.setBackgroundResource(Program.mTypesOld[program.type]);
		} else if (end > offset && end - length <= offset) {
			if (defaultcolor)
				this.setBackgroundResource(Program.mTypesCurrent[defColor]);
			else
				this.setBackgroundResource(Program.mTypesCurrent[program.type]);
		} else {
			if (defaultcolor)
				this.setBackgroundResource(Program.mTypes[defColor]);
			else
				this.setBackgroundResource(Program.mTypes[program.type]);
		}
		this.setPadding(padding, padding, padding, padding);
		
		this.setTextAppearance(getContext(), R.style.timeline_item);
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.setMaxLines(2);
		this.setEllipsize(TextUtils.TruncateAt.END);
		
		// Index 0 of bars is transparent and the table has five entries, so getRatingType must
		// return 0 to 4; films with an id of 0 or less get no bar.
		if(rating && program.film.id > 0)
			this.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(bars[program.film.getRatingType()]), null);
		// The selected state marks a program that has a notification, the same state PopUpDialog
		// sets.
		if (program.notify == 1) {
			this.setSelected(true);
		}
		this.setText(program.starttime + "\n" + program.film.getTitle());
	}
}
