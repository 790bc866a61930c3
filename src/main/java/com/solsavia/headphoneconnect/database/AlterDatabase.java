/*
 * Holds the SQL statements that bring an older app-list database up to the current column layout,
 * grouped by the schema version that introduced them. Every statement is assembled from the table
 * and column name constants in Database, so renaming a constant there changes these statements as
 * well. Database.onUpgrade runs the version-3 group when the stored version is below 3 and the
 * version-4 group when it is below 4. As a result, a file at version 2 passes through both groups
 * in order. SQLite rejects ADD COLUMN for a column that already exists, so each statement must run
 * at most once against a given file.
 */
package com.solsavia.headphoneconnect.database;

/**
 * Only static string constants live here, and nothing in this class opens or touches a database
 * itself.
 */
public class AlterDatabase {
    public static final String TAG = "Database";

    // VERSION 3
    public static final String ALTER_CONNECT_TABLE_3 = "ALTER TABLE " + Database.CONNECT_TABLE + " ADD COLUMN " + Database.APP_COLUMN_SYSTEM + " INTEGER";
    /**
     * Each version-3 statement adds is_system to one of the four list tables. No default is given,
     * so rows that already exist get NULL in the new column.
     */
    public static final String ALTER_DISCONNECT_TABLE_3 = "ALTER TABLE " + Database.DISCONNECT_TABLE + " ADD COLUMN " + Database.APP_COLUMN_SYSTEM + " INTEGER";
    public static final String ALTER_CONNECT_BLACKLIST_TABLE_3 = "ALTER TABLE " + Database.CONNECT_BLACKLIST_TABLE + " ADD COLUMN " + Database.APP_COLUMN_SYSTEM + " INTEGER";
    public static final String ALTER_DISCONNECT_BLACKLIST_TABLE_3 = "ALTER TABLE " + Database.DISCONNECT_BLACKLIST_TABLE + " ADD COLUMN " + Database.APP_COLUMN_SYSTEM + " INTEGER";
    /**
     * Creates the app table with the package name as the primary key, which allows one row per
     * package. It carries the version-3 column set only, without the size, time and version
     * columns that the version-4 statements add.
     */
    public static final String CREATE_ALL_TABLE_3 = "CREATE TABLE "+ Database.APP_TABLE +" (" + Database.APP_COLUMN_NAME + " TEXT, " + Database.APP_COLUMN_INDEX + " INTEGER, " + Database.APP_COLUMN_PACKAGE_NAME + " TEXT PRIMARY KEY, icon BLOG, " + Database.APP_COLUMN_SYSTEM + " INTEGER)";

