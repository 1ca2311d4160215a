/*
 * Shows the detail screen of one film and lets a logged-in user rate, mark and comment on it.
 * onCreate reads the film id from the intent and starts DetailTask, which loads the film, the
 * user's rating and comment, photos and stored notification marks in the background. showDetail
 * then fills the header and builds an adapter per tab (info, comments, gallery, episodes), which
 * the tab handler swaps into a single ListView. BarActionTask and CommentTask send ratings,
 * seen/want flags and comments and update both the views and mUserRating. TV airings get
 * notification or calendar entries through quick-action popups, and mChanged is returned to a
 * caller that set USER_ACT.
 */
package cz.renlebex.apps.fdb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import cz.renlebex.apps.fdb.adapters.CommentAdapter;
import cz.renlebex.apps.fdb.adapters.EpisodeAdapter;
import cz.renlebex.apps.fdb.adapters.FilmCinemaAdapter;
import cz.renlebex.apps.fdb.adapters.FilmPersonAdapter;
import cz.renlebex.apps.fdb.adapters.FilmProgramAdapter;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.Comment;
import cz.renlebex.apps.fdb.api.Episode;
import cz.renlebex.apps.fdb.api.Film;
import cz.renlebex.apps.fdb.api.FilmInTv;
import cz.renlebex.apps.fdb.api.FilmT;
import cz.renlebex.apps.fdb.api.Foto;
import cz.renlebex.apps.fdb.api.FotoT;
import cz.renlebex.apps.fdb.api.Person;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.api.UserRating;
import cz.renlebex.apps.fdb.api.UserT;
import cz.renlebex.apps.fdb.api.Video;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.data.Notify;
import cz.renlebex.apps.fdb.data.NotifyControl;
import cz.renlebex.apps.fdb.data.Time;
import cz.renlebex.apps.fdb.utils.ActionItem;
import cz.renlebex.apps.fdb.utils.AnalyticsHelper;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.utils.MergeAdapter;
import cz.renlebex.apps.fdb.utils.QuickAction;
import cz.renlebex.apps.fdb.utils.QuickAction.OnActionItemClickListener;
import cz.renlebex.apps.fdb.utils.UrlImageGalleryHelper;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;
import cz.renlebex.apps.fdb.views.ErrorView;
import cz.renlebex.apps.fdb.views.ExpandablePanel;
import cz.renlebex.apps.fdb.views.ExpandablePanel.OnExpandListener;
import cz.renlebex.apps.fdb.views.FlowLayout;

import java.util.ArrayList;

public class FilmDetail extends FdbActivity implements OnClickListener{

	/**
	 * Intent extra key for the film id; the value is read as a String and parsed to an int, so
	 * callers must put it as text.
	 */
	public final static String ID = "id";
	
	/**
	 * When the starting intent carries this boolean as true, leaving with back returns RESULT_OK
	 * with USER_CHANGED holding mChanged.
	 */
	public static final String USER_ACT = "user_act";
	public static final String USER_CHANGED = "user_changed";
	public static final int CHANGE = 200;
	
	private int mId;
	
	private String mPageUrl;
	private String mFilmSubject;
	
	private MergeAdapter mDetailAdapter;
	private MergeAdapter mCommentAdapter;
	private CommentAdapter mCommentAdapterInner;
	private MergeAdapter mGalleryAdapter;
	private EpisodeAdapter mEpisodeAdapter;
	private FilmProgramAdapter mFilmProgramAdapter;
	private FilmInTv mTv;
	
	private NotifyControl mNotifyControl;
	/**
	 * Set by any successful user action (rating, seen, want, comment, notification change) and
	 * reported to the caller on back.
	 */
	private boolean mChanged = false;

	private FilmT mFilmT;
	
	private LinearLayout mBack;
	private FrameLayout mUserComment;
	private Button mComment;
	
	private LinearLayout mHeader;
	private Button mFooter;
	private ListView mBody;
	
	private LinearLayout mTabs;
	private LinearLayout mSelectedTab;
	private LinearLayout mDetailTab;
	private LinearLayout mCommentTab;
	private LinearLayout mGalleryTab;
	private LinearLayout mEpisodesTab;
	
	/**
	 * True only while the gallery tab is shown; onPause keeps the gallery views then, and back
	 * first returns to the detail tab.
	 */
	private boolean mIdGallery;
	
	private ErrorView mError;
	
	private ActionBar mActionBar;
	private TextView mHeaderShadow;
	
	private LayoutInflater mInflater;
	
	private Film mFilm;
	
	private LinearLayout mRating;
	private LinearLayout mVidel;
	private LinearLayout mChce;
	private LinearLayout mMedia;
	private LinearLayout mUserBar;
	private LinearLayout mUserBarButtons;
	
	private TextView mRatingText;
	private TextView mRatingCount;
	
	private RatingBar mRatingBar;
	
	private Dialog mDialog;
	private Dialog mCommentDialog;
	private AlertDialog mTimeChooser;
	/**
	 * True while the info panel is collapsed, so a tap on the info text expands it; when expanded
	 * a tap on the text does nothing.
	 */
	private boolean mInfoClickExpand = true;
	
	private Button mRelogin;
	
	//QuickActions
	private final static int ITEM_NOTIFY = 1;
	private final static int ITEM_UNNOTIFY = 2;
	private final static int ITEM_CALENDAR = 3;
	
	/**
	 * mActionAdd offers notify and calendar items, mActionDel only the unnotify item; which one
	 * pops up depends on the airing's notify flag.
	 */
	private QuickAction mActionAdd;
	private QuickAction mActionDel;
	private ActionItem mAddAction;
	private ActionItem mDelAction;
	private ActionItem mCalAction;
	
	/**
	 * Index 1 enables the comment tab, 2 the gallery tab and 3 the episodes tab; the detail tab is
	 * always added when any of these is set.
	 */
	private boolean[] mTabsIndicators;
	
	private UserRating mUserRating;
	
	private ArrayList<Foto> mPhotos;
	
	private EditText mComTitle;
	private EditText mComText;
	
