package com.syrira.syriraSDK.storage.events;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the event queue database. Table events: id (the event's clientId), sequence (its client
 * sequence, the send order), category (its type) and message (the encrypted event JSON), in that
 * column order.
 */
final class DbHelper extends SQLiteOpenHelper {

    DbHelper(Context context) {
        // Version 1; raising it runs onUpgrade, which drops every queued event.
        super(context, "syrira_events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so a second row with the same clientId is refused rather than
        // queued twice.
        db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, sequence INTEGER, category TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Queued events are dropped with the old table.
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }
}
