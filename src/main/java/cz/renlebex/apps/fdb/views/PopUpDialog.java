/*
 * Shows the detail of one timeline program in a dialog that is reused, and lets the user open the
 * film detail, add or remove a notification, or add the program to a calendar. The constructor
 * looks up the views once. The listeners read the program and selectedView fields, which
 * showProgram sets, so showProgram must run before any button is tapped. Adding or removing a
 * notification goes through NotifyControl, then sets program.notify, swaps the notify and unotify
 * buttons, and updates the tag and selected state of the tapped timeline view.
 */
package cz.renlebex.apps.fdb.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.renlebex.apps.fdb.FilmDetail;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.TvTips;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.data.Notify;
import cz.renlebex.apps.fdb.data.NotifyControl;
import cz.renlebex.apps.fdb.data.Time;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;

/**
 * dialog s detailem programu z timeline
 * 
 */
public class PopUpDialog {
	private Context mContext;

	/**
	 * The view that opened the dialog; its selected state follows program.notify.
	 */
	private View selectedView;
	private Dialog mDialog;
	/**
	 * Built once in the constructor, and lists the same labels as Notify.getTimes.
	 */
	private AlertDialog mTimeChooser;

	// data
	private Program program;

	// stuff
	private View buttons;

	private View film_detail;
	private TextView time;
	private TextView title;
	private ProgressBar state;
	private TextView note;
	private TextView caption;
	private ImageView image;
	private View detail;
	private View rating;
	private TextView rating_color;
	private TextView rating_text;

	private Button notify;
	private Button unotify;
	private Button calendar;

	/**
	 * Decides whether a program can get a notification, and stores or removes one.
	 */
	private NotifyControl mNotifyControl;

