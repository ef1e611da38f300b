package com.obnetia.xiaoquan.common.util.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Data access used by SqliteHelper. Each call names its table or SQL directly, and selection
 * strings use ? placeholders filled from selectionArgs.
 */
public interface IDao {

    /**
     * @param table
     *            :table name
     */
    public abstract long insertData(String table, ContentValues values);

    /**
     * @param table
     *            :table name
     * @param values
     *            :database data which will be update
     * @param selection
     *            :which column will be use to filter data
     * @param selectionArgs
     *            : value of according to column
     */
    public abstract int updateData(String table, ContentValues values, String selection, String[] selectionArgs);

    public abstract int deleteData(String table, String selection, String[] selectionArgs);

    /**
     * @param sql
     *            :sql query to execute
     */
    public abstract Cursor selectData(String sql, String[] selectionArgs);

    public abstract void execSQL(String sql);

}
