/*
 * Builds a changelog dialog from the app's XML resource named changelog, rendering each release
 * and its change items as styled HTML in a WebView. Construction does all the work: init resolves
 * the app resources, reads the version code, converts the XML to HTML through GetHTMLChangelog and
 * ParseReleaseTag, and creates an AlertDialog with share, rate and close buttons. show then
 * displays that prepared dialog and stores the version code through Preferences, so a constructor
 * must have run before show is called.
 */
package cz.renlebex.apps.fdb.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChangeLogDialog {
	private final static String TAG = "ChangeLogDialog";
	private final static String CHANGELOG_XML = "changelog";
	
	/**
	 * Activity that owns the dialog; it supplies resources, package queries, text lookups, intent
	 * launches and toasts.
	 */
	private Activity fActivity;
	private Dialog mDialog;
	private WebView mWebView;
	private String mHtml;
	/**
	 * mTitleResource and mDialogIcon start with the changelog title and icon; the three-argument
	 * constructor overwrites them before init hands them to the builder.
	 */
	private int mVersionCode,
				mTitleResource = R.string.title_changelog,
				mDialogIcon = R.drawable.ic_dialog_changelog;

	
	public ChangeLogDialog(Activity context){
		init(context);
	}
	public ChangeLogDialog(Activity context, int aTitle, int aIcon){
		// These are assigned before init runs, because init reads them when it builds the
		// AlertDialog.
		mTitleResource = aTitle;
		mDialogIcon = aIcon;
		init(context);		
	}
	
	public static boolean hasAndroidMarketInstalled(Context context) {
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy"));
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> activities = pm.queryIntentActivities(marketIntent, 0);
        if (activities != null && activities.size() > 0) {
                for (int n = 0; n < activities.size(); n++) {
                	ResolveInfo info = activities.get(n);
                	if(info.activityInfo.packageName.startsWith("com.android.vending")) { return true; };
                }
        }
        return false;
}
	
	private void init(Activity context){
		fActivity = context;

		String _PackageName = fActivity.getPackageName();
		Resources _Resource;
		try {
		   _Resource = fActivity.getPackageManager().getResourcesForApplication(_PackageName);
		} catch (NameNotFoundException e) {
		   e.printStackTrace();
		   return;
		}
		// Read before the HTML is built; GetAppVersionCode returns 0 if the package info cannot be
		// found.
		mVersionCode = GetAppVersionCode();
		int _resID = _Resource.getIdentifier(CHANGELOG_XML, "xml", _PackageName);
		mHtml = GetHTMLChangelog(_resID, _Resource);
				
		mWebView = new WebView(fActivity);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// The generated HTML string is loaded directly, with no base URL.
		mWebView.loadDataWithBaseURL(null, mHtml, "text/html", "utf-8", null);
		AlertDialog.Builder builder = new AlertDialog.Builder(fActivity)
				.setTitle(mTitleResource)
		        .setIcon(mDialogIcon)
		        .setView(mWebView)
		        .setPositiveButton(R.string.dialog_share, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, fActivity.getText(R.string.share_link));
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, fActivity.getText(R.string.share_subject));
						// If no activity can take the chooser, the exception is caught and only
						// logged.
						try {
							fActivity.startActivity(Intent.createChooser(shareIntent, fActivity.getText(R.string.share_chooser)));
						} catch (ActivityNotFoundException ex){
							ex.printStackTrace();
						}
					}
				})
		        .setNeutralButton(R.string.dialog_rate, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// The rate link is opened only when a matching store app is present;
		            	// otherwise a toast is shown instead.
		            	if(hasAndroidMarketInstalled(fActivity)){
		            		Intent intent = new Intent(Intent.ACTION_VIEW);
		            		intent.setData(Uri.parse("market://details?id=cz.renlebex.apps.fdb"));
		            		fActivity.startActivity(intent);
		            	} else {
		            		Toast.makeText(fActivity, R.string.no_market, Toast.LENGTH_LONG).show();
		            	}
		            }
		        })
		        .setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int whichButton) {
			        	 dialog.dismiss();
			        }
				});
		mDialog = builder.create();
	}
	
	private int GetAppVersionCode(){
		int _versionCode = 0;
		try {
			PackageInfo _info = fActivity.getPackageManager().getPackageInfo(fActivity.getPackageName(), 0);
			_versionCode = _info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return _versionCode;
	}
	
	// Reads the <change> items of one <release> until its closing tag
	private String ParseReleaseTag(XmlResourceParser aXml) throws XmlPullParserException, IOException{ 
		String _Result = "<div>"+aXml.getAttributeValue(null, "version")+" <span>("+aXml.getAttributeValue(null, "date")+")</span></div>";
		_Result += "<ul>";
		
		int _eventType = aXml.getEventType();
		// The loop ends at the first end tag not named change, which for well-formed input is the
		// closing release tag; closing change tags are passed over.
		while (!(_eventType == XmlPullParser.END_TAG && !aXml.getName().equals("change"))){
			if (_eventType == XmlPullParser.START_TAG && aXml.getName().equals("change")) {
	         // Steps onto the text event inside change so getText returns the item text. For
	         // example, a release with version 1.2 and two change items yields a div header with
	         // the version and date, then a ul holding two li items.
	         _eventType = aXml.next();
	         _Result += "<li>"+aXml.getText()+"</li>";
	        }
			aXml.next();
			_eventType = aXml.getEventType();
		};
		 _Result += "</ul>";
		return _Result;
	}
	
	private String GetStyle(){
		return "<style type=\"text/css\">" 
				+ "div { margin-left: 0px; font-size: 12pt; }"
				+ "span { color:#dddddd; font-size: 10pt; }"
				+ "body { color: #ffffff; background:#000000 }"
				+ "li { margin-left: 0px; font-size: 10pt;}"
				+ "ul {"
				+ " padding-left: 30px;"
				+ " margin-top: 5px"
				+ "}" 
				+ "</style>";
	}
	
	private String GetHTMLChangelog(int aResourceId, Resources aResource){
 		String _Result = "<html><head>"+GetStyle()+"</head><body>";
 		XmlResourceParser _xml = aResource.getXml(aResourceId);
		try {	 
		        int eventType = _xml.getEventType();
		        // Walks every event until END_DOCUMENT. ParseReleaseTag consumes a release up to
		        // its end tag, so the next call to next resumes after that release.
		        while (eventType != XmlPullParser.END_DOCUMENT) {
		        	if(eventType == XmlPullParser.START_TAG){
		        		if (_xml.getName().equals("release")) _Result += ParseReleaseTag(_xml);
		        	}
		        	eventType = _xml.next();
		        }
		    } catch (XmlPullParserException e) {
		        Log.e(TAG, e.getMessage(), e);
		    } catch (IOException e) {
		        Log.e(TAG, e.getMessage(), e);
		    } finally {
		        // The parser is closed in finally, whether or not parsing succeeded.
		        _xml.close();
		    }
		return _Result + "</body></html>";
	}
	  
	public void show()
	{
		if(mHtml.equals("")){
			Toast.makeText(fActivity, "Seznam změn se nepodařilo se načíst...", Toast.LENGTH_SHORT).show();
		} else {
			mDialog.show();
			// Stores this build's version code in Preferences once the dialog has been shown.
			Preferences.setLastChange(fActivity, mVersionCode);			
		}
	}
}
