/*
 * Holds the database name, the schema version and, for each table, the column names and SQL
 * strings run by DBOpenHelper and SqliteHelper. Each table pairs a CREATE TABLE IF NOT EXISTS
 * statement with ALTER statements for columns added later, so the helper can bring an older file
 * up to the current layout. Every column is TEXT or INTEGER, and no table declares a key or
 * constraint.
 */
package com.obnetia.xiaoquan.common.util.db;

import android.provider.BaseColumns;

public class TableSchema {

    public static final String DATABASE_NAME = "xiaoquan";

    /**
     * Raising this makes SQLiteOpenHelper call DBOpenHelper.onUpgrade on files stored at a lower
     * version.
     */
    public static final int DATABASE_VERSION = 5;

    public static final class KV implements BaseColumns {
        public static final String TABLE_NAME = "kv";

        public static final String key = "k";

        public static final String value = "v";

        /**
         * IF NOT EXISTS lets onUpgrade run this on every upgrade without failing when the table
         * already exists.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "//
                + TABLE_NAME + " ( "//
                + key + " TEXT ," + value + " TEXT )";

        public static final String SELECT = "select * from " + TABLE_NAME;
    }

    // 消息
    public static final class Msgbox implements BaseColumns {

        public static final String TABLE_NAME = "msgbox";

        public static final String mid = "mid";// 消息id

        public static final String hostid = "hostid";// 消息所属的用户

        public static final String json = "json";

        // 当前status的定义
        // 1:消息是已读
        public static final String status = "status";

        // 消息发送的时间戳
        public static final String time = "time";

        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "//
                + TABLE_NAME + " ( "//
                + mid + " TEXT ,"//
                + hostid + " TEXT ,"//
                + json + " TEXT )";


        /**
         * Returns a host's messages whose status is not 1, the value that the comment on status
         * gives for read.
         */
        public static final String SELECT_BY_HOSTID = "select * from " + TABLE_NAME + " where " + hostid
                + "=? and "+Msgbox.status+" <> 1";

        public static final String SELECT_BY_MID = "select * from " + TABLE_NAME + " where " + mid
                + " = ?";

        public static final String ADD_COLUMN_STATTUS = "ALTER TABLE " + TABLE_NAME + " add " + status + " INTEGER";

        /**
         * The default is fixed once, as seconds, when this class loads. For example, loading at
         * 1,234,567 ms gives default 1234, and every row present when the column is added reads
         * that same value.
         */
        public static final String ADD_COLUMN_TIMESTAMP = "ALTER TABLE " + TABLE_NAME + " add " + time + " INTEGER default " + System.currentTimeMillis() / 1000;

        public static final String ADD_COLUMN_HOSTID = "ALTER TABLE " + TABLE_NAME + " add " + hostid + " TEXT";


    }

    // 朋友表
    public static final class Friend implements BaseColumns {

        public static final String TABLE_NAME = "friend";

        public static final String hostid = "hostid";// 主人id

        public static final String uid = "uid";// 伙伴id

        public static final String json = "json"; // 伙伴信息json

        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "//
                + TABLE_NAME + " ( "//
                + hostid + " TEXT ,"//
                + uid + " TEXT ,"//
                + json + " TEXT )";

        public static final String SELECT_BY_HOSTID = "SELECT * FROM " + TABLE_NAME + " WHERE " + hostid
                + " = ?";

        /**
         * These only change older friend tables, since CREATE_TABLE above already declares uid and
         * hostid and DBOpenHelper checks for each column first.
         */
        public static final String ADD_COLUMN_UID = "ALTER TABLE " + TABLE_NAME + " add " + uid + " TEXT";
        public static final String ADD_COLUMN_HOSTID = "ALTER TABLE " + TABLE_NAME + " add " + hostid + " TEXT";

    }

    public static final class FriendNews implements BaseColumns {

        public static final String TABLE_NAME = "friend_news";
        public static final String uid = "uid";
        public static final String json = "json";

        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "//
                + TABLE_NAME + " ( "//
                + uid + " TEXT, " + json + " TEXT )";

        public static final String SELECT_BY_UID = "select * from " + TABLE_NAME
                + " where uid = ?";

        public static final String SELECT= "select json from " + TABLE_NAME;


    }
}
