/*
 * Adds nothing to DatabaseHolder; constructing one opens the shared writable database.
 */
package com.renranor.datalock_resources.database;

import android.content.Context;

public class OfflineDeviceDatabase extends DatabaseHolder {
    public OfflineDeviceDatabase(Context context) {
        super(context);
    }

}
