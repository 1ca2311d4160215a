/*
 * Shows a list preference dialog whose rows are drawn by ColorListAdapter, and stores the chosen
 * value as an int. Opening the dialog reads the current timeline default color from Preferences.
 * Tapping a row writes the parsed entry value back through Preferences. persistString and
 * getPersistedString convert between the strings ListPreference works with and an int in shared
 * preferences.
 */
package cz.renlebex.apps.fdb.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.adapters.ColorListAdapter;

public class ColorListPreference extends ListPreference {
	private Context mContext;
	private ColorListAdapter customListPreferenceAdapter = null;
	private CharSequence entries[];
	private CharSequence entryValues[];
	private String selected;

	public ColorListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The highlighted row comes from Preferences, not from this preference's own stored value.
		selected = String.valueOf(Preferences.timelineDefaultColor(mContext));
		entries = getEntries();
		entryValues = getEntryValues();
		
		customListPreferenceAdapter = new ColorListAdapter(mContext, entries,
				entryValues, selected);

		builder.setAdapter(customListPreferenceAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Entry values must be decimal strings; for example "3" is stored as 3,
						// and any other text makes Integer.valueOf throw.
						int type = Integer.valueOf((String) entryValues[which]);
						Preferences.setTimelineDefaultColor(mContext, type);
						Log.i(entries[which].toString(), entryValues[which]
								.toString());
					}
				});
		// A null label removes the OK button, so tapping a row is the only way to choose.
		builder.setPositiveButton(null, null);
	}

	@Override
	protected boolean persistString(String value) {
        // A null value is not saved; for example "5" is saved as the int 5.
        return (value == null ? false : persistInt(Integer.valueOf(value)));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
    	String value = defaultReturnValue;
    	// Without a saved key the caller's default comes back unchanged; otherwise the saved int
    	// comes back as text, for example 5 as "5".
    	if(getSharedPreferences().contains(getKey())) {
    		value = String.valueOf(getPersistedInt(0));
    	}
    	
        return value;
    }
}
