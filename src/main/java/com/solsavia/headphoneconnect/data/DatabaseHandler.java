/*
 * Keeps four lists of apps in SQLite, one table per list type, and each row holds an app's label,
 * package name, PNG icon bytes and index. Callers build the handler and call open() to get the
 * shared writable connection in database. They then use the synchronized methods, which map a type
 * through getTableForType and match rows by package name. Loaded rows become AppInfo objects with
 * isMain set, so getAllApps returns them in index order. A version change drops all four tables
 * and recreates them empty.
 */
package com.solsavia.headphoneconnect.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solsavia.headphoneconnect.HeadphoneConnect;

import java.util.ArrayList;
import java.util.Collections;

public class DatabaseHandler extends SQLiteOpenHelper {
 
    // Database Version
    private static final int DATABASE_VERSION = 2;
 
    // Database Name
    private static final String DATABASE_NAME = "apps.db";
 
    // Apps table name
    private static final String TABLE_CONNECT = "connect";
    private static final String TABLE_DISCONNECT = "disconnect";
    private static final String TABLE_CONNECT_BLACKLIST = "connect_blacklist";
    private static final String TABLE_DISCONNECT_BLACKLIST = "disconnect_blacklist";
 
    // Apps Table Columns names
    private static final String KEY_NAME = "name";
    private static final String KEY_PACKAGE = "pname";
    private static final String KEY_ICON = "icon";
    private static final String KEY_INDEX = "indexer";
    
