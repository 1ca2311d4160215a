/*
 * A list preference whose labels and values come from Notify's time tables, and whose summary
 * shows the chosen label.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import cz.renlebex.apps.fdb.data.Notify;

public class NotifyTimePreference extends ListPreference {

	public NotifyTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEntries(Notify.getTimes());
		setEntryValues(Notify.getTimeValues());
	}

	public NotifyTimePreference(Context context) {
		super(context);
		setEntries(Notify.getTimes());
		setEntryValues(Notify.getTimeValues());
	}

	@Override
	public CharSequence getSummary() {
		final CharSequence entry = getEntry();
		final CharSequence summary = super.getSummary();

		if (summary != null && entry != null) {
			// The summary is a format string; for example "%s before start" with the entry "15
			// min" gives "15 min before start". It is null if either part is missing.
			return String.format(summary.toString(), entry);
		} else {
			return null;
		}
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		// Refreshes the shown summary after each change of value.
		notifyChanged();
	}
}
