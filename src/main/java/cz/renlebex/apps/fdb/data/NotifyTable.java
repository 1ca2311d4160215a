/*
 * Stores reminders in the "notify" SQLite table, one row per program id. Each row holds the Notify
 * serialized to JSON by Gson plus its start (run) and trigger times in milliseconds. Every public
 * method is synchronized and follows the same cycle: open the database through NotifyHelper, run
 * one statement or query, close it. The shared db field is reassigned on each open, so the
 * synchronization keeps two methods from using the same handle at once.
 */
package cz.renlebex.apps.fdb.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class NotifyTable {
	
	private static final String DATABASE_NAME = "notify.db";
	/**
	 * Raising this value runs onUpgrade, which drops and recreates the table, so every stored
	 * reminder is lost.
	 */
	private static final int DATABASE_VERSION = 2;
	
	public static final String PROGID = "progid";
	public static final String JSON = "json";	
	public static final String RUN = "run";
	public static final String TRIGGER = "trigger";
	
	private static final String TABLE_NAME = "notify";
	/**
	 * The column order sets the cursor indexes: in FROM index 0 is the program id and index 1 is
	 * the JSON, while in FROM2 index 0 is the id and index 1 is the trigger.
	 */
	private static String[] FROM = {PROGID, JSON, RUN, TRIGGER};
	private static String[] FROM2 = {PROGID, TRIGGER};
	
	/**
	 * Results come back with the earliest program start first.
	 */
	private static String ORDER_BY = RUN + " ASC";
    private static final String INSERT ="INSERT INTO " + TABLE_NAME + "(" + PROGID +"," + JSON + "," + RUN + "," + TRIGGER + ") VALUES (?,?,?,?)";
    
    private Gson mJson;
    private Context mContext;
    /**
     * Set by getWritableDB or getReadableDB and closed by releaseDB. Each public method does all
     * three in turn.
     */
    private SQLiteDatabase db;
    private NotifyHelper mNotifyHelper;
    private SQLiteStatement insertStmt;	
	
	public NotifyTable(Context context){
		mContext = context;
		mNotifyHelper = new NotifyHelper(mContext);
		mJson = new Gson();
	}

	private void getWritableDB(){
		db = mNotifyHelper.getWritableDatabase();
	}
	
	private void getReadableDB(){
		db = mNotifyHelper.getReadableDatabase();
	}
	
	/**
	 * Must come after one of the open methods has set db. Closing is skipped when the handle is
	 * already closed.
	 */
	private void releaseDB(){
		if (db.isOpen()){
			db.close();
		}
	}	
	
	/**
	 * Returns false without inserting when trigger is -1; finally still closes the statement and
	 * the database. A second row for the same id breaks the primary key, and the SQLException is
	 * reported as false.
	 */
	public synchronized boolean Insert(int id, Notify n, long run, long trigger) {
		boolean ok = true;
		this.getWritableDB();
        try{
            insertStmt = db.compileStatement(INSERT);

            if (trigger == -1){
            	return false;
            }            
            insertStmt.bindLong(1, id);
            // The whole Notify is kept as JSON. SelectAll and SelectOne turn it back into objects
            // with Gson.
            insertStmt.bindString(2, mJson.toJson(n));
            insertStmt.bindLong(3, run);
            insertStmt.bindLong(4, trigger);
            insertStmt.executeInsert();

        }catch(SQLException E){
        	ok = false;
            Log.i("NOTIFY", "Chyba při ukládání pořadu");
        } finally {
        	if (insertStmt != null) insertStmt.close();
        	this.releaseDB();   
        }
                
        return ok;
    }	
	
	/**
	 * Uses a bound argument. It returns false when no row matched, and DELETE removes at most one
	 * row because the id is the primary key.
	 */
	public synchronized boolean Delete(int progid){		
		this.getWritableDB();		
		int rows = db.delete(TABLE_NAME, PROGID + " = ?", new String[] {String.valueOf(progid)});
		this.releaseDB();  
	    return rows > 0;	
	}	

	/**
	 * Returns an empty list for an empty table, and the Notify objects come back in run order.
	 */
	public synchronized ArrayList<Notify> SelectAll(){
		this.getReadableDB();		
		ArrayList<Notify> items = new ArrayList<Notify>();
	    Cursor cursor = db.query(TABLE_NAME, FROM, null, null, null, null, ORDER_BY);
	    if (cursor.moveToFirst()){	        
	        do {	            
	        	String json = cursor.getString(1);
	        	Notify item = mJson.fromJson(json, Notify.class);  
	        	items.add(item);   	
	        	
	        } while (cursor.moveToNext());
	    }
	    if (cursor != null && !cursor.isClosed()){
	    	cursor.close();
	    }
	    this.releaseDB();        
	    return items;
	}
	
	/**
	 * The Hashtable does not keep the run order of the query. Keys are unique because the program
	 * id is the primary key.
	 */
	public synchronized Set<Map.Entry<Integer , Long>> SelectTimes(){		
		this.getReadableDB();		
		Hashtable<Integer, Long> items = new Hashtable<Integer, Long>();
	    Cursor cursor = db.query(TABLE_NAME, FROM2, null, null, null, null, ORDER_BY);
	    if (cursor.moveToFirst()){	        
	        do {	        	        		        	
	        	items.put(cursor.getInt(0), cursor.getLong(1));	
	        	
	        } while (cursor.moveToNext());
	    }
	    if (cursor != null && !cursor.isClosed()){
	    	cursor.close();
	    }
	    this.releaseDB();        
	    return items.entrySet();		
	}		

	public synchronized ArrayList<Integer> SelectIds(){
		this.getReadableDB();		
		ArrayList<Integer> ids = new ArrayList<Integer>();
	    Cursor cursor = db.query(TABLE_NAME, FROM, null, null, null, null, ORDER_BY);
	    if (cursor.moveToFirst()){	        
	        do {	        	        	
	        	ids.add(cursor.getInt(0));	
	        } while (cursor.moveToNext());
	    }
	    if (cursor != null && !cursor.isClosed()){
	    	cursor.close();
	    }
	    this.releaseDB();        
	    return ids;
	}	
	
	/**
	 * queryNumEntries runs a row count over the whole table.
	 */
	public synchronized long CountAll(){
		this.getReadableDB();
		long count = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
		this.releaseDB();
        return count;
    }	
	
	public synchronized Notify SelectOne(int progid){
		this.getReadableDB();		
		Notify n = null;
	    // The selection concatenates an int, so only digits reach the SQL. The loop breaks after
	    // the first row, and the result is null when no row matches.
	    Cursor cursor = db.query(TABLE_NAME, FROM, PROGID + " = " + progid, null, null, null, ORDER_BY);
	    if (cursor.moveToFirst()){	        
	        do {	        			        	
	        	String json = cursor.getString(1);
	        	n = mJson.fromJson(json, Notify.class);
	        	break;
	        } while (cursor.moveToNext());
	    }
	    if (cursor != null && !cursor.isClosed()){
	    	cursor.close();
	    }
	    this.releaseDB();        
	    return n;
	}
	
	private static class NotifyHelper extends SQLiteOpenHelper{
		
		public NotifyHelper(Context ctx) {			
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// An INTEGER PRIMARY KEY makes progid the unique rowid. Under SQLite's affinity rules
			// the DATATIME type gets NUMERIC affinity, so the millisecond longs are stored as
			// integers.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + 
					PROGID + " INTEGER PRIMARY KEY, " + 
					JSON + " TEXT NOT NULL," + 
					RUN + " DATATIME NOT NULL, " + 
					TRIGGER + " DATATIME NOT NULL);");			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	        onCreate(db);	
		}		
	}
}