    /**
     * Null until open() runs; every CRUD method uses it, so a CRUD call before open() fails.
     */
    private SQLiteDatabase database;
    /**
     * Kept to build BitmapDrawable icons with the app's resources when rows are read.
     */
    private Context mContext;
 
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }
    
    public void open() throws SQLException {
    	database = getWritableDatabase();
    }
 
    // Creating Tables
    public void onCreate(SQLiteDatabase db) {
        // All four tables share this schema. The icon bytes go into a TEXT column, which SQLite
        // keeps as a blob. The integer index is stored as text and read back with getInt.
        String CREATE_CONNECT_TABLE = "CREATE TABLE " + TABLE_CONNECT + "("
                + KEY_NAME + " TEXT," + KEY_PACKAGE + " TEXT," + KEY_ICON
                + " TEXT," + KEY_INDEX + " TEXT" + ")";
        String CREATE_DISCONNECT_TABLE = "CREATE TABLE " + TABLE_DISCONNECT + "("
                + KEY_NAME + " TEXT," + KEY_PACKAGE + " TEXT," + KEY_ICON
                + " TEXT," + KEY_INDEX + " TEXT" + ")";
        String CREATE_CONNECT_BLACLIST_TABLE = "CREATE TABLE " + TABLE_CONNECT_BLACKLIST + "("
                + KEY_NAME + " TEXT," + KEY_PACKAGE + " TEXT," + KEY_ICON
                + " TEXT," + KEY_INDEX + " TEXT" + ")";
        String CREATE_DISCONNECT_BLACKLIST_TABLE = "CREATE TABLE " + TABLE_DISCONNECT_BLACKLIST + "("
                + KEY_NAME + " TEXT," + KEY_PACKAGE + " TEXT," + KEY_ICON
                + " TEXT," + KEY_INDEX + " TEXT" + ")";
        db.execSQL(CREATE_CONNECT_TABLE);
        db.execSQL(CREATE_DISCONNECT_TABLE);
        db.execSQL(CREATE_CONNECT_BLACLIST_TABLE);
        db.execSQL(CREATE_DISCONNECT_BLACKLIST_TABLE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONNECT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DISCONNECT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONNECT_BLACKLIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DISCONNECT_BLACKLIST);
 
        // Create tables again
        onCreate(db);
    }
 
    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */
    
    // Adding new app
    public synchronized boolean addApp(AppInfo app, int type) {
    	boolean result = false;
    	
    	// A package already present in this table is skipped and false is returned, so this method
    	// adds each package at most once per table.
    	if (!contains(app, type)) {
    		ContentValues values = new ContentValues();
            values.put(KEY_NAME, app.appname); // App Name
            values.put(KEY_PACKAGE, app.pname); // App Package
            values.put(KEY_ICON, app.getIconByteArray()); // App Icon
            values.put(KEY_INDEX, app.index); // App Index
        	
        	// insert returns -1 on failure, so true means a row was written.
        	if (database.insert(getTableForType(type), null, values) != -1)
        		result = true;
    	}
    	
    	return result; 
    }
    
    /**
     * Maps the HeadphoneConnect list constants to table names; any other type yields an empty
     * name.
     */
    public String getTableForType(int type) {
    	String tableResult = ""; 
    	switch (type) {
    	
        case HeadphoneConnect.CONNECT:
        	tableResult = TABLE_CONNECT;
        	break;
        	
        case HeadphoneConnect.DISCONNECT:
        	tableResult = TABLE_DISCONNECT;
        	break;
        	
        case HeadphoneConnect.BLACKLIST_CONNECT:
        	tableResult = TABLE_CONNECT_BLACKLIST;
        	break;
        	
        case HeadphoneConnect.BLACKLIST_DISCONNECT:
        	tableResult = TABLE_DISCONNECT_BLACKLIST;
        	break;
    	}
    	return tableResult;
    }
 
    // Getting single app
    public synchronized AppInfo getApp(String pname, int type) {
        // Matches on package name with a bound argument; only the first matching row is used, and
        // null is returned when there is none.
        Cursor cursor = database.query(getTableForType(type), new String[] { KEY_NAME,
                KEY_PACKAGE, KEY_ICON, KEY_INDEX }, KEY_PACKAGE + "=?",
                new String[] { pname }, null, null, null, null);
        
        AppInfo app = null;
        if (cursor != null) { 
        	if(cursor.moveToFirst()) {
	        	app = new AppInfo();
	        	app.appname = cursor.getString(0);
	        	app.pname = cursor.getString(1);
	        	// Column 2 holds the PNG bytes from getIconByteArray; decoding them sets app.icon.
	        	app.convertByteArrayToBitmap(mContext, cursor.getBlob(2));
	        	app.index = cursor.getInt(3);
	        	// isMain makes compareTo order these apps by index.
	        	app.isMain = true;
        	}
        	cursor.close();
        }
        return app;
    }
 
    public synchronized boolean contains(AppInfo app, int type) {
        Cursor cursor = database.query(getTableForType(type), new String[] { KEY_NAME,
                KEY_PACKAGE, KEY_ICON, KEY_INDEX }, KEY_PACKAGE + "=?",
                new String[] { app.pname }, null, null, null, null);
        // Only presence matters; moveToFirst is false for an empty result.
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }
    
    // Getting all apps
    public synchronized ArrayList<AppInfo> getAllApps(int type) {
        ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + getTableForType(type);
 
        Cursor cursor = database.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                AppInfo app = new AppInfo();
                app.appname = cursor.getString(0);
                app.pname = cursor.getString(1);
                app.convertByteArrayToBitmap(mContext, cursor.getBlob(2));
                app.index = cursor.getInt(3);
                app.isMain = true;
                // Adding app to list
                appList.add(app);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Sort all apps by indexer
        Collections.sort(appList);
        // return app list
        return appList;
    }
 
    // Updating single app
    public synchronized int updateApp(AppInfo app, int type) {
 
        // Rewrites all four columns of the rows with this package name and returns how many rows
        // changed, 0 if the package is absent.
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, app.appname);
        values.put(KEY_PACKAGE, app.pname);
        values.put(KEY_ICON, app.getIconByteArray());
        values.put(KEY_INDEX, app.index);
 
        // updating row
        return database.update(getTableForType(type), values, KEY_PACKAGE + " = ?",
                new String[] { app.pname });
    }
 
    // Deleting single app
    public synchronized boolean deleteApp(AppInfo app, int type) {
    	int deletedRows = database.delete(getTableForType(type), KEY_PACKAGE + " = ?",
                new String[] { app.pname });
        // False means no row had this package name.
        return (deletedRows != 0);
    }
 
    public synchronized boolean deleteAllApps(int type) {
    	// The where clause "1" matches every row, so the whole table is emptied; false means it
    	// was already empty.
    	int deletedRows = database.delete(getTableForType(type), "1", 
    			new String[] { });
        return (deletedRows != 0);
    }
    
    // Getting apps Count
    public synchronized int getAppsCount(int type) {
        String countQuery = "SELECT  * FROM " + getTableForType(type);
        // Counts by loading every row and reading the cursor size.
        Cursor cursor = database.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
 
        // return count
        return count;
    }
    
    public boolean isOpen(){
    	boolean result = false;
    	// database.isOpen() throws if open() has not yet assigned it; that and any other exception
    	// report false.
    	try {
    		result = database.isOpen();
    	} catch (Exception e) {
    		result = false;
    	}
        return result;
    }
}
