/*
 * A configuration screen for a TV programme and tip widget. It reads the widget id from the
 * launching intent, loads that widget's TvTipWidgetSettings and shows a preview that follows the
 * user's choices. The choices are button style, whether station names show, and the number of
 * programmes. The three setters write into the in-memory settings and update the preview, and
 * initBySettings runs them so the preview starts from the stored values. Nothing is persisted
 * until saveChanges, which Done and Back both call. It stores the settings, returns RESULT_OK with
 * the widget id and pushes an update through TvTipWidgetProvider.
 */
package cz.renlebex.apps.fdb.widgets;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;

public class TvTipWidgetConfiguration extends SherlockActivity implements View.OnClickListener {
	
	private ActionBar mActionBar;
	
	private TextView mButtonType;
	private TextView mProgramCount;
	private TextView mProgram;
	private TextView mTips;
	
	private CheckBox mShowStation;
	
	/**
	 * Preview station-name views, shown only while showStation is on.
	 */
	private View mName1;
	private View mName2;
	
	private View mLine1;
	private View mLine2;
	private View mLine3;
	private View mLine4;
	
	/**
	 * Separators recoloured to match whichever preview tab is active.
	 */
	private View mSep1;
	private View mSep2;
	
	private View mTv;
	private View mTip;
	
	private LinearLayout mTvItems;
	private LinearLayout mTipItems;
	
	/**
	 * Indexed directly by the button type value, so every stored buttonType must be a valid index
	 * into this array.
	 */
	private String[] mButtonTypeTexts;
	/**
	 * Parallel to mProgramCountTexts: dialog choice 0 maps to 2 programmes, 1 to 3 and 2 to 4.
	 */
	private int[] mProgramCountItems = new int[]{2, 3, 4};
	private String[] mProgramCountTexts = new String[]{"2", "3", "4"};
	
