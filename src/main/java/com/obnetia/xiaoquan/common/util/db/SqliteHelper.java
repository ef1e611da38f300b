/*
 * Wraps one shared SQLiteDatabase handle in a process-wide singleton that implements IDao, and
 * adds a key/value store on the kv table. getInstance builds the instance from the application
 * context and rebuilds it whenever the database file is missing. The constructor opens the file
 * through DBOpenHelper, which creates or migrates the schema. Writes and transaction calls
 * serialize on _writeLock, while reads run unlocked on the same handle. Failures are logged and
 * returned as 0, null or false rather than thrown; the one exception is setValue's empty-key
 * check.
 */
package com.obnetia.xiaoquan.common.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.common.util.LogUtil;

import java.io.File;
import java.io.IOError;

public class SqliteHelper implements IDao {

    public static final String TAG = "SqliteHelper";

    // 单例模式
    private static volatile SqliteHelper instance = null;

    /**
     * All instances share this handle. When close sets it to null, the next constructor opens a
     * new one.
     */
    private static SQLiteDatabase mSqliteDb = null;

    /**
     * A zero-length array used only as a monitor. Every write and each transaction call lock it;
     * reads do not.
     */
    private static final byte[] _writeLock = new byte[0];

    private SqliteHelper(Context context) {
        // A handle is opened only when none is held, and DBOpenHelper's onCreate or onUpgrade runs
        // during that open.
        if (mSqliteDb == null) {

            DBOpenHelper helper = new DBOpenHelper(context, TableSchema.DATABASE_NAME, null,
                    TableSchema.DATABASE_VERSION);

            // This handle serves writes as well, since SQLiteOpenHelper returns a writable
            // database unless the file can only be opened read-only.
            mSqliteDb = helper.getReadableDatabase();

        }
    }

