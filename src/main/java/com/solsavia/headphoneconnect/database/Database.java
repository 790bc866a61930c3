/*
 * Keeps several lists of installed apps in one SQLite file, using five tables with identical
 * columns, each keyed by package name. The helper creates all five tables for a new file, and for
 * an older file it applies the AlterDatabase statements according to the stored version. Callers
 * must call open() first, because every query method works through the sqlDatabase field that
 * open() sets. Rows go in through AppItem.getContentValues() and come back out through the
 * AppItem(Cursor) constructor over APP_ALL_COLUMNS. All public methods synchronize on the
 * instance, so calls through one Database object never interleave.
 */
package com.solsavia.headphoneconnect.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solsavia.headphoneconnect.app.AppItem;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {
    public static final String TAG = Database.class.getSimpleName();

    /**
     * Raising this number makes the helper call onUpgrade for files stored at a lower version. Any
     * new step must be added both there and in onCreate.
     */
    public static final int VERSION = 4;

    /**
     * Changing the file name makes the helper start a new, empty database instead of reading the
     * existing one.
     */
    public static final String NAME = "headphone_connect_app_databasetwo.db";

    /**
     * The table argument taken by the methods below is placed into the SQL as written and is not
     * bound as a parameter, so it should be one of these constants.
     */
    public static final String CONNECT_TABLE = "connect";
    public static final String DISCONNECT_TABLE = "disconnect";
    public static final String CONNECT_BLACKLIST_TABLE = "connect_blacklist";
    public static final String DISCONNECT_BLACKLIST_TABLE = "disconnect_blacklist";
    public static final String APP_TABLE = "all_apps";

    public static final String APP_COLUMN_NAME = "name";
    public static final String APP_COLUMN_PACKAGE_NAME = "pname";
    public static final String APP_COLUMN_INDEX = "key_index";
    public static final String APP_COLUMN_SYSTEM = "is_system";
    public static final String APP_COLUMN_SIZE = "key_size";
    public static final String APP_COLUMN_TIME = "key_time";
    public static final String APP_COLUMN_VERSION_CODE = "key_version_code";
    public static final String APP_COLUMN_VERSION_NAME = "key_version_name";

    /**
     * getAllApps requests exactly these columns in this order. The cursor handed to
     * AppItem(Cursor) therefore always has this layout.
     */
    public static final String[] APP_ALL_COLUMNS = {
            APP_COLUMN_NAME,
            APP_COLUMN_INDEX,
            APP_COLUMN_PACKAGE_NAME,
            APP_COLUMN_SYSTEM,

            APP_COLUMN_SIZE,
            APP_COLUMN_TIME,
            APP_COLUMN_VERSION_CODE,
            APP_COLUMN_VERSION_NAME
    };

    /**
     * This field stays null until open() runs. Every method except isOpen dereferences it
     * directly, so calling any of them earlier throws a NullPointerException.
     */
    private SQLiteDatabase sqlDatabase;

    /**
     * getSuggestions reads two keys from these preferences: whether to show system apps, and the
     * maximum number of suggestions.
     */
    private SharedPreferences prefs;

    private SharedPreferences config;

    private Context context;

    /**
     * The superclass constructor does not open the file. Creating or upgrading it is deferred
     * until open() calls getWritableDatabase.
     */
    public Database(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
        this.prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        this.config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * If onCreate or onUpgrade needs to run, it happens inside this call. Later calls get back the
     * helper's already-open handle.
     */
    public synchronized void open() throws SQLException {
        sqlDatabase = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All five tables share one layout, and the package name as primary key allows at most one
        // row per package in each table. Queries always name their columns, so the physical column
        // order, which differs in upgraded files, does not matter.
        String db_con = "CREATE TABLE "+ CONNECT_TABLE +" (" + APP_COLUMN_NAME + " TEXT, " + APP_COLUMN_INDEX + " INTEGER, " + APP_COLUMN_PACKAGE_NAME + " TEXT PRIMARY KEY, "+ APP_COLUMN_SYSTEM +" INTEGER, " + APP_COLUMN_SIZE + " LONG, " + APP_COLUMN_TIME + " LONG, " + APP_COLUMN_VERSION_CODE + " LONG, " + APP_COLUMN_VERSION_NAME + " TEXT)";
        String db_dcon = "CREATE TABLE "+ DISCONNECT_TABLE +" (" + APP_COLUMN_NAME + " TEXT, " + APP_COLUMN_INDEX + " INTEGER, " + APP_COLUMN_PACKAGE_NAME + " TEXT PRIMARY KEY, "+ APP_COLUMN_SYSTEM +" INTEGER, " + APP_COLUMN_SIZE + " LONG, " + APP_COLUMN_TIME + " LONG, " + APP_COLUMN_VERSION_CODE + " LONG, " + APP_COLUMN_VERSION_NAME + " TEXT)";
        String db_bl_con = "CREATE TABLE "+ CONNECT_BLACKLIST_TABLE +" (" + APP_COLUMN_NAME + " TEXT, " + APP_COLUMN_INDEX + " INTEGER, " + APP_COLUMN_PACKAGE_NAME + " TEXT PRIMARY KEY, "+ APP_COLUMN_SYSTEM +" INTEGER, " + APP_COLUMN_SIZE + " LONG, " + APP_COLUMN_TIME + " LONG, " + APP_COLUMN_VERSION_CODE + " LONG, " + APP_COLUMN_VERSION_NAME + " TEXT)";
        String db_bl_dcon = "CREATE TABLE "+ DISCONNECT_BLACKLIST_TABLE +" (" + APP_COLUMN_NAME + " TEXT, " + APP_COLUMN_INDEX + " INTEGER, " + APP_COLUMN_PACKAGE_NAME + " TEXT PRIMARY KEY, "+ APP_COLUMN_SYSTEM +" INTEGER, " + APP_COLUMN_SIZE + " LONG, " + APP_COLUMN_TIME + " LONG, " + APP_COLUMN_VERSION_CODE + " LONG, " + APP_COLUMN_VERSION_NAME + " TEXT)";
        String db_apps = "CREATE TABLE "+ APP_TABLE +" (" + APP_COLUMN_NAME + " TEXT, " + APP_COLUMN_INDEX + " INTEGER, " + APP_COLUMN_PACKAGE_NAME + " TEXT PRIMARY KEY, "+ APP_COLUMN_SYSTEM +" INTEGER, " + APP_COLUMN_SIZE + " LONG, " + APP_COLUMN_TIME + " LONG, " + APP_COLUMN_VERSION_CODE + " LONG, " + APP_COLUMN_VERSION_NAME + " TEXT)";
        db.execSQL(db_con);
        db.execSQL(db_dcon);
        db.execSQL(db_bl_con);
        db.execSQL(db_bl_dcon);
        db.execSQL(db_apps);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative. For example, a file at version 2 runs both blocks, while a
        // file at version 3 runs only the second. The guards matter because repeating an ADD
        // COLUMN on a table that already has that column fails.
        if (oldVersion < 3) {
            db.execSQL(AlterDatabase.ALTER_CONNECT_TABLE_3);
            db.execSQL(AlterDatabase.ALTER_DISCONNECT_TABLE_3);
            db.execSQL(AlterDatabase.ALTER_CONNECT_BLACKLIST_TABLE_3);
            db.execSQL(AlterDatabase.ALTER_DISCONNECT_BLACKLIST_TABLE_3);
        }
        if (oldVersion < 4) {
            db.execSQL(AlterDatabase.ALTER_ALL_TABLE_SIZE_4);
            db.execSQL(AlterDatabase.ALTER_ALL_TABLE_TIME_4);
            db.execSQL(AlterDatabase.ALTER_ALL_TABLE_VERSION_CODE_4);
            db.execSQL(AlterDatabase.ALTER_ALL_TABLE_VERSION_NAME_4);

            db.execSQL(AlterDatabase.ALTER_CONNECT_TABLE_SIZE_4);
            db.execSQL(AlterDatabase.ALTER_CONNECT_TABLE_TIME_4);
            db.execSQL(AlterDatabase.ALTER_CONNECT_TABLE_VERSION_CODE_4);
            db.execSQL(AlterDatabase.ALTER_CONNECT_TABLE_VERSION_NAME_4);

            db.execSQL(AlterDatabase.ALTER_CONNECT_BLACKLIST_TABLE_SIZE_4);
            db.execSQL(AlterDatabase.ALTER_CONNECT_BLACKLIST_TABLE_TIME_4);
            db.execSQL(AlterDatabase.ALTER_CONNECT_BLACKLIST_TABLE_VERSION_CODE_4);
            db.execSQL(AlterDatabase.ALTER_CONNECT_BLACKLIST_TABLE_VERSION_NAME_4);

            db.execSQL(AlterDatabase.ALTER_DISCONNECT_TABLE_SIZE_4);
            db.execSQL(AlterDatabase.ALTER_DISCONNECT_TABLE_TIME_4);
            db.execSQL(AlterDatabase.ALTER_DISCONNECT_TABLE_VERSION_CODE_4);
            db.execSQL(AlterDatabase.ALTER_DISCONNECT_TABLE_VERSION_NAME_4);

            db.execSQL(AlterDatabase.ALTER_DISCONNECT_BLACKLIST_TABLE_SIZE_4);
            db.execSQL(AlterDatabase.ALTER_DISCONNECT_BLACKLIST_TABLE_TIME_4);
            db.execSQL(AlterDatabase.ALTER_DISCONNECT_BLACKLIST_TABLE_VERSION_CODE_4);
            db.execSQL(AlterDatabase.ALTER_DISCONNECT_BLACKLIST_TABLE_VERSION_NAME_4);
        }
    }

    /**
     * This returns the raw handle, which is null until open() has run.
     */
    public synchronized SQLiteDatabase getSqlDatabase() {
        return sqlDatabase;
    }

    /**
     * Returns false if the package is already in the table or if insert reports -1. The check and
     * the insert sit in one synchronized method, so no other call on this instance can slip in
     * between them.
     */
    public synchronized boolean addApp(AppItem app, String table) {
        boolean added = false;
        if(!containsApp(app.getPackagename(), table)) {
            ContentValues val = app.getContentValues();
            added = sqlDatabase.insert(table, null, val) != -1;
        }
        return added;
    }

    /**
     * moveToFirst returns true only if the query matched at least one row. The cursor is closed
     * before the result is returned.
     */
    public synchronized boolean containsApp(String pname, String table) {
        String[] colums = { APP_COLUMN_PACKAGE_NAME };
        Cursor c = sqlDatabase.query(table, colums, APP_COLUMN_PACKAGE_NAME+"=?", new String[] {pname}, null, null, null, null);
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    /**
     * Overwrites the matching row with all values from getContentValues and returns the number of
     * rows changed. A package with no row yields 0, and nothing is inserted in that case.
     */
    public synchronized int updateApp(AppItem app, String table) {
        ContentValues val = app.getContentValues();
        return sqlDatabase.update(table, val, APP_COLUMN_PACKAGE_NAME + " = ?", new String[] {app.getPackagename()});
    }

    /**
     * Because the package name is the primary key, the loop sees at most one row. It would keep
     * the last value if there were more, and it returns -1 when no row matches. Appending an empty
     * string turns a null package name into the text "null".
     */
    public synchronized int getIndex(AppItem app, String table) {
        String[] column = { APP_COLUMN_INDEX };
        Cursor c = sqlDatabase.query(table, column, APP_COLUMN_PACKAGE_NAME+"=?", new String[] {app.getPackagename()+""}, null, null, null);
        int index = -1;
        if (c.moveToFirst()) {
            do {
                index = c.getInt(0);
            } while (c.moveToNext());
        }
        c.close();
        return index;
    }

    /**
     * Matches the constraint as a substring of either the app name or the package name. SQLite
     * LIKE ignores ASCII case, and a % or _ inside the constraint acts as a wildcard.
     */
    public synchronized ArrayList<String> getSuggestions(String constraint) {
        ArrayList<String> result = new ArrayList<>();
        String[] colums = { APP_COLUMN_NAME, APP_COLUMN_SYSTEM };
        boolean showSystem = this.prefs.getBoolean("pref_app_select_system", true);
        // A stored value that is not a number makes parseInt throw a NumberFormatException.
        int maxSuggestions = Integer.parseInt(this.prefs.getString("pref_general_suggestions_max", "2"));
        Cursor c = sqlDatabase.query(false, APP_TABLE, colums, APP_COLUMN_NAME + " LIKE ? OR " + APP_COLUMN_PACKAGE_NAME + " LIKE ?", new String[] {"%"+constraint+"%", "%"+constraint+"%"}, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                String appName = c.getString(0);
                // Any nonzero is_system value counts as a system app, and such rows are skipped
                // when showing system apps is turned off.
                if(!showSystem && c.getInt(1) != 0) {
                    continue;
                }
                // The limit is checked before each add. For example, with a maximum of 2 and rows
                // A, A, B, C: A is added, the second A is skipped as a duplicate, B is added, and
                // at C the size is already 2, so the loop stops and returns [A, B]. A maximum of 0
                // returns an empty list.
                if(result.size() >= maxSuggestions) {
                    break;
                }
                // Different packages can share a display name, so names are deduplicated here with
                // a linear search through the list.
                if(!result.contains(appName)) {
                    result.add(c.getString(0));
                }
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Produces one AppItem per row. With no ORDER BY, the rows come back in whatever order SQLite
     * returns them, and an empty table gives an empty list.
     */
    public synchronized ArrayList<AppItem> getAllApps(String table) {
        ArrayList<AppItem> list = new ArrayList<>();

        Cursor c = sqlDatabase.query(false, table, APP_ALL_COLUMNS, null, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                list.add(new AppItem(c));
            } while (c.moveToNext());
        }

        c.close();
        return list;
    }

    /**
     * The catch turns the NullPointerException thrown before open() into false.
     */
    public synchronized boolean isOpen() {
        boolean open = false;
        try {
            open = sqlDatabase.isOpen();
        } catch (Exception e) {
        }
        return open;
    }

    /**
     * A null table or the app table removes the package from all five tables. The method returns
     * true if a row was deleted in any of them.
     */
    public synchronized boolean deleteApp(String pname, String table) {
        int count = 0;
        if(table == null || table.equals(Database.APP_TABLE)) {
            count += this.sqlDatabase.delete(Database.CONNECT_TABLE, APP_COLUMN_PACKAGE_NAME + " = ?", new String[] { pname });
            count += this.sqlDatabase.delete(Database.DISCONNECT_TABLE, APP_COLUMN_PACKAGE_NAME + " = ?", new String[] { pname });
            count += this.sqlDatabase.delete(Database.CONNECT_BLACKLIST_TABLE, APP_COLUMN_PACKAGE_NAME + " = ?", new String[] { pname });
            count += this.sqlDatabase.delete(Database.DISCONNECT_BLACKLIST_TABLE, APP_COLUMN_PACKAGE_NAME + " = ?", new String[] { pname });
            count += this.sqlDatabase.delete(Database.APP_TABLE, APP_COLUMN_PACKAGE_NAME + " = ?", new String[] { pname });
        } else {
            count += this.sqlDatabase.delete(table, APP_COLUMN_PACKAGE_NAME + " = ?", new String[] { pname });
        }
        return count > 0;
    }

    /**
     * The where clause "1" is always true, so every row is deleted. A null table clears all five
     * tables, but passing the app table clears only that table, which differs from how deleteApp
     * treats the app table.
     */
    public synchronized void deleteAllApps(String table) {
        if(table != null) {
            this.sqlDatabase.delete(table, "1", new String[] {});
        } else {
            this.sqlDatabase.delete(Database.CONNECT_TABLE, "1", new String[] {});
            this.sqlDatabase.delete(Database.DISCONNECT_TABLE, "1", new String[] {});
            this.sqlDatabase.delete(Database.CONNECT_BLACKLIST_TABLE, "1", new String[] {});
            this.sqlDatabase.delete(Database.DISCONNECT_BLACKLIST_TABLE, "1", new String[] {});
            this.sqlDatabase.delete(Database.APP_TABLE, "1", new String[] {});
        }
    }
}