    // VERSION 4
    public static final String ALTER_CONNECT_TABLE_SIZE_4 = "ALTER TABLE " + Database.CONNECT_TABLE + " ADD COLUMN " + Database.APP_COLUMN_SIZE + " LONG";
    /**
     * The version-4 group adds the same four columns (size, time, version code, version name) to
     * each of the five tables, making twenty statements in all. LONG is not a native SQLite type:
     * under SQLite's affinity rules it gives NUMERIC affinity, which still stores whole numbers as
     * integers.
     */
    public static final String ALTER_CONNECT_TABLE_TIME_4 = "ALTER TABLE " + Database.CONNECT_TABLE + " ADD COLUMN " + Database.APP_COLUMN_TIME + " LONG";
    public static final String ALTER_CONNECT_TABLE_VERSION_CODE_4 = "ALTER TABLE " + Database.CONNECT_TABLE + " ADD COLUMN " + Database.APP_COLUMN_VERSION_CODE + " INTEGER";
    public static final String ALTER_CONNECT_TABLE_VERSION_NAME_4 = "ALTER TABLE " + Database.CONNECT_TABLE + " ADD COLUMN " + Database.APP_COLUMN_VERSION_NAME + " TEXT";
    public static final String ALTER_DISCONNECT_TABLE_SIZE_4 = "ALTER TABLE " + Database.DISCONNECT_TABLE + " ADD COLUMN " + Database.APP_COLUMN_SIZE + " LONG";
    public static final String ALTER_DISCONNECT_TABLE_TIME_4 = "ALTER TABLE " + Database.DISCONNECT_TABLE + " ADD COLUMN " + Database.APP_COLUMN_TIME + " LONG";
    public static final String ALTER_DISCONNECT_TABLE_VERSION_CODE_4 = "ALTER TABLE " + Database.DISCONNECT_TABLE + " ADD COLUMN " + Database.APP_COLUMN_VERSION_CODE + " INTEGER";
    public static final String ALTER_DISCONNECT_TABLE_VERSION_NAME_4 = "ALTER TABLE " + Database.DISCONNECT_TABLE + " ADD COLUMN " + Database.APP_COLUMN_VERSION_NAME + " TEXT";
    public static final String ALTER_CONNECT_BLACKLIST_TABLE_SIZE_4 = "ALTER TABLE " + Database.CONNECT_BLACKLIST_TABLE + " ADD COLUMN " + Database.APP_COLUMN_SIZE + " LONG";
    public static final String ALTER_CONNECT_BLACKLIST_TABLE_TIME_4 = "ALTER TABLE " + Database.CONNECT_BLACKLIST_TABLE + " ADD COLUMN " + Database.APP_COLUMN_TIME + " LONG";
    public static final String ALTER_CONNECT_BLACKLIST_TABLE_VERSION_CODE_4 = "ALTER TABLE " + Database.CONNECT_BLACKLIST_TABLE + " ADD COLUMN " + Database.APP_COLUMN_VERSION_CODE + " INTEGER";
    public static final String ALTER_CONNECT_BLACKLIST_TABLE_VERSION_NAME_4 = "ALTER TABLE " + Database.CONNECT_BLACKLIST_TABLE + " ADD COLUMN " + Database.APP_COLUMN_VERSION_NAME + " TEXT";
    public static final String ALTER_DISCONNECT_BLACKLIST_TABLE_SIZE_4 = "ALTER TABLE " + Database.DISCONNECT_BLACKLIST_TABLE + " ADD COLUMN " + Database.APP_COLUMN_SIZE + " LONG";
    public static final String ALTER_DISCONNECT_BLACKLIST_TABLE_TIME_4 = "ALTER TABLE " + Database.DISCONNECT_BLACKLIST_TABLE + " ADD COLUMN " + Database.APP_COLUMN_TIME + " LONG";
    public static final String ALTER_DISCONNECT_BLACKLIST_TABLE_VERSION_CODE_4 = "ALTER TABLE " + Database.DISCONNECT_BLACKLIST_TABLE + " ADD COLUMN " + Database.APP_COLUMN_VERSION_CODE + " INTEGER";
    public static final String ALTER_DISCONNECT_BLACKLIST_TABLE_VERSION_NAME_4 = "ALTER TABLE " + Database.DISCONNECT_BLACKLIST_TABLE + " ADD COLUMN " + Database.APP_COLUMN_VERSION_NAME + " TEXT";
    /**
     * These four statements target the app table and are the first ones onUpgrade runs in the
     * version-4 block. If any ALTER fails, the exception propagates out of onUpgrade and the
     * upgrade does not complete.
     */
    public static final String ALTER_ALL_TABLE_SIZE_4 = "ALTER TABLE " + Database.APP_TABLE + " ADD COLUMN " + Database.APP_COLUMN_SIZE + " LONG";
    public static final String ALTER_ALL_TABLE_TIME_4 = "ALTER TABLE " + Database.APP_TABLE + " ADD COLUMN " + Database.APP_COLUMN_TIME + " LONG";
    public static final String ALTER_ALL_TABLE_VERSION_CODE_4 = "ALTER TABLE " + Database.APP_TABLE + " ADD COLUMN " + Database.APP_COLUMN_VERSION_CODE + " INTEGER";
    public static final String ALTER_ALL_TABLE_VERSION_NAME_4 = "ALTER TABLE " + Database.APP_TABLE + " ADD COLUMN " + Database.APP_COLUMN_VERSION_NAME + " TEXT";
}