    public static synchronized SqliteHelper getInstance(Context context) {
        // When the file is missing, closing the old instance nulls an open handle, so the new
        // constructor reopens the file and DBOpenHelper recreates the tables.
        if (instance == null || !isDBExists(context)) {
            if (instance != null) instance.close();
            instance = new SqliteHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean isDBExists(Context context) {
        // The path checked is Config.BASE_FOLDER(context), then "databases", a separator and
        // DATABASE_NAME. If this does not match where SQLiteOpenHelper stores the file, every
        // getInstance call rebuilds the instance.
        String DB_PATH = Config.BASE_FOLDER(context) + "databases" + File.separator;
        File tmpDB = new File(DB_PATH + TableSchema.DATABASE_NAME);
        return tmpDB.exists();
    }

    public long insertData(String table, ContentValues values) {
        LogUtil.d(TAG, "----------------------------------------- insertData: table: " + table);
        // This stays 0 only if a SQLiteException escapes insert. SQLiteDatabase.insert otherwise
        // returns the new row id, or -1 for a failure it handles itself.
        long _ret = 0;
        synchronized (_writeLock) {

            try {
                _ret = mSqliteDb.insert(table, null, values);
            } catch (SQLiteException e) {
                LogUtil.i(TAG, e.toString());
            }

        }
        return _ret;
    }

    public int updateData(String table, ContentValues values, String selection, String[] selectionArgs) {
        LogUtil.d(TAG, "----------------------------------------- updateData: table: " + table);
        int code = 0;
        synchronized (_writeLock) {
            try {
                // Returns the number of rows changed, which is 0 both when nothing matched and
                // when the update threw.
                code = mSqliteDb.update(table, values, selection, selectionArgs);
            } catch (SQLiteException e) {
                LogUtil.i(TAG, e.toString());
            }

        }
        return code;
    }

    public int deleteData(String table, String selection, String[] selectionArgs) {
        LogUtil.d(TAG, "----------------------------------------- deleteData: table: " + table);
        int code = 0;
        synchronized (_writeLock) {
            try {
                code = mSqliteDb.delete(table, selection, selectionArgs);
            } catch (SQLiteException e) {
                LogUtil.i(TAG, e.toString());
            }

        }
        return code;
    }

    @Override
    public Cursor selectData(String sql, String[] selectionArgs) {
        LogUtil.d(TAG, "----------------------------------------- selectData: sql: " + sql);
        Cursor cur = null;
        try {
            // The caller owns the returned cursor and must close it. The result is null when the
            // query throws, so callers need a null check.
            cur = mSqliteDb.rawQuery(sql, selectionArgs);
        } catch (SQLiteException e) {
            LogUtil.i(TAG, e.toString());
        }
        return cur;
    }

    @Override
    public void execSQL(String sql) {
        LogUtil.d(TAG, "----------------------------------------- execSQL: sql: " + sql);
        try {
            // Any exception here is logged at verbose level and dropped, so a failing statement
            // gives the caller no signal.
            synchronized (_writeLock) {
                mSqliteDb.execSQL(sql);
            }
        } catch (Exception e) {

            LogUtil.v(TAG, e.toString());
        }

    }

    /**
     * 事务开始
     */
    public void beginTransaction() {
        synchronized (_writeLock) {
            // Must be paired with endTransaction on the same thread. Changes commit only if
            // setTransactionSuccessful ran before endTransaction; otherwise they roll back. The
            // lock covers this single call, not the whole transaction.
            mSqliteDb.beginTransaction();
        }
    }

    /**
     * 事务结束
     */
    public void endTransaction() {
        synchronized (_writeLock) {
            mSqliteDb.endTransaction();
        }
    }

    /**
     * 事务提交
     */
    public void setTransactionSuccessful() {
        synchronized (_writeLock) {
            mSqliteDb.setTransactionSuccessful();
        }
    }

    private void close() {
        if (mSqliteDb != null) {
            if (mSqliteDb.isOpen()) {
                mSqliteDb.close();
                mSqliteDb = null;
            }
        }
    }

    /**
     * 判断表是否存在
     */
    public boolean tabIsExist(String tabName) {
        LogUtil.d(TAG, "----------------------------------------- tabIsExist: " + tabName);
        boolean result = false;
        if (tabName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
            // count(*) always yields one row, so the result depends only on whether the count for
            // the trimmed name is above 0. Any error leaves the result false.
            cursor = mSqliteDb.rawQuery(sql, new String[]{tabName.trim()});
            if (cursor != null && cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }

        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 判断字段是否存在
     */
    private boolean checkColumnExists(String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = mSqliteDb.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName, "%" + columnName + "%"});
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
            result = false;
        } catch (Exception e) {
            LogUtil.e(TAG, "checkColumnExists2..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }


    public String getValue(String k) {
        String vRet = null;
        try {

            // Only the first matching row is read. kv has no unique key, and setValue keeps one
            // row per key by updating an existing key instead of inserting.
            Cursor cur = mSqliteDb.rawQuery("SELECT " + TableSchema.KV.value + " FROM " + TableSchema.KV.TABLE_NAME
                    + " WHERE " + TableSchema.KV.key + " = ? ", new String[]{k});
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    vRet = cur.getString(0);
                }
                cur.close();
            }

        } catch (Exception e) {
            vRet = null;
        }

        return vRet;
    }

    public String getValue(String k, String d) {
        String cur = getValue(k);
        // An empty stored value counts as absent: with "" stored under k, getValue(k, "x") returns
        // "x".
        if (!TextUtils.isEmpty(cur)) {
            return cur;
        }
        return d;
    }

    public void setValue(String k, String v) {
        // This is the only failure in the class that reaches the caller, and it is raised before
        // any database work.
        if (TextUtils.isEmpty(k)) {
            throw new IllegalArgumentException("the argument key can not be null or empty");
        }
        try {
            // The lock covers both the existence check and the write, so two setValue calls cannot
            // both find the key missing and insert it twice. insertValue and updateValue lock
            // again, which works because Java monitors are reentrant.
            synchronized (_writeLock) {
                if (keyExist(k)) {
                    updateValue(k, v);
                } else {
                    insertValue(k, v);
                }
            }
        } catch (Exception e) {
            // Errors are printed and dropped, so the caller cannot tell whether the value was
            // stored.
            e.printStackTrace();
        } catch (IOError e) {
        }
    }

    private boolean keyExist(String k) {
        boolean ret = false;
        try {
            // Any error is treated as the key being absent, which sends setValue down the insert
            // path.
            Cursor cur = mSqliteDb.rawQuery(TableSchema.KV.SELECT + " WHERE k = ? ", new String[]{k});
            if (cur != null) {
                if (cur.getCount() > 0) {
                    ret = true;

                } else {
                    ret = false;
                }
            }
            cur.close();

        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    private long insertValue(String k, String v) {
        ContentValues values = new ContentValues();
        values.put(TableSchema.KV.key, k);
        values.put(TableSchema.KV.value, v);
        synchronized (_writeLock) {
            return mSqliteDb.insert(TableSchema.KV.TABLE_NAME, null, values);
        }
    }

    private int updateValue(String k, String v) {
        ContentValues values = new ContentValues();
        values.put(TableSchema.KV.value, v);
        values.put(TableSchema.KV.key, k);
        synchronized (_writeLock) {
            return mSqliteDb.update(TableSchema.KV.TABLE_NAME, values, TableSchema.KV.key + " = ?",
                    new String[]{k});
        }
    }
}