	/**
	 * Remembers whether the user was logged in when the screen opened, so onResume can tell that a
	 * login happened meanwhile.
	 */
	private boolean loggedAtFirst;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress window feature must be requested before setContentView, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.a_film_person_detail);
				
		loggedAtFirst = UserT.isLogged();
		
		mNotifyControl = new NotifyControl(this);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(" ");
		
		mBody = (ListView) findViewById(R.id.body);
		
		// Header and footer are added before any adapter is set, as older platform versions
		// require for addHeaderView and addFooterView.
		mHeader = (LinearLayout) mInflater.inflate(R.layout.film_header, null);//draw header
		mFooter = (Button)mInflater.inflate(R.layout.film_person_footer, null);
		mBody.addHeaderView(mHeader);
		mBody.addFooterView(mFooter);
		mBody.setDivider(null);
		
		mBack = (LinearLayout) findViewById(R.id.back);
		mError  = (ErrorView) findViewById(R.id.error);
		// Tapping the error view hides it behind the loading overlay again and retries the whole
		// detail load with the same id.
		mError.setOnClickListener(new OnClickListener (){
			@Override
			public void onClick(View v) {
				Animations.runFadeInAnimationOn(FilmDetail.this, mBack);
				mBack.setVisibility(View.VISIBLE);
				new DetailTask(mId).execute();//QUERY
			}
		});
		mBody.setOnItemClickListener(mItemClick);
		mBody.setOnItemLongClickListener(mItemLongClick);
		mActionAdd = new QuickAction(this);
		mActionDel = new QuickAction(this);
		
		mAddAction = new ActionItem(ITEM_NOTIFY, getString(R.string.quick_action_notify), getResources().getDrawable(R.drawable.notify_action));
		mDelAction = new ActionItem(ITEM_UNNOTIFY, getString(R.string.quick_action_unnotify), getResources().getDrawable(R.drawable.detail_notify_delete));
		mCalAction = new ActionItem(ITEM_CALENDAR, getString(R.string.quick_action_calendar), getResources().getDrawable(R.drawable.calendar));
		
		mActionAdd.addActionItem(mAddAction);
		mActionAdd.addActionItem(mCalAction);
		mActionAdd.setOnActionItemClickListener(mQuickClick);
		
		mActionDel.addActionItem(mDelAction);
		mActionDel.setOnActionItemClickListener(mQuickClick);
		
		mFilmT = new FilmT();
		
		mTabsIndicators = new boolean[4];
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.program_notify_title);
        
        // The chosen item index picks the entry at the same index in Notify.times, so the labels
        // from Notify.getTimes must follow that order.
        builder.setItems(Notify.getTimes(), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	setNotification(Notify.times.get(item));
		    }
		});
        
        mTimeChooser = builder.create();
		
		// A missing or non-numeric extra throws NumberFormatException, leaving mId at 0; the task
		// still runs with that id.
		try{
			mId = Integer.parseInt(getIntent().getStringExtra(ID));
		}catch (NumberFormatException e) {
		}
		new DetailTask(mId).execute();//QUERY
	}
	
	/**
	* Adds a notification for the selected TV run with the given advance time
	* and marks the run as notified.
	* @param time advance time of the notification
	*/
	private void setNotification(Time time){
		
		// The notification is built from the airing last picked by click or long-click (mTv) and
		// the loaded film, so both must be set first.
		Notify n = new Notify(mTv, mFilm, time);
		
		// Nothing is stored if the airing, shifted earlier by the lead time, is no longer
		// notifyable; then the flag and views stay unchanged.
		if(mNotifyControl.isNotifyable(n.program, time.minus))
		{
			mNotifyControl.addNotification(n.program.id, n, time.minus);
			mChanged = true;
			mTv.notify = 1;
			// Redraws the visible rows so the airing's notification icon reflects notify = 1
			// without rebuilding the adapter.
			mBody.invalidateViews();
		}
	}

	@Override
	protected void onResume() {
		setSupportProgressBarIndeterminateVisibility(false);
		// Notifications may have changed in other screens while this one was paused, so the airing
		// list is refreshed from the stored ids.
		if(mFilmProgramAdapter != null)
			mFilmProgramAdapter.refresh(mNotifyControl.getNotificationIds());
		
		// Reloads only the user bar when the re-login button was showing and the user is now
		// logged in, or when a login happened since the screen opened.
		if((mRelogin != null && mRelogin.getVisibility() == View.VISIBLE && UserT.isLogged()) || (!loggedAtFirst && UserT.isLogged()))
		{
			if(!loggedAtFirst && UserT.isLogged())
				loggedAtFirst = true;
			Log.i("tag", "REFRESH");
			 new BarTask(mId).execute();
		}
		super.onResume();
	}

	/**
	 * Builds the rating dialog seeded with the current rating; each call replaces mRatingCount and
	 * mRatingBar, so the listeners always act on the latest dialog.
	 */
	protected Dialog CreateDialog(final int rat) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View layout = mInflater.inflate(R.layout.detail_rating, null);
		mRatingCount = (TextView)layout.findViewById(R.id.rating_count);
		mRatingBar = (RatingBar)layout.findViewById(R.id.rating_progress);
		Button mSetRating = (Button)layout.findViewById(R.id.set_rating);
		Button mResetRating = (Button)layout.findViewById(R.id.reset);
		Button mCancel = (Button)layout.findViewById(R.id.back);
		
		// A rating of 7 shows "7/10"; 0 means no rating and shows an empty label.
		if(rat > 0)
			mRatingCount.setText(String.format("%d/10", rat));
		else
			mRatingCount.setText("");
		mRatingBar.setRating(rat);
		
		mRatingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if((int)rating == 0)
					mRatingCount.setText("");
				else
					mRatingCount.setText(String.format("%d/10", (int)rating));
			}
		});
		
		mSetRating.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				float rating = mRatingBar.getRating();
				// The bar's float value is truncated, so for example 6.5 is sent as 6.
				mActionTask = new BarActionTask(BarActionTask.RATING, (int)rating);
				mActionTask.execute();
				mDialog.dismiss();
				mChanged = true;
			}
		});
		
		mResetRating.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mRatingBar.setRating(0);
				mRatingCount.setText("");
				// Sending 0 removes the rating on the server; BarActionTask then resets the button
				// text and shows a toast.
				mActionTask = new BarActionTask(BarActionTask.RATING, 0);
				mActionTask.execute();
				mDialog.dismiss();
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Cancel puts the bar back to the stored rating so an unsaved change does not
				// reappear the next time the dialog opens.
				mRatingBar.setRating(mUserRating.getRating());
				mDialog.dismiss();
			}
		});
		dialog.setContentView(layout);
		return dialog;
	}
	
	/**
	 * Builds the comment dialog; the fields are refilled from mUserRating each time it is shown,
	 * so the passed comment only seeds the first fill.
	 */
	protected Dialog CreateCommentDialog(final Comment comment) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View layout = mInflater.inflate(R.layout.detail_comment, null);
		
		mComTitle = (EditText)layout.findViewById(R.id.dialog_com_title);
		mComText = (EditText)layout.findViewById(R.id.dialog_com_text);
		Button mSaveCom  = (Button)layout.findViewById(R.id.save);
		final Button mResetCom = (Button)layout.findViewById(R.id.reset);
		Button mCancel = (Button)layout.findViewById(R.id.back);
		
		mComTitle.setText(comment.title);
		mComText.setText(comment.text);
		
		mSaveCom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Comment mCom = mUserRating.getComment();
				
				String mText = mComText.getText().toString();
				
				// Empty text is rejected with one error, text shorter than 100 characters with
				// another; only longer text can be saved.
				if(!mText.equals("")){
					if(mText.length() < 100)
						mComText.setError(getString(R.string.detail_rat_com_text_error_min));
					else
					{
						// The dialog closes only when title or text differs from the stored
						// comment; an id of 0 means no comment exists yet, so it is added,
						// otherwise edited.
						if(!mCom.getTitle().equals(mComTitle.getText().toString()) || !mCom.getText().equals(mText))
						{
							if(mCom.id == 0)
							{
								mCommentTask = new CommentTask(CommentTask.ADD, 0, mComTitle.getText().toString(), mComText.getText().toString());
								mCommentTask.execute();
							}
							else if(mCom.id > 0)
							{
								mCommentTask = new CommentTask(CommentTask.EDIT, mCom.id, mComTitle.getText().toString(), mComText.getText().toString());
								mCommentTask.execute();
							}
							mCommentDialog.dismiss();
						}
					}
				}
				else
					mComText.setError(getString(R.string.detail_rat_com_text_error));				
			}
		});
		
		mResetCom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Comment mCom = mUserRating.getComment();
				
				// Delete asks for confirmation only for an existing comment; the edit dialog
				// closes either way, and the delete task runs only on "yes".
				if(mCom.id > 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(FilmDetail.this);
					builder.setMessage(getString(R.string.dialog_film_detail_comment_delete))
					       .setCancelable(false)
					       .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   mCommentTask = new CommentTask(CommentTask.DEL, mCom.id, null, null);
					        	   mCommentTask.execute();
					           }
					       })
					       .setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
				mCommentDialog.dismiss();
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				mCommentDialog.dismiss();
			}
		});
		
		dialog.setContentView(layout);
		
		// Refilling on show discards unsaved edits and hides the delete button when the user has
		// no comment yet.
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Comment mTemp = mUserRating.getComment();
				mComTitle.setText(mTemp.getTitle());
				mComText.setText(mTemp.getText());
				if(mTemp.id == 0)
					mResetCom.setVisibility(View.GONE);
				else
					mResetCom.setVisibility(View.VISIBLE);
			}
		});
		return dialog;
	}
	
	
	@Override
	protected void onPause() {
		// Outside the gallery tab the media views are dropped on pause; the tab handler rebuilds
		// them when the gallery is opened again.
		if(mMedia != null)
			if(!mIdGallery)
				mMedia.removeAllViews();
		super.onPause();
	}
	
	
	/**
	 * 
	 * Public method for clicking either notify icons.
	 * it first checks if notification is already set and then
	 * sets or deletes notification.
	 * @param p (FilmInTv)
	 *
	 *
	 */
	
	public void mClickNotifyButton(FilmInTv p)
	{
		// Stores the airing so setNotification and the time chooser callback know which one to
		// notify.
		mTv = p;
		if(p.notify == 1)
		{
			mNotifyControl.deleteNotification(p.idt);
			p.notify = 0;
			mDetailAdapter.notifyDataSetChanged();
			mChanged = true;
			
		}else if(mNotifyControl.isNotifyable(new Program(0, p.startdate, p.starttime, null, null)))
		{
			// With the one-time preference on, the stored lead time is used directly and the
			// chooser dialog is skipped.
			if(Preferences.notifyOnetime(this)){
				setNotification(Notify.getTimeWithValue(Preferences.getNotifyOnetimeDel(this)));
			}else
				mTimeChooser.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Rating, seen and want act only when logged in; otherwise the click falls through to the
		// login branch at the end.
		if(v.getId() == R.id.user_rating && UserT.isLogged())
			mDialog.show();
		else if(v.getId() == R.id.user_seen && UserT.isLogged())
		{
			// Seen and want toggle: a selected button sends 0 to clear the flag, an unselected one
			// sends 1 to set it.
			if(mVidel.isSelected())
				mActionTask = new BarActionTask(BarActionTask.SEEN, 0);
			else
				mActionTask = new BarActionTask(BarActionTask.SEEN, 1);
			mActionTask.execute();
			
		}else if(v.getId() == R.id.user_want && UserT.isLogged())
		{
			if(mChce.isSelected())
				mActionTask = new BarActionTask(BarActionTask.WANT, 0);
			else
				mActionTask = new BarActionTask(BarActionTask.WANT, 1);
			mActionTask.execute();
		}else if(v.getId() == R.id.user_relogin)
		{
			Log.i("RELOG", "");
			// The "change" extra is added only for re-login; "return" asks the login screen to
			// come back here.
			Intent intent = new Intent(this, UserLogin.class);
			intent.putExtra("change", true);
			intent.putExtra("return", true);
			startActivity(intent);
		}else if(!UserT.isLogged())
		{
			Intent intent = new Intent(this, UserLogin.class);
			intent.putExtra("return", true);
			startActivity(intent);
		}
			
	}
	
	/**
	* Shows Detail data
	*
	* @param film (Film["selected film"]>)
	 */
	private void showDetail (final Film film)
	{
		// A film id of 0 or less is treated as a failed load and shows the IO error state instead
		// of the detail.
		if(film.id > 0)
		{	
			if(film!=null) AnalyticsHelper.postToStatistics(this, AnalyticsHelper.CAT_FILM, AnalyticsHelper.ACTION_OPENED_FILM, film.getTitleYear(), (long) film.id);
			mError.setState(ErrorView.OK_HIDE);
			// The share link and subject are kept for the share menu item, which does nothing
			// until they are set here.
			mPageUrl = film.getShareLink();
			mFilmSubject = "FDb.cz - "+film.getTitleYear();
					
			//title subject
			mActionBar.setTitle(film.getTitle());
			mActionBar.setSubtitle(film.getOriginalTitleYear());
			//process header
			processView((TextView)mHeader.findViewById(R.id.detail_next_title), film.getNextTitle());
			processView((TextView)mHeader.findViewById(R.id.detail_rating), film.getHackRating());
			processView((TextView)mHeader.findViewById(R.id.rating_count), "(" + film.rating_count + ")");
			processView((TextView)mHeader.findViewById(R.id.detail_length), film.getLength());
			processView((TextView)mHeader.findViewById(R.id.detail_country), film.getCountries());
			processView((TextView)mHeader.findViewById(R.id.detail_genre), film.getGenres());
			
			mHeaderShadow = (TextView)mHeader.findViewById(R.id.header_shadow);
			mHeaderShadow.setVisibility(View.GONE);
			
	        TextView rating = (TextView)mHeader.findViewById(R.id.rating_color);
	        // getRatingType indexes the shared color table, so it must stay within the bounds of
	        // TvTips.ratingColor.
	        rating.setBackgroundResource(TvTips.ratingColor[film.getRatingType()]);
	        
	        if(film.rating > 0)
	        {
	        	LinearLayout ratbox = (LinearLayout)mHeader.findViewById(R.id.rat_b);
	        	ratbox.setVisibility(View.VISIBLE);
	        }
	        if(film.premiere_cz != null){
	        	((TextView)mHeader.findViewById(R.id.premiere_cz)).setText(film.premiere_cz+" "+getString(R.string.detail_premiere_cz));
	        	mHeader.findViewById(R.id.premiere_cz).setVisibility(View.VISIBLE);
	        }
	        
			ImageView iv = (ImageView)mHeader.findViewById(R.id.detail_icon);
			if(film.image != null)
			{
				// The image URL is the configured image base plus the film's image path; without
				// an image the icon view is still shown.
				String  imageURL = Preferences.urlImage(this) + film.getImage();
		    	UrlImageViewHelper.setUrlDrawable(iv, imageURL, film.image, "normal");
			}
			iv.setVisibility(View.VISIBLE);
			// prepareDetail must run before prepareComments, because processUserBar inside it
			// creates mCommentDialog that the comment adapter receives.
			mDetailAdapter = prepareDetail(film);
			mCommentAdapter = prepareComments(film);
			
			if(film.getEpisodesSize() > 0)
				mEpisodeAdapter = prepareEpisodes(film);
			
			if(film.fotogalerie > 0 || film.getVideosSize() > 0)
				mTabsIndicators[2] = true;
			
			if(film.getEpisodesSize() > 0)
				mTabsIndicators[3] = true;

			// Builds the tabs from the flags set above and in prepareComments, then shows the
			// detail adapter.
			showTabs(mCommentAdapterInner.getCount(), film.fotogalerie, film.getVideosSize(), film.getEpisodesSize());
			
			mFooter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The footer opens the film's web page in an external browser, built from the
					// film id.
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fdb.cz/film/"+film.id+".html"));
					startActivity(viewIntent);
				}
			});
			
		}else
		{
			mError.setState(ErrorView.IO_ERROR);
			XMLRetriever.showErrorMessage();
		}
		
		// The loading overlay is faded out in both branches, so an error is visible without the
		// overlay.
		Animations.runFadeOutAnimationOn(this, mBack);
		mBack.setVisibility(View.GONE);
	}
	
	/**
	 * The detail list is, in order, the info panel, a cinema section when cinemas exist, the TV
	 * airings and the people sorted by job priority.
	 */
	private MergeAdapter prepareDetail(final Film film)
	{
		MergeAdapter detail = new MergeAdapter(); 	
		LinearLayout infopanel = (LinearLayout)mInflater.inflate(R.layout.film_info, null);
		
		mUserBar = (LinearLayout)infopanel.findViewById(R.id.user_bar);
		mUserBarButtons = (LinearLayout)mUserBar.findViewById(R.id.user_bar_buttons);
		mRelogin = (Button)mUserBar.findViewById(R.id.user_relogin);
		
		// Needs mUserRating and mFilm set, which DetailTask's onPostExecute ensures before
		// showDetail runs.
		processUserBar();
		
		//process info
		if(film.motto != null)
			processView((TextView)infopanel.findViewById(R.id.motto), "\u201e"+film.motto+"\u201c");
			
		ExpandablePanel panel = (ExpandablePanel) infopanel.findViewById(R.id.detail_info_box);
		
		final Button handle = (Button) infopanel.findViewById(R.id.but_show_more);
		
		panel.setOnExpandListener(new OnExpandListener() {
			private Drawable more = getBaseContext().getResources().getDrawable(R.drawable.show_more);
			private Drawable less = getBaseContext().getResources().getDrawable(R.drawable.show_less);
			@Override
			public void onExpand(View handle, View content) {
				mInfoClickExpand = false;
				((Button)handle).setText(R.string.detail_less);
				((Button)handle).setCompoundDrawablesWithIntrinsicBounds(less, null, null, null);
			}
			@Override
			public void onCollapse(View handle, View content) {
				mInfoClickExpand = true;
				((Button)handle).setText(R.string.detail_more);
				((Button)handle).setCompoundDrawablesWithIntrinsicBounds(more, null, null, null);
			}
		});
		
		if(film.info != null)
		{
			panel.setVisibility(View.VISIBLE);
			TextView info = (TextView) infopanel.findViewById(R.id.detail_info);
			if(!film.info.equals(""))
			{
				try{
					info.setText(Html.fromHtml(film.info));
					info.setVisibility(View.VISIBLE);
				}
				catch(NullPointerException e)
				{
					Log.e("processView", "NullPointerException");
				}
			}
			else
				info.setVisibility(View.GONE);
			// Tapping the info text clicks the panel's handle, but only while collapsed, so the
			// text can expand the panel but not close it.
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mInfoClickExpand)
						handle.performClick();
				}
			});
		}
		// Recomputes the panel height after the info text was set, so the collapsed size matches
		// the new content.
		panel.refreshHeight();
		
		detail.addView(infopanel, false);
		
		if(film.getCinemasCount()>0)
		{
			detail.addView(mInflater.inflate(R.layout.film_cinema_title, null), false);		
			detail.addAdapter(new FilmCinemaAdapter(this, film.getCinemas()));
		}
		
		// Kept in a field so onResume can refresh its notification marks.
		mFilmProgramAdapter = new FilmProgramAdapter(this, film.getRunTv()); 
		detail.addAdapter(mFilmProgramAdapter);
		detail.addAdapter(new FilmPersonAdapter(this, film.getJobsByPriorityArray()));
		return detail;
	}
	
	/**
	 * Shows the bar by login state: full buttons when verified, only a re-login button when
	 * verification failed, buttons for guests unless hidden by preference, else nothing.
	 */
	private void processUserBar()
	{
		if(mUserRating.mLoginState == UserT.VERIFY_OK)
		{
			mUserBar.setVisibility(View.VISIBLE);
			mUserBarButtons.setVisibility(View.VISIBLE);
			mRelogin.setVisibility(View.GONE);
			
			mRating = (LinearLayout)mUserBar.findViewById(R.id.user_rating);
			mRatingText = (TextView)mRating.findViewById(R.id.text);
			mVidel = (LinearLayout)mUserBar.findViewById(R.id.user_seen);
			mChce = (LinearLayout)mUserBar.findViewById(R.id.user_want);
		
			mRating.setOnClickListener(this);
			mVidel.setOnClickListener(this);
			mChce.setOnClickListener(this);
			
			if(mUserRating.hasComment())
			{
				// Moves the user's own comment to the top of the film's list: an older copy by the
				// same user name is removed first.
				ArrayList<Comment> com = mFilm.getComments();
				Comment userCom = mUserRating.getComment();
				int rem = -1;
				
				for(Comment comment : com)
					if(comment.getUserName().equals(userCom.getUserName()))
					{
						rem = com.indexOf(comment);
						break;
					}
			
				// With no older copy and a full list of 12, the last entry is dropped, so the list
				// stays at 12; for example 12 comments become 11 and then 12 again after the
				// insert.
				if(rem > -1)
					com.remove(rem);
				else if(com.size() == 12)
					com.remove(11);
				
				com.add(0, mUserRating.getComment());
			}	
			
			// Both dialogs are rebuilt on every call, so BarTask must hand the new comment dialog
			// to the comment adapter afterwards.
			mDialog = CreateDialog(mUserRating.getRating());
			mCommentDialog = CreateCommentDialog(mUserRating.getComment());
			
			if(mUserRating.getRating() > 0)
			{
				mRatingText.setText(mUserRating.getRatingFormated());
				mRating.setSelected(true);
			}
			if(mUserRating.getVidel() == 1)
				mVidel.setSelected(true);
			if(mUserRating.getChce() == 1)
				mChce.setSelected(true);
		}else if(mUserRating.mLoginState == UserT.VERIFY_BAD)
		{
			mUserBar.setVisibility(View.VISIBLE);
			mUserBarButtons.setVisibility(View.GONE);
			mRelogin.setVisibility(View.VISIBLE);
			mRelogin.setOnClickListener(this);
			Log.i("BAD", "LOGIN");
		}
		else if(mUserRating.mLoginState == UserT.VERIFY_NOLOG && !Preferences.hideUserBar(this))
		{
			mUserBar.setVisibility(View.VISIBLE);
			mUserBarButtons.setVisibility(View.VISIBLE);
			mRelogin.setVisibility(View.GONE);
			
			mRating = (LinearLayout)mUserBar.findViewById(R.id.user_rating);
			mRatingText = (TextView)mRating.findViewById(R.id.text);
			mVidel = (LinearLayout)mUserBar.findViewById(R.id.user_seen);
			mChce = (LinearLayout)mUserBar.findViewById(R.id.user_want);
		
			mRating.setOnClickListener(this);
			mVidel.setOnClickListener(this);
			mChce.setOnClickListener(this);
			// Guests get only the rating dialog; their clicks on the bar go to login in onClick
			// anyway.
			mDialog = CreateDialog(mUserRating.getRating());
		}else
		{
			mUserBar.setVisibility(View.GONE);
		}
	}
	
	private MergeAdapter prepareComments(final Film film)
	{
		MergeAdapter comments = new MergeAdapter();
		LinearLayout infopanel = (LinearLayout)mInflater.inflate(R.layout.film_detail_add_comment, null);
		
		mUserComment = (FrameLayout)infopanel.findViewById(R.id.user_comment);
		mComment = (Button)mUserComment.findViewById(R.id.user_comment_button);
		
		// The "add comment" button shows only for a verified user without a comment of their own.
		if(mUserRating.mLoginState == UserT.VERIFY_OK && !mUserRating.hasComment())
			mUserComment.setVisibility(View.VISIBLE);
		else
			mUserComment.setVisibility(View.GONE);
		
		comments.addView(infopanel, true);
		
		mComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCommentDialog.show();
			}
		});
		
		mCommentAdapterInner = new CommentAdapter(FilmDetail.this, film.getComments(), mCommentDialog);
		// The comment tab appears when there are comments or the user may write one.
		if(mCommentAdapterInner.getCount() != 0 || mUserRating.mLoginState == UserT.VERIFY_OK)
			mTabsIndicators[1] = true;
		
		comments.addAdapter(mCommentAdapterInner);
		return comments;
	}
	
	/**
	 * Builds the gallery lazily on first opening of the tab; videos are added only when present,
	 * and pictures come from mPhotos loaded by DetailTask.
	 */
	private MergeAdapter prepareGallery(final Film film)
	{	
		MergeAdapter gallery = new MergeAdapter();
		
		if(film.fotogalerie > 0 || film.getVideosSize() > 0)
			mTabsIndicators[2] = true;
		
		mMedia = (LinearLayout)mInflater.inflate(R.layout.film_gallery_list, null);
		
		if(film.getVideosSize() > 0)
		{
			mMedia.findViewById(R.id.videos_top).setVisibility(View.VISIBLE);
			((TextView)mMedia.findViewById(R.id.videos_title)).setText(getString(R.string.detail_gal_video)+" ("+film.getVideosSize()+")");
			
			insertVideos(film.getVideos());
			
			if(film.fotogalerie > 0)
			{
				mMedia.findViewById(R.id.photos_top).setVisibility(View.VISIBLE);
				((TextView)mMedia.findViewById(R.id.photos_title)).setText(getString(R.string.detail_gal_picture)+" ("+film.fotogalerie+")");
			}
		}
		
		insertPictures(mPhotos);
		
		gallery.addView(mMedia, false);
		return gallery;
	}
	
	private EpisodeAdapter prepareEpisodes(final Film film)
	{
		return new EpisodeAdapter(this, film.getEpisodes());
	}
	
	/**
	 * Rebuilds the tab strip from scratch each call, so BarTask can call it again; the detail tab
	 * is selected and its adapter shown every time.
	 */
	private void showTabs(int comments, int pictures, int videos, int episodes)
	{
		if(mTabsIndicators[1] || mTabsIndicators[2] || mTabsIndicators[3]){
			mTabs = (LinearLayout)mHeader.findViewById(R.id.tabs);
			mTabs.removeAllViews();
			
			mDetailTab = processTab(R.string.detail_tab_info, "", R.drawable.tab_detail_icn);
			
			if(mTabsIndicators[1])
				mCommentTab = processTab(R.string.detail_tab_com, String.valueOf(comments), R.drawable.tab_comments_icn);
			if(mTabsIndicators[2])
				mGalleryTab = processTab(R.string.detail_tab_gallery, videos+"/"+pictures, R.drawable.tab_gallery_icn);
			if(mTabsIndicators[3])
				mEpisodesTab = processTab(R.string.detail_tab_episodes, String.valueOf(episodes), R.drawable.tab_episodes_icn);
		
			mDetailTab.setSelected(true);
		}
		
		mBody.setAdapter(mDetailAdapter);
	}
	
	private LinearLayout processTab(int text, String number, int resource)
	{
		LinearLayout tab = (LinearLayout)mInflater.inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView)tab.findViewById(R.id.text);
		ImageView iv = (ImageView)tab.findViewById(R.id.icon);
		
		tv.setText(text);
		iv.setBackgroundResource(resource);
		if(!number.equals(""))
			tv.setText(getString(text)+" ("+number+")");
		else
			tv.setText(getString(text));
		// The drawable resource doubles as the view id; the tab handler compares views, not these
		// ids.
		tab.setId(resource);
		tab.setOnClickListener(mTabClick);
		mTabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		return tab;
	}
	
	/**
	 * Null or empty text hides the view, so optional header fields take no space.
	 */
	private void processView(TextView tv, String text)
	{
		if(text != null && !text.equals(""))
		{
			try{
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			}
			catch(NullPointerException e)
			{
				Log.e("processView", "NullPointerException");
			}
		}
		else
			tv.setVisibility(View.GONE);
	}
