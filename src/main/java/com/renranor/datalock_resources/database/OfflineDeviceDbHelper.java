/*
 * Creates and opens the local DatalockBTDb SQLite file through one process-wide helper.
 * getInstance builds it lazily under a lock, and SQLiteOpenHelper runs onCreate on the first open
 * to create the single table.
 */
package com.renranor.datalock_resources.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OfflineDeviceDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "DatalockBTDb";

    private static OfflineDeviceDbHelper instance;

    private OfflineDeviceDbHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized OfflineDeviceDbHelper getInstance(Context context){
        if(instance == null){
            // The first caller's Context is the one kept; Contexts passed on later calls are
            // ignored.
            instance = new OfflineDeviceDbHelper(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns device_id; each row holds the whole list as one TEXT value.
        db.execSQL("CREATE TABLE tbl_offline_device(device_id " +
                "INTEGER PRIMARY KEY AUTOINCREMENT,offline_device_list TEXT)");


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