	/**
	 * Working copy edited by the setters; it reaches storage only through saveChanges.
	 */
	private TvTipWidgetSettings mSettings;
	
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_widget_tv_tip);
        
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.i("widgetID", ""+mAppWidgetId);
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // If they gave us an intent without the widget id, just bail.
            finish();
        }
        // Loads the stored settings for this widget id, which the preview and later edits start
        // from.
        mSettings = Preferences.getTvTipWidgetSettings(this, mAppWidgetId);
        
        mActionBar = getSupportActionBar();
	    // Inflating with the action bar's themed context styles the custom Done view like the
	    // action bar.
	    LayoutInflater inflator = (LayoutInflater) mActionBar.getThemedContext()
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View customActionBarView = inflator.inflate(R.layout.actionbar_custom_view_done, null);
	    customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(this);

	    // The mask lists the flags to change: the custom view is turned on and home, title and up
	    // are turned off.
	    mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
	            | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
	    mActionBar.setHomeButtonEnabled(false);
	    mActionBar.setCustomView(customActionBarView);
    
        mButtonTypeTexts = getResources().getStringArray(R.array.tvtip_buttons_type);
        
        mProgram = (TextView) findViewById(R.id.tv_text);
        mTips = (TextView) findViewById(R.id.tip_text);
        mButtonType = (TextView) findViewById(R.id.button_type);
        mProgramCount = (TextView) findViewById(R.id.program_count);
        
        mShowStation = (CheckBox) findViewById(R.id.show_station);
        
        mName1 = findViewById(R.id.name1);
        mName2 = findViewById(R.id.name2);
        
        mLine1 = findViewById(R.id.line1);
        mLine2 = findViewById(R.id.line2);
        mLine3 = findViewById(R.id.line3);
        mLine4 = findViewById(R.id.line4);
        
        mSep1 = findViewById(R.id.separator);
        mSep2 = findViewById(R.id.separator2);
        
        mTvItems = (LinearLayout) findViewById(R.id.tv_items);
        mTipItems = (LinearLayout) findViewById(R.id.tip_items);
        
        mTv = findViewById(R.id.tv_button);
        mTip = findViewById(R.id.tip_button);
        
        mTv.setOnClickListener(this);
        mTip.setOnClickListener(this);
        
        // Each settings row has one click target, and onClick dispatches by view id.
        findViewById(R.id.button_type_item).setOnClickListener(this);
        findViewById(R.id.show_station_item).setOnClickListener(this);
        findViewById(R.id.program_count_item).setOnClickListener(this);
        
        // This must run after all views are looked up, because the setters write into them.
        initBySettings();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// On reuse the screen switches to the new widget id and reloads its stored settings, so
    	// unsaved edits for the previous widget are dropped.
    	mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		Log.i("widgetIDnewIntent", ""+mAppWidgetId);
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		mSettings = Preferences.getTvTipWidgetSettings(this, mAppWidgetId);
		initBySettings();
    	super.onNewIntent(intent);
    }
    
    private void initBySettings() {
    	setButtonType(mSettings.buttonType);
		setShowStation(mSettings.showStation);
		setProgramCount(mSettings.programCount);
    }
    
    /**
     * Stores the type and updates the preview labels. Text only clears the drawables, icon only
     * clears the text and shows icons, and icon-and-text shows both. An out-of-range type fails at
     * the array lookup before the preview changes.
     */
    private void setButtonType(int type) {
    	mSettings.buttonType = type;
    	mButtonType.setText(mButtonTypeTexts[type]);
    	if (type == TvTipWidgetSettings.BUTTON_TEXT) {
    		mProgram.setText(R.string.widget_tv_run);
    		mProgram.setCompoundDrawables(null, null, null, null);
    		mTips.setText(R.string.widget_tv_tip);
    		mTips.setCompoundDrawables(null, null, null, null);
    	} else if (type == TvTipWidgetSettings.BUTTON_ICON) {
    		mProgram.setText("");
    		// The intrinsic-bounds variant sizes each drawable itself, which plain
    		// setCompoundDrawables expects to be done beforehand.
    		mProgram.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_tv_icn), null, null, null);
    		mTips.setText("");
    		mTips.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_tip_icn), null, null, null);
    	} else if (type == TvTipWidgetSettings.BUTTON_ICON_TEXT) {
    		mProgram.setText(R.string.widget_tv_run);
    		mProgram.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_tv_icn), null, null, null);
    		mTips.setText(R.string.widget_tv_tip);
    		mTips.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_tip_icn), null, null, null);
    	}
    }
    
    private void setShowStation(boolean show) {
    	mSettings.showStation = show;
    	// Keeps the checkbox in step with the setting, since the row click toggles from the
    	// checkbox state.
    	mShowStation.setChecked(show);
    	if (show) {
    		mName1.setVisibility(View.VISIBLE);
    		mName2.setVisibility(View.VISIBLE);
    	} else {
    		mName1.setVisibility(View.GONE);
    		mName2.setVisibility(View.GONE);
    	}
    }
    
    private void setProgramCount(int count) {
    	mSettings.programCount = count;
    	mProgramCount.setText(String.valueOf(count));
    	if (count > 2) {
    		mLine1.setVisibility(View.VISIBLE);
    		mLine2.setVisibility(View.VISIBLE);
    		if (count > 3) {
    			mLine3.setVisibility(View.VISIBLE);
        		mLine4.setVisibility(View.VISIBLE);
    		} else {
    			mLine3.setVisibility(View.GONE);
        		mLine4.setVisibility(View.GONE);
    		}
    	} else {
    		mLine1.setVisibility(View.GONE);
    		mLine2.setVisibility(View.GONE);
    		mLine3.setVisibility(View.GONE);
    		mLine4.setVisibility(View.GONE);
    	}
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_type_item:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.tvtip_buttons_title);
		    builder.setItems(mButtonTypeTexts, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		        	// The bound check keeps the chosen index valid for mButtonTypeTexts before it
		        	// is stored as the type.
		        	if (item < mButtonTypeTexts.length) setButtonType(item);
		        }
		    });
		    AlertDialog alert = builder.create();
		    alert.show();
			break;
		case R.id.show_station_item:
			setShowStation(!mShowStation.isChecked());
			break;
		case R.id.program_count_item:
			builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.tvtip_program_number);
		    builder.setItems(mProgramCountTexts, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		        	// Translates the chosen list index into the real count through
		        	// mProgramCountItems.
		        	setProgramCount(mProgramCountItems[item]);
		        }
		    });
		    alert = builder.create();
		    alert.show();
			break;
		// The tab buttons only switch which preview set is visible; INVISIBLE keeps the hidden
		// set's space in the layout.
		case R.id.tv_button:
			mTv.setBackgroundResource(R.drawable.w_tv_selector);
			mTip.setBackgroundResource(R.drawable.w_inactive_selector);
			mSep1.setBackgroundResource(R.color.widget_tv_tab);
			mSep2.setBackgroundResource(R.color.widget_tv_tab);
			mTvItems.setVisibility(View.VISIBLE);
			mTipItems.setVisibility(View.INVISIBLE);
			break;
		case R.id.tip_button:
			mTv.setBackgroundResource(R.drawable.w_inactive_selector);
			mTip.setBackgroundResource(R.drawable.w_tip_selector);
			mSep1.setBackgroundResource(R.color.widget_tip_tab);
			mSep2.setBackgroundResource(R.color.widget_tip_tab);
			mTvItems.setVisibility(View.INVISIBLE);
			mTipItems.setVisibility(View.VISIBLE);
			break;
		case R.id.actionbar_done:
			saveChanges();
			break;
		}
	}
	
	/**
	 * Settings are saved and a result set only for a valid widget id, but the screen always
	 * finishes. Without RESULT_OK the activity keeps its default cancelled result.
	 */
	private void saveChanges() {
		if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Store the settings and push a widget update with them
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			Preferences.setTvTipWidgetSettings(this, mAppWidgetId, mSettings);
			// As a configure screen, OK with the widget id tells the host to keep a new widget.
			setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
			Log.i("SAVE", ""+mAppWidgetId);
			// Calling the provider's onUpdate directly for this one widget redraws it with the new
			// settings right away.
			TvTipWidgetProvider tv = new TvTipWidgetProvider();
			tv.onUpdate(this, appWidgetManager, new int[] { mAppWidgetId });
		}
		finish();
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the same way as Done and consumes the key; Home finishes without saving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveChanges();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