//------------------------------------------------ONCLICK LISTENERS----------------------------------------------------------
	
	private OnActionItemClickListener mQuickClick = new OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction quickAction, int pos, int actionId) {
			// All actions work on mTv, the airing last long-clicked, and the calendar item also
			// needs mFilm.
			if(actionId == ITEM_NOTIFY){
				if(Preferences.notifyOnetime(FilmDetail.this)){
					setNotification(Notify.getTimeWithValue(Preferences.getNotifyOnetimeDel(FilmDetail.this)));
				}else
					mTimeChooser.show();
			}else if(actionId == ITEM_UNNOTIFY){
				mNotifyControl.deleteNotification(mTv.idt);
				mTv.notify = 0;
				mDetailAdapter.notifyDataSetChanged();
				mChanged = true;
				
			}else if(actionId == ITEM_CALENDAR){
				// Opens the platform calendar editor prefilled with the channel and film as title
				// and the airing's start and end in milliseconds.
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", mTv.name+" - "+mFilm.getTitleYear());
				intent.putExtra("description", mFilm.motto);
			    intent.putExtra("beginTime", mTv.getBeginInMs());
			    intent.putExtra("endTime", mTv.getEndInMs());
				startActivity(intent); 
			}
		}
	};
	
	  private OnItemLongClickListener mItemLongClick = new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parentView, View childView, int position, long id) {
				// Only airing rows get a popup; a notified airing offers removal, an unnotified
				// one offers adding only while still notifyable.
				Object o = parentView.getItemAtPosition(position);
				if(o instanceof FilmInTv)
				{
					FilmInTv p = (FilmInTv)o;
					mTv = p;
					if(p.notify == 1)
						mActionDel.show(childView);
					else if(mNotifyControl.isNotifyable(new Program(0, p.startdate, p.starttime, null, null)))
						mActionAdd.show(childView);
					// The long-click is consumed for every airing row even when no popup was
					// shown, so no normal click follows.
					return true;
				}
				else{
					return false;
				}
			}
		};
	  
	  private OnItemClickListener mItemClick = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				Object o = parentView.getItemAtPosition(position);
				if(o instanceof Person)
				{
					Person p = (Person)o;
					Intent detail = new Intent(FilmDetail.this, PersonDetail.class);
					detail.putExtra("id", String.valueOf(p.id));
					startActivity(detail);
				}
				else if(o instanceof Cinema)
				{
					Cinema c = (Cinema)o;
					// A cinema opens only when it is found among the favourite cinemas; otherwise
					// the tap does nothing.
					String cinemaJson = CinemaT.getFavouriteCinema(c.id);
					if(cinemaJson != null)
					{	
						Intent detail = new Intent(FilmDetail.this, CinemaDetail.class);
						detail.putExtra("cinema", cinemaJson);
						startActivity(detail);
					}
				}
				else if(o instanceof FilmInTv)
				{
					FilmInTv item = (FilmInTv)o;
					// Opens the TV program at this airing's channel, date and time.
					Intent detail = new Intent(FilmDetail.this, TvProgram.class);
					detail.putExtra("station_id", item.id);
					detail.putExtra("notify_date", item.startdate);
					detail.putExtra("notify_time", item.starttime);
					startActivity(detail);
				}
				else if(o instanceof Episode)
				{
					Episode item = (Episode)o;
					// An episode opens another instance of this screen with the episode's id.
					Intent detail = new Intent(FilmDetail.this, FilmDetail.class);
					detail.putExtra(ID, String.valueOf(item.id));
					startActivity(detail);
				}
			}
		};
	  
	  private OnClickListener mTabClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the already selected tab is ignored; otherwise all tabs are
				// deselected and only the clicked one selected.
				if(v != mSelectedTab)
				{
					mSelectedTab = (LinearLayout)v;
					for(int i = 0; i<mTabs.getChildCount(); i++)
						mTabs.getChildAt(i).setSelected(false);

					v.setSelected(true);
					
					mIdGallery = false;
					if(v.equals(mDetailTab))
					{
						mBody.setAdapter(mDetailAdapter);
						mHeaderShadow.setVisibility(View.GONE);
					}
					else if(v.equals(mCommentTab))
					{
						mBody.setAdapter(mCommentAdapter);
						mHeaderShadow.setVisibility(View.GONE);
					}
					else if(v.equals(mGalleryTab))
					{
						mHeaderShadow.setVisibility(View.VISIBLE);
						// The gallery is rebuilt when it was never built or onPause emptied
						// mMedia.
						if(mMedia == null || mMedia.getChildCount() == 0)
							mGalleryAdapter = prepareGallery(mFilm);
						mBody.setAdapter(mGalleryAdapter);
						mIdGallery = true;
					}
					else if(v.equals(mEpisodesTab))
					{
						mBody.setAdapter(mEpisodeAdapter);
						mHeaderShadow.setVisibility(View.GONE);
					}
				}
			}
	  };
	 
	  private OnClickListener mVideoClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent detail = new Intent(FilmDetail.this, VideoPlayer.class);
				// The view's tag holds the stream URL set in insertVideos.
				detail.putExtra("stream_url", v.getTag().toString());
				startActivity(detail);
			}
		};
		
		private OnClickListener mGalleryClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Gson gson = new Gson();
				Intent detail = new Intent(FilmDetail.this, GalleryDetail.class);
				// The tag holds the photo's index in mPhotos, and the whole list is passed as JSON
				// so the gallery screen can page through it.
				detail.putExtra("id_foto", v.getTag().toString());
				detail.putExtra("photos", gson.toJson(mPhotos));
				startActivity(detail);
			}
		};
