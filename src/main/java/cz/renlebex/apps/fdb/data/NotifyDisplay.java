/*
 * Runs the work of a fired reminder alarm, started by NotifyReceiver with the program id in
 * "notify_id". It loads the stored Notify for that id and builds a system notification in one of
 * three ways by API level. The notification opens TvProgram with the station, id and start date
 * and time. It posts the notification under the program id and then deletes the reminder row. The
 * text colors for the oldest layout are found once and cached in fields.
 */
package cz.renlebex.apps.fdb.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.TvProgram;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class NotifyDisplay extends WakefulIntentService {

	private final static String NOTIFY_SERVIS = "fdb_tv_notify";
	private NotifyControl mNotifyControl;
	/**
	 * Text colors for the pre-Honeycomb custom layout. They stay null until extractColors fills
	 * them, and they are kept across later calls on the same service instance.
	 */
	private Integer primary_color=null,secondary_color=null;
	/**
	 * Placeholder texts that recurseGroup looks for to spot which system views carry the primary
	 * and secondary colors.
	 */
	private final String COLOR_PRIMARY="PRIMARY",COLOR_SECONDARY="SECONDARY";

	public NotifyDisplay() {
		super(NOTIFY_SERVIS);
	}
	
	@Override
	protected void doWakefulWork(Intent intent) {
		mNotifyControl = new NotifyControl(NotifyDisplay.this);
		// The default of -1 marks an intent that has no id. The code assumes the intent carries
		// extras.
		int notifID = intent.getExtras().getInt("notify_id", -1);				
		if (notifID != -1){			
			// Null when no row holds this id, for example when the reminder was deleted before the
			// alarm fired.
			Notify item = mNotifyControl.getNotification(notifID);				
			if (item != null){
				// Spuštění aktivity po kliknutí na notifikaci
				Intent i = new Intent(NotifyDisplay.this, TvProgram.class);
				// Vytvoříme balíček					
				i.putExtra("station_id", item.station.id);
				i.putExtra("notify_id", notifID);
				i.putExtra("notify_date", item.getStartDate());
				i.putExtra("notify_time", item.getStartTime());				
				// The request code notifID keeps each reminder's click intent separate.
				// FLAG_ONE_SHOT lets it be sent only once.
				PendingIntent detailsIntent = PendingIntent.getActivity(NotifyDisplay.this, notifID, i, PendingIntent.FLAG_ONE_SHOT);				
				NotificationManager nm = (NotificationManager) NotifyDisplay.this.getSystemService(NOTIFICATION_SERVICE);				
				
				Notification notif;
				// Jelly Bean and later use the platform builder with BigTextStyle. Honeycomb up to
				// below Jelly Bean uses the compat builder and adds the program start time to the
				// content info. Older versions build the Notification by hand with a custom
				// RemoteViews layout.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						Notification.Builder builder = new Notification.Builder(NotifyDisplay.this)
						.setSmallIcon(R.drawable.ic_stat_notify)
						.setLargeIcon(getStationPicture(item.getImage()))						
						.setWhen(item.getWhenTime())
						.setContentTitle(item.getTitleYear())
						.setContentText(item.getNote())
						.setContentInfo(item.getStationName())							
						.setSound(Uri.parse(Preferences.notifySound(this)))
						.setStyle(new Notification.BigTextStyle().bigText(item.getCaptionNote()))
						.setContentIntent(detailsIntent);
						
						if (Preferences.notifyVibrate(this)){
							// Pattern: no initial delay, then 50 ms of vibration and 10 ms of
							// pause repeated, which gives five short buzzes.
							builder.setVibrate(new long[]{0,50, 10, 50, 10,50, 10, 50, 10,50});
						}				
						notif = builder.build();
					}else{
						NotificationCompat.Builder builder = new NotificationCompat.Builder(NotifyDisplay.this)
						.setSmallIcon(R.drawable.ic_stat_notify)
						.setLargeIcon(getStationPicture(item.getImage()))
						.setContentTitle(item.getTitleYear())
						.setContentText(item.getNote())
						.setContentInfo(item.getStationName() + " | " + item.program.starttime)							
						.setSound(Uri.parse(Preferences.notifySound(this)))							
						.setContentIntent(detailsIntent);
						
						if (Preferences.notifyVibrate(this)){
							builder.setVibrate(new long[]{0,50, 10, 50, 10,50, 10, 50, 10,50});
						}							
						// getNotification() is the compat builder's older name for build().
						notif = builder.getNotification();
					}						
					
				}else{					
					// The title with year is the ticker text, and the time shown is the moment of
					// posting, not the program's start.
					notif = new Notification(R.drawable.ic_stat_notify, item.getTitleYear(), System.currentTimeMillis());
					// Vytvoření upraveného Layoutu pro GB
					RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notify_item);				
					contentView.setImageViewBitmap(R.id.icon, getStationPicture(item.getImage()));
					contentView.setTextViewText(R.id.title, item.getTitleYear());				
					contentView.setTextViewText(R.id.note, item.getNote());
					contentView.setTextViewText(R.id.station, item.getStationName());
					contentView.setTextViewText(R.id.time, item.getStartTime());	
					
					// Získání barev z jiné notifikace
					extractColors();

					// extractColors always leaves both colors set, falling back to black and gray,
					// so these Integer values unbox without null.
					contentView.setTextColor(R.id.title, primary_color);
					contentView.setTextColor(R.id.note, secondary_color);
					contentView.setTextColor(R.id.station, secondary_color);
					contentView.setTextColor(R.id.time, primary_color);

					notif.contentView = contentView;
					notif.sound = Uri.parse(Preferences.notifySound(this));
					if (Preferences.notifyVibrate(this)){
						notif.vibrate = new long[]{0,50, 10, 50, 10,50, 10, 50, 10,50};
					}

					notif.contentIntent = detailsIntent;
				}	

				// The notification id equals the program id, so a later notification for the same
				// program replaces this one. The row is deleted after posting so that
				// OnBootReceiver will not re-arm a reminder that has already fired.
				nm.notify(notifID, notif);
				
				// Zruší notifikaci v db
				mNotifyControl.deleteNotificationSilently(notifID);
			}else{
				Log.e("Notif", "Nenaleno v datab\ufffdzi: " + notifID);
			}
		}else{
			Log.e("Notif", "Nespr\ufffdvn\ufffd Intent");
		}		
	}
	
	/**
	 * Reads the image from the "big_tv" folder inside the private directory returned by
	 * getDir("files"). It returns null if the file is missing or any error occurs, so the
	 * notification then has no large icon.
	 */
	private Bitmap getStationPicture(String imageName) {
		Bitmap bitmap = null;
		try {		
        	String pathStr = getDir("files", MODE_PRIVATE).getAbsolutePath() + "/" + "big_tv";        	
			File storagePath = new File(pathStr, imageName);			
			FileInputStream fis = new FileInputStream(storagePath);							
			BufferedInputStream is = new BufferedInputStream(fis);			
			bitmap = BitmapFactory.decodeStream(is);
			if (fis != null) fis.close();
			if (is != null) is.close();
		}catch(FileNotFoundException e){
			e.printStackTrace();				
			bitmap = null;
		}catch(Exception e){				
			bitmap = null;
		}		
		return bitmap;
	}	

	/**
	 * Walks the inflated views depth-first. A TextView whose text equals a placeholder gives its
	 * default text color, and nested groups are searched recursively, so a later match overwrites
	 * an earlier one.
	 */
	private void recurseGroup( ViewGroup gp ) {
		final int count = gp.getChildCount();
		for( int i = 0; i < count; ++i ) {
			if( gp.getChildAt( i ) instanceof TextView ) {
				TextView text = (TextView)gp.getChildAt(i);				
				String szText = text.getText().toString();
				if(szText.equals(COLOR_PRIMARY)) primary_color=text.getTextColors().getDefaultColor();
				else if(szText.equals(COLOR_SECONDARY)) secondary_color=text.getTextColors().getDefaultColor();
			} else if( gp.getChildAt( i ) instanceof ViewGroup ) {
				recurseGroup( (ViewGroup)gp.getChildAt( i ) );
			}
		}
	}
	
	/**
	 * Builds a throwaway platform notification with placeholder title and text, inflates its
	 * layout and reads the colors it uses, so the custom layout matches the system style. This
	 * runs only while a color is unset. On an exception, or for a placeholder view that is not
	 * found, it falls back to black and gray.
	 */
	private void extractColors(){
        if(primary_color==null || secondary_color==null){
            try {
                Notification ntf=new Notification();

                ntf.setLatestEventInfo(this, COLOR_PRIMARY, COLOR_SECONDARY, null);
                LinearLayout group = new LinearLayout(this);
                // apply inflates the throwaway notification's RemoteViews into real views under a
                // temporary parent. removeAllViews then drops them once the colors are read.
                ViewGroup event = (ViewGroup) ntf.contentView.apply(this, group);
                recurseGroup( event );
                group.removeAllViews();
                if(primary_color==null) primary_color=Color.BLACK;
                if(secondary_color==null) secondary_color=Color.GRAY;
            } catch(Exception e){
                primary_color=Color.BLACK;
                secondary_color=Color.GRAY;
            }
        }        
    }
}
