/*
 * Schedules and cancels reminder alarms for TV programs, keyed by program id. A reminder is saved
 * as a NotifyTable row with its start and trigger times, and then an AlarmManager alarm is set
 * whose broadcast goes to NotifyReceiver with the id in the "notify_id" extra. Deleting removes
 * the row first and cancels the alarm only if a row was removed. The isNotifyable checks decide
 * whether a lead time still fits before a program starts, and the toasts go through the
 * application context.
 */
package cz.renlebex.apps.fdb.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Program;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class NotifyControl {
	
	private AlarmManager mAlarmManager;
	private Context mContext;
	private Resources mResources;
	/**
	 * Every NotifyTable call opens and closes the database itself, so no open handle is kept here
	 * between calls.
	 */
	private NotifyTable mNotifyTable;
		
	public NotifyControl(Context ctx){
		mContext = ctx;
		mResources = mContext.getResources();
		mNotifyTable = new NotifyTable(ctx); 
		mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);		
	}	 
		
	/**
	 * The minus value is in seconds. run is the unshifted start and trigger is start minus minus,
	 * both parsed from the notify's start date and time. Nothing is stored or scheduled unless
	 * both times parse, because a parse failure gives -1.
	 */
	public boolean addNotification(int idProgram, Notify notify, int minus) {						
		
		long run = getStartTime(notify);
		long trigger = getTriggeTime(notify, minus);
		
		if ((run > -1) && (trigger > -1)){
			mNotifyTable.Insert(idProgram, notify, run, trigger);				
			setAlarm(idProgram, trigger);			
			showToast(mResources.getString(R.string.notify_cannot_add_start) + notify.getTitle() + mResources.getString(R.string.notify_cannot_add_center) + " " + notify.getNotifyTime() + " " + mResources.getString(R.string.notify_cannot_add_end));	
			return true;
		}
		
		return false;
	}
	
	private long getStartTime(Notify n){
		return getTriggeTime(n, 0);		
	}
	
	/**
	 * Example: a start time of 20:00 with minus 600 moves the time back ten minutes to 19:50,
	 * returned as epoch milliseconds. An unparseable date or time returns -1.
	 */
	private long getTriggeTime(Notify n, int minus){
		long trigger = -1;
		try{
			SimpleDateFormat fmt1 = new SimpleDateFormat("dd.MM.yyyy HH:mm");						
			Calendar time1 = Calendar.getInstance();
			Date date1 = fmt1.parse(n.getStartDate() + " " + n.getStartTime());					
			time1.setTime(date1);	
			time1.add(Calendar.SECOND, -minus);
			trigger = time1.getTimeInMillis();			
		}catch (ParseException e) {			
			e.printStackTrace();
		}
		return trigger;		
	}
		
	/**
	 * RTC_WAKEUP takes wall-clock time and wakes the device. Setting again for the same id
	 * replaces the earlier alarm, because getPendingIntent builds an equal PendingIntent.
	 */
	public void setAlarm(int idProgram, long trigger) {		
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, trigger, getPendingIntent(idProgram));
	}	
	
	private void deleteAlarm(int idProgram) {		
		mAlarmManager.cancel(getPendingIntent(idProgram));
	}
	
	/**
	 * The program id is the request code, so each program gets its own PendingIntent and
	 * deleteAlarm matches the one built by setAlarm.
	 */
	private PendingIntent getPendingIntent(int idProgram){
		Intent intent = new Intent(mContext, NotifyReceiver.class);
		intent.putExtra("notify_id", idProgram);
    	return PendingIntent.getBroadcast(mContext, idProgram, intent, 0);
	}
	
	/**
	 * No toast is shown. The alarm is cancelled only when NotifyTable reports that a row was
	 * deleted.
	 */
	public boolean deleteNotificationSilently(int idProgram) {
		boolean ok = mNotifyTable.Delete(idProgram);
		if (ok){
			deleteAlarm(idProgram);
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes by the stored notify's program id, not by the argument. When nothing is stored under
	 * idProgram, it returns false with no toast.
	 */
	public boolean deleteNotification(int idProgram) {
		
		Log.i("ID", String.valueOf(idProgram));
		Notify notify = getNotification(idProgram);
		if(notify!=null){
			Program p = notify.program;			
			boolean ok = deleteNotificationSilently(p.id);
			if (ok){
				showToast(mResources.getString(R.string.notify_cannot_del_start)+ p.getTitle() + mResources.getString(R.string.notify_cannot_del_end));
				return true;
			}			
		}
		return false;		
	}
		
	public ArrayList<Notify> getAllNotifications(){
		return mNotifyTable.SelectAll();
	}
	
	/**
	 * Keys are program ids and values are trigger times in milliseconds. OnBootReceiver uses these
	 * to re-arm alarms.
	 */
	public Set<Map.Entry<Integer , Long>> getNotifinactionTimes(){
		return mNotifyTable.SelectTimes();
	}
	
	public synchronized ArrayList<Integer> getNotificationIds(){
		return mNotifyTable.SelectIds();
	}	
	
	public Notify getNotification(int idProgram){
		return mNotifyTable.SelectOne(idProgram);
	}	
	
	public long getNotificationCount(){
		return mNotifyTable.CountAll();
	}	
			
	/**
	 * Passes when the program starts at least the first lead time in Notify.times plus 20 seconds
	 * from now, with no toast either way.
	 */
	public boolean isNotifyableSilent(Program p){
		return processIsNotifyable(p, Notify.times.get(0).minus + 20);
	}
	
	public boolean isNotifyable(Program p){		
		if (processIsNotifyable(p, Notify.times.get(0).minus + 20)){
			return true;			
		}else{
			showToast(mContext.getResources().getString(R.string.notify_no_time));						
		}
		return false;
	}
	
	/**
	 * Same check with a caller-chosen lead time, but a failure shows a different message.
	 */
	public boolean isNotifyable(Program p, int minus){		
		if (processIsNotifyable(p, minus)){
			return true;			
		}else{			
			showToast(mContext.getResources().getString(R.string.notify_cannot_set));						
		}
		return false;
	}
		
	/**
	 * Parses p.getDateTime() as "dd.MM.yyyy HH:mm". Example at 19:45: a start of 20:00 with minus
	 * 600 gives 19:50, which is still ahead, so the result is true. With minus 1200 it gives
	 * 19:40, which is past, so the result is false. Any parse failure returns false.
	 */
	private boolean processIsNotifyable(Program p, int minus){
		try{			
			String txtStart = p.getDateTime();			
			SimpleDateFormat fmt1 = new SimpleDateFormat("dd.MM.yyyy HH:mm");			
			Calendar time1 = Calendar.getInstance();						
			Date date1 = fmt1.parse(txtStart);					
			time1.setTime(date1);
			// Start time moved back by the lead time must not be in the past
			time1.add(Calendar.SECOND, -minus);					
			if (System.currentTimeMillis() <= time1.getTimeInMillis()){						
				return true;
			}				
		}catch(ParseException e){
			e.printStackTrace();					
		}		
		return false;
	}	
	
	private void showToast(String text){		
		Toast.makeText(MyApp.getMyContext(), text, Toast.LENGTH_LONG).show();
	}
	
}
