/*
 * Opens the app's shared SQLite database for subclasses: the constructor fetches the single
 * OfflineDeviceDbHelper and opens a writable database at once, and subclasses reach it through the
 * protected field.
 */
package com.renranor.datalock_resources.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHolder {

    private Context context;
    protected SQLiteDatabase database;
    private OfflineDeviceDbHelper helper;

    public DatabaseHolder(Context context) {
        this.context = context;
        this.helper = OfflineDeviceDbHelper.getInstance(context);
        openDatabase();
    }

    public void openDatabase(){
        // A missing helper is fetched again, so reopening still works.
        if(helper == null){
            helper = OfflineDeviceDbHelper.getInstance(context);
        }

        database = helper.getWritableDatabase();
    }
}
