/*
 * Creates and migrates the app's SQLite schema through the SQLiteOpenHelper callbacks.
 * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the stored version is
 * lower than the one passed in. Both paths run CREATE TABLE IF NOT EXISTS statements from
 * TableSchema. They then add each missing column after checkColumnExists reports it absent, so
 * running them against tables that already have those columns changes nothing. onUpgrade only logs
 * the two version numbers, so every upgrade runs the same steps.
 */
package com.obnetia.xiaoquan.common.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Debug;

import com.obnetia.xiaoquan.common.util.LogUtil;

public class DBOpenHelper extends SQLiteOpenHelper {

    public static final String TAG = "DBOpenHelper";

    /**
     * name and version come from TableSchema through SqliteHelper, and the file is opened only by
     * a later getReadableDatabase or getWritableDatabase call.
     */
    public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
        super(context, name, factory, version);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String sql = TableSchema.Friend.CREATE_TABLE;
        db.execSQL(sql);

        // msgbox has to exist before the status, time and hostid checks below, because ALTER TABLE
        // on a missing table fails.
        sql = TableSchema.Msgbox.CREATE_TABLE;
        db.execSQL(sql);

        sql = TableSchema.KV.CREATE_TABLE;
        db.execSQL(sql);

        // A freshly created msgbox lacks both status and time, so on a new database both ALTERs
        // run here.
        if (!checkColumnExists(db, TableSchema.Msgbox.TABLE_NAME, TableSchema.Msgbox.status)) {
            sql = TableSchema.Msgbox.ADD_COLUMN_STATTUS;
            db.execSQL(sql);
        }

        if (!checkColumnExists(db, TableSchema.Msgbox.TABLE_NAME, TableSchema.Msgbox.time)) {
            sql = TableSchema.Msgbox.ADD_COLUMN_TIMESTAMP;
            db.execSQL(sql);
        }

        sql = TableSchema.FriendNews.CREATE_TABLE;
        db.execSQL(sql);

        // friend and msgbox are created with uid and hostid already in place, so on a new database
        // these three checks find them and skip their ALTERs.
        if (!checkColumnExists(db, TableSchema.Friend.TABLE_NAME, TableSchema.Friend.uid)) {
            sql = TableSchema.Friend.ADD_COLUMN_UID;
            db.execSQL(sql);
        }
        if (!checkColumnExists(db, TableSchema.Friend.TABLE_NAME, TableSchema.Friend.hostid)) {
            sql = TableSchema.Friend.ADD_COLUMN_HOSTID;
            db.execSQL(sql);
        }
        if (!checkColumnExists(db, TableSchema.Msgbox.TABLE_NAME, TableSchema.Msgbox.hostid)) {
            sql = TableSchema.Msgbox.ADD_COLUMN_HOSTID;
            db.execSQL(sql);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d("xiaoquan", "DBOpenHelper=onUpgrade()==start...=time=" + Debug.threadCpuTimeNanos() +"=oldVersion="+oldVersion+"=newVersion="+newVersion);

        // Only kv and friend_news are created on upgrade. friend and msgbox are expected to exist
        // already, and only their missing columns are added.
        String sql = TableSchema.KV.CREATE_TABLE;
        db.execSQL(sql);

        if (!checkColumnExists(db, TableSchema.Msgbox.TABLE_NAME, TableSchema.Msgbox.status)) {
            sql = TableSchema.Msgbox.ADD_COLUMN_STATTUS;
            db.execSQL(sql);
        }

        if (!checkColumnExists(db, TableSchema.Msgbox.TABLE_NAME, TableSchema.Msgbox.time)) {
            sql = TableSchema.Msgbox.ADD_COLUMN_TIMESTAMP;
            db.execSQL(sql);
        }

        sql = TableSchema.FriendNews.CREATE_TABLE;
        db.execSQL(sql);

        if (!checkColumnExists(db, TableSchema.Friend.TABLE_NAME, TableSchema.Friend.uid)) {
            sql = TableSchema.Friend.ADD_COLUMN_UID;
            db.execSQL(sql);
        }
        if (!checkColumnExists(db, TableSchema.Friend.TABLE_NAME, TableSchema.Friend.hostid)) {
            sql = TableSchema.Friend.ADD_COLUMN_HOSTID;
            db.execSQL(sql);
        }
        if (!checkColumnExists(db, TableSchema.Msgbox.TABLE_NAME, TableSchema.Msgbox.hostid)) {
            sql = TableSchema.Msgbox.ADD_COLUMN_HOSTID;
            db.execSQL(sql);
        }

        LogUtil.d("tongchao", "DBOpenHelper=onUpgrade()==end...=time=" + Debug.threadCpuTimeNanos());
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        db.getVersion();
    }

    /**
     * 判断字段是否存在
     */
    private boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // This is true when the table's stored CREATE text in sqlite_master contains
            // columnName anywhere, since the pattern wraps it in %. For example, table msgbox and
            // column time query name = 'msgbox' and sql like '%time%'. SQLite rewrites that stored
            // text after ADD COLUMN, so a column added earlier is found too.
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName, "%" + columnName + "%"});
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
            result = false;
        } catch (Exception e) {
            // On a query error the method returns false, so the caller goes on to attempt the
            // ALTER.
            LogUtil.e(TAG, "checkColumnExists2..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }


}