//------------------------------------------------TASKS----------------------------------------------------------------------
	  
	  private class DetailTask extends AsyncTask<String, Void, Film>{
		  
		  private final Dialog dialog = new Dialog(FilmDetail.this, android.R.style.Theme_Translucent_NoTitleBar);
		  private int detail_id;
		  
		  public DetailTask(int id) {
			  detail_id = id;
		  }

		  @Override
			protected void onPreExecute() {
				dialog.setContentView(R.layout.custom_dialog_detail);
				((TextView)dialog.findViewById(R.id.text)).setText(R.string.progress_film_detail);
				dialog.show();
			  
		  }
		  
		  /**
		   * Runs off the main thread: loads the user rating, the film, photos only when the film
		   * has a photo gallery, and marks airings whose idt already has a stored notification.
		   */
		  protected Film doInBackground(String... args) {
			  	mUserRating = UserT.getFilmRating(detail_id);
				Film film = mFilmT.Detail(detail_id);
				if(film.fotogalerie > 0)
				{
					FotoT fotoT = new FotoT();
					mPhotos = fotoT.getPhotos(detail_id);
				}
				
				if(film.getRunTvCount() > 0)
				{
					ArrayList<Integer> notifyIds = mNotifyControl.getNotificationIds();
					for(FilmInTv f : film.getRunTv())
					{
						if(notifyIds.contains(f.idt))
						{
							f.notify = 1;
						}
					}
				}
				return film;
		  }

			protected void onPostExecute(final Film film) {
				if(dialog.isShowing())
					dialog.dismiss();
				// mFilm must be set before showDetail, since processUserBar reads its comments.
				mFilm = film;
				showDetail(film);
				cancel(true);
			}
		}
	  
	  /**
	   * Reloads only the user rating after a login, then rebuilds the user bar and, when verified,
	   * the tabs.
	   */
	  private class BarTask extends AsyncTask<String, Void, Film>{

		  private int detail_id;
		  
		  public BarTask(int id) {
			  detail_id = id;
		  }
		  
		  @Override
		  protected Film doInBackground(String... args) {
			mUserRating = UserT.getFilmRating(detail_id);
			return null;		  
		  }
		  
		  protected void onPostExecute(final Film film) {
			  processUserBar();
			  if(mUserRating.mLoginState == UserT.VERIFY_OK)
			  {
				  mTabsIndicators[1] = true;
				  
				  if(!mUserRating.hasComment())
					  mUserComment.setVisibility(View.VISIBLE);
				  else
					  mUserComment.setVisibility(View.GONE);
				  
				  // Recreating the tabs also resets the list to the detail adapter, since the
				  // comment tab may not have existed before.
				  showTabs(mCommentAdapterInner.getCount(), mFilm.fotogalerie, mFilm.getVideosSize(), mFilm.getEpisodesSize());
				  mCommentAdapterInner.setDialog(mCommentDialog);
			  }
			  cancel(true);
		  }
		  
	  }
	  
	  private BarActionTask mActionTask;
	  /**
	   * Sends one user action: type picks rating, seen or want, data is the rating value or the
	   * 0/1 flag.
	   */
	  private class BarActionTask extends AsyncTask<String, Void, Integer>{
		  
		  private int type;
		  private int data;
		  private int temp_seen;
		  
		  public static final int RATING = 1;
		  public static final int SEEN = 2;
		  public static final int WANT = 3;
		  
		  public BarActionTask(int type, int data) {
			  this.type = type;
			  this.data = data;
		  }
		  
		  protected void onPreExecute() {
				setSupportProgressBarIndeterminateVisibility(true);
		  }
		  
		  protected Integer doInBackground(String... args) {
			  Integer result = 0;
			  if(type == RATING)
			  {
				  // Rating a film also marks it as seen; the seen result is kept so the seen
				  // button can be updated too.
				  temp_seen = UserT.setSeen(mId, 1);
				  result = UserT.setRating(mId, data);
			  }
			  else if(type == SEEN)
			  {
				  result = UserT.setSeen(mId, data);
			  }else if(type == WANT)
			  {
				 result = UserT.setWant(mId, data);
			  }
			  else
				  result = -1;
			  return result;		  
		  }
		  
		  protected void onPostExecute(final Integer item) {
			  // An IO result only shows the error message; -1 stands for an unknown type and
			  // changes nothing.
			  if(item == UserT.VERIFY_IOE)
			  {
					XMLRetriever.showErrorMessage();
			  }
				else if(item != -1)
				{
					mChanged = true;
					if(type == RATING)
					{
						if(item == 0)
						{
							mRatingText.setText(R.string.detail_rating_button);
							mRating.setSelected(false);
							Toast.makeText(FilmDetail.this, R.string.detail_rat_deleted, Toast.LENGTH_SHORT).show();
						}else
						{
							// For example a result of 8 shows "8/10" and selects the rating
							// button.
							mRatingText.setText(item+"/10");
							mRating.setSelected(true);
						}
						if(temp_seen == 1)
							mVidel.setSelected(true);
						else
							mVidel.setSelected(false);
						mUserRating.setRating(item);
						// The stored comment carries the rating too, so the comment list shows the
						// new value.
						mUserRating.setCommentRating(item);
					}else if(type == SEEN)
					{
						mUserRating.setVidel(item);
						if(item == 1)
							mVidel.setSelected(true);
						else
							mVidel.setSelected(false);
					}else if(type == WANT)
					{
						mUserRating.setChce(item);
						if(item == 1)
							mChce.setSelected(true);
						else
							mChce.setSelected(false);
					}		
				}
				setSupportProgressBarIndeterminateVisibility(false);
		  }
	  }
	  
	  private CommentTask mCommentTask;
	  /**
	   * Adds, edits or deletes the user's comment on the server; the result is applied to the
	   * views only when it has a positive id.
	   */
	  private class CommentTask extends AsyncTask<String, Void, Comment>{
		  
		  private int type;
		  private String title;
		  private String text;
		  private int id;
		  
		  public static final int ADD = 1;
		  public static final int EDIT = 2;
		  public static final int DEL = 3;
		  
		  public CommentTask(int type, int id, String title, String text) {
			  this.type = type;
			  this.id = id;
			  this.title = title;
			  this.text = text;
		  }
		  
		  protected void onPreExecute() {
				setSupportProgressBarIndeterminateVisibility(true);
		  }
		  
		  protected Comment doInBackground(String... args) {
			  Comment comment = null;
			  if(type == ADD)
			  {
				  comment = UserT.addComment(mFilm.id, title, text);
			  }
			  else if(type == EDIT)
			  {
				  comment = UserT.editComment(mFilm.id, id, title, text);
			  }else if(type == DEL)
			  {
				  comment = UserT.deleteComment(mFilm.id, id);
			  }
			  else
				  comment = null;		
			  return comment;		  
		  }
		  
		  protected void onPostExecute(final Comment item) {
			  if(XMLRetriever.isError())
				  XMLRetriever.showErrorMessage();
			  else if(item != null)
			  {
				// Marks the returned comment as the user's own so the adapter lets it be edited.
				item.editable = 1;
				mChanged = true;
				// Adding hides the add button and refreshes the tab count, for example "(5)"
				// becomes "(6)".
				if(type == ADD && item.id > 0)
				{
					mUserComment.setVisibility(View.GONE);
					mUserRating.komentar = item;
					mCommentAdapterInner.addCom(item);
					((TextView)mCommentTab.findViewById(R.id.text)).setText(getString(R.string.detail_tab_com)+" ("+mCommentAdapterInner.getCount()+")");
				}else if(type == EDIT && item.id > 0)
				{
					mUserRating.komentar = item;
					mCommentAdapterInner.updateCom(item);
				}else if(type == DEL && item.id > 0)
				{
					mUserComment.setVisibility(View.VISIBLE);
					mUserRating.komentar = null;
					mCommentAdapterInner.deleteCom();
					((TextView)mCommentTab.findViewById(R.id.text)).setText(getString(R.string.detail_tab_com)+" ("+mCommentAdapterInner.getCount()+")");
				}
			}
			setSupportProgressBarIndeterminateVisibility(false);
		  }
	  }