	public PopUpDialog(Context context, View dialog, NotifyControl notifyControl) {
		mContext = context;

		this.mNotifyControl = notifyControl;

		buttons = dialog.findViewById(R.id.buttons);
		film_detail = dialog.findViewById(R.id.film_detail);
		time = (TextView) dialog.findViewById(R.id.time);
		title = (TextView) dialog.findViewById(R.id.title);
		state = (ProgressBar) dialog.findViewById(R.id.state);
		note = (TextView) dialog.findViewById(R.id.note);
		caption = (TextView) dialog.findViewById(R.id.caption);

		image = (ImageView) dialog.findViewById(R.id.icon);
		detail = dialog.findViewById(R.id.detail);
		rating = dialog.findViewById(R.id.rat_b);
		rating_color = (TextView) dialog.findViewById(R.id.rating_color);
		rating_text = (TextView) dialog.findViewById(R.id.text2);
		

		notify = (Button) dialog.findViewById(R.id.notify);
		unotify = (Button) dialog.findViewById(R.id.unotify);
		calendar = (Button) dialog.findViewById(R.id.calendar);

		// pri kliknuti na detail filmu
		film_detail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Films with an id of 0 or less have no detail screen; showProgram also disables
				// this view when the id is 0.
				if (program.film.id > 0) {
					Intent detail = new Intent(mContext, FilmDetail.class);
					detail.putExtra("id", String.valueOf(program.film.id));
					mContext.startActivity(detail);
				}
			}
		});

		// set up button listeners
		notify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With the one-time option on, the stored delay is used directly and the chooser
				// is skipped.
				if (Preferences.notifyOnetime(mContext)) {
					setNotification(Notify.getTimeWithValue(Preferences.getNotifyOnetimeDel(mContext)));
				} else {
					mTimeChooser.show();
				}
			}
		});

		unotify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mNotifyControl.deleteNotification(program.id);
				program.notify = 0;
				setButtons();
				selectedView.setTag(program);
				// Unselected marks the timeline item as having no notification.
				selectedView.setSelected(false);
			}
		});

		calendar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_EDIT with the calendar event type opens an event editor filled from these
				// extras; the begin and end times are given in milliseconds.
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", program.getCalendarTitle());
				intent.putExtra("description", program.caption);
				intent.putExtra("beginTime", program.getBeginInMs());
				intent.putExtra("endTime", program.getEndInMs());

				mContext.startActivity(intent);
			}
		});

		mDialog = new Dialog(context, R.style.CustomDialogTheme);
		mDialog.setContentView(dialog);
		mDialog.setCanceledOnTouchOutside(true);

		// init time choose
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.program_notify_title);
		builder.setItems(Notify.getTimes(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The item index goes straight into Notify.times, so that list must hold
						// the times in the same order as Notify.getTimes.
						setNotification(Notify.times.get(item));
					}
				});
		mTimeChooser = builder.create();
	}

	private void setNotification(Time time) {
		// Nothing changes when NotifyControl rejects the program for this lead time.
		if (mNotifyControl.isNotifyable(program, time.minus)) {
			Notify n = new Notify(program.station, program, time);
			mNotifyControl.addNotification(program.id, n, time.minus);
			program.notify = 1;
			setButtons();
			selectedView.setTag(program);
			selectedView.setSelected(true);
		}
	}
	
	/**
	 * nastavuje view tlacitek dle toho, jestli je programu naplanova notifikace nebo ne
	 */
	public void setButtons() {
		if(program.notify == 1) {
			notify.setVisibility(View.GONE);
			unotify.setVisibility(View.VISIBLE);
		} else {
			notify.setVisibility(View.VISIBLE);
			unotify.setVisibility(View.GONE);
		}
	}

	public void showProgram(Program p, View v) {
		program = p;
		selectedView = v;

		// The whole button row is hidden when the program cannot get a notification, so notify and
		// unotify are only reachable for programs that can.
		if (mNotifyControl.isNotifyableSilent(program))
			buttons.setVisibility(View.VISIBLE);
		else
			buttons.setVisibility(View.GONE);
		
		this.setButtons();

		time.setText(program.getTime());
		title.setText(program.film.getTitleYear());
		int progress = p.getState();
		// A state below 0 hides the progress bar; otherwise the state is the bar's progress.
		if (progress > -1) {
			state.setProgress(progress);
			state.setVisibility(View.VISIBLE);
		} else
			state.setVisibility(View.GONE);
		
		// The rating shows only with a positive rating and the timelineRating preference on; its
		// color is taken from TvTips.ratingColor, indexed by the rating type.
		if (program.film.rating > 0) {
			if (Preferences.timelineRating(mContext)) {
				rating_color.setBackgroundResource(TvTips.ratingColor[program.film.getRatingType()]);
				rating_text.setText(program.film.getRating());
				rating.setVisibility(View.VISIBLE);
			} else {
				rating.setVisibility(View.GONE);
			}
		} else {
			rating.setVisibility(View.GONE);
		}
		
		if (program.note != null) {
			note.setText(program.note);
			note.setVisibility(View.VISIBLE);
		} else {
			note.setVisibility(View.GONE);
		}
		
		if (program.caption != null) {
			caption.setText(program.caption);
			caption.setVisibility(View.VISIBLE);
		} else {
			caption.setVisibility(View.GONE);
		}

		// The image needs the programImg preference and a non-null film image; its URL is the
		// configured base followed by film.getImage().
		if(Preferences.programImg(mContext)) {		
			String imageURL = Preferences.urlImage(mContext) + program.film.getImage();
			image.setTag(imageURL);
			if (program.film.image != null) {
				image.setVisibility(View.VISIBLE);
				UrlImageViewHelper.setUrlDrawable(image, imageURL, program.film.image, "normal");
			} else {
				image.setVisibility(View.GONE);
			}
		} else {
			image.setVisibility(View.GONE);
		}
		// Only an id of 0 disables the detail link here, while the click handler also turns down
		// negative ids.
		if (program.film.id == 0) {
			film_detail.setEnabled(false);
			detail.setVisibility(View.GONE);
		} else {
			film_detail.setEnabled(true);
			detail.setVisibility(View.VISIBLE);
		}

		mDialog.show();
	}

	/**
	 * Reopens the dialog with the program shown last.
	 */
	public void show() {
		mDialog.show();
	}
}