//------------------------------------------------HELPERS--------------------------------------------------------------------
	  
	  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.film_detail_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean oke = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, Main.class);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);
				break;
			case R.id.detail_share:
				// Sharing works only after a successful load set mPageUrl and with a positive film
				// id.
				if (mPageUrl != null && mId > 0){
					Intent in2 = new Intent(Intent.ACTION_SEND); 
					in2.setType("text/plain"); 										   
					in2.putExtra(Intent.EXTRA_TEXT, mPageUrl); 						
					in2.putExtra(Intent.EXTRA_SUBJECT, mFilmSubject);
					try {
						startActivity(Intent.createChooser(in2, getText(R.string.share_chooser))); 	
					} catch (ActivityNotFoundException ex) { 	
						ex.printStackTrace(); 											
					}
				} 
				break;
			case R.id.detail_settings:
				Intent intentOpt = new Intent(this, Preferences.class);
				intentOpt.putExtra("active", 1);
				startActivity(intentOpt);
				break;
			default:
				oke = super.onOptionsItemSelected(item);
		}
		
		return oke;
	} 
//------------------------------------------------GALLERY----------------------------------------------------------------------	 
	private FlowLayout insertVideos(ArrayList<Video> items){
		// Each video tile loads its thumbnail and stores the stream URL as its tag for the video
		// click handler.
		FlowLayout videosG = (FlowLayout)mMedia.findViewById(R.id.videos);
		if(items !=null) {
			for (int i=0; i<items.size(); i++)  {
				RelativeLayout convertView = (RelativeLayout)mInflater.inflate(R.layout.film_detail_gallery_video, null);
				ImageView image = (ImageView) convertView.findViewById(R.id.image);
				
				Video item = items.get(i);
				String imageURL = item.thumbnail;
				
				if(item.thumbnail!=null){
					UrlImageGalleryHelper.setUrlDrawable(image, imageURL, imageURL, "gallery"); 
				}
				
				convertView.setTag(item.stream);
				convertView.setOnClickListener(mVideoClick);
				videosG.addView(convertView);
			}
		}
		return videosG;
	 }
	 
	 private FlowLayout insertPictures(ArrayList<Foto> items){
		 FlowLayout galleryG = (FlowLayout)mMedia.findViewById(R.id.images);
		 if(items !=null) {
			 for (int i=0; i<items.size(); i++)  {
				 RelativeLayout convertView = (RelativeLayout)mInflater.inflate(R.layout.film_detail_gallery_item, null);
				 ImageView image = (ImageView) convertView.findViewById(R.id.image);
				 
				Foto item = items.get(i);
				// The picture URL is the configured gallery base plus the photo's image path; the
				// tile's tag is its list index.
				String imageURL = Preferences.urlGalleryList(this) + item.getImage();
				
				if(item.image!=null){
					UrlImageGalleryHelper.setUrlDrawable(image, imageURL, item.image, "gallery"); 
				}
				convertView.setTag(i);
				convertView.setOnClickListener(mGalleryClick);
				galleryG.addView(convertView);
			 }
		 }
		 return galleryG;
	 }

//------------------------------------------------LISTENER-------------------------------------------------------------------
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean oke = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// On the gallery tab, back first switches to the detail tab, which also clears
			// mIdGallery, and the key goes no further, so the screen stays.
			if(mIdGallery && mDetailTab != null)
			{
		    	mDetailTab.performClick();
		    	return true;
			}
			
			// The result is set before the key reaches the superclass, so the caller receives
			// USER_CHANGED when back finishes the screen.
			if(getIntent().getBooleanExtra(USER_ACT, false))
			{
				Intent data = new Intent();
				
				if(mUserRating != null)
					mUserRating.id = mId;
				
				data.putExtra(USER_CHANGED, mChanged);
				setResult(RESULT_OK, data);
			}
		}
		// A long press of back goes to the main screen, clearing activities above it, and finishes
		// this one.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.isLongPress())
		{
			Intent intent = new Intent(this, Main.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
		    finish();
			oke = true;
		}
		else
			oke = super.onKeyDown(keyCode, event);
		
		return oke;
	}
}
