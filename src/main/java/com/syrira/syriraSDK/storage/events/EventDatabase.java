/*
 * Keeps outgoing JSON events in a SQLite table named events, encrypting each whole event before
 * insert and decrypting it on read. saveEvent takes the row's id, sequence and category from
 * fields inside the event. getPendingEvents returns the batch with the lowest sequence,
 * deleteEvents removes chosen rows by id, and clearEvents empties the table. One database handle,
 * opened in the constructor, serves every call.
 */
package com.syrira.syriraSDK.storage.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syrira.syriraSDK.utils.AesCipher;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventDatabase implements EventStore {
    private final AesCipher cipher;
    private final DbHelper dbHelper;
    private SQLiteDatabase database;

    public EventDatabase(Context context, AesCipher cipher) {
        this.dbHelper = new DbHelper(context);
        this.cipher = cipher;
        // Opening the writable database here makes any failure to open show up when the store is
        // built, not on first use.
        this.database = this.dbHelper.getWritableDatabase();
    }

    @Override
    public final void clearEvents() {
        Logger2.debug("Deleting events");
        this.database.delete("events", null, null);
    }

    @Override
    public final void deleteEvents(List<String> ids) {
        Logger2.debug("Delete sent events");
        // Runs one DELETE per id; an empty list deletes nothing, and an id with no matching row is
        // passed over silently.
        for (String id : ids) {
            StringBuilder sb = new StringBuilder("Deleting sent events with id: ");
            sb.append(id);
            Logger2.log(sb.toString());
            this.database.delete("events", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    @Override
    public final List<JSONObject> getPendingEvents() {
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        try {
            // Returns at most 30 rows, lowest sequence first: with 45 stored events the first call
            // yields 30, and after their ids are deleted the next call yields the other 15.
            Cursor rawQuery = this.database.rawQuery("SELECT  * FROM events ORDER BY sequence ASC LIMIT 30", null);
            try {
                while (rawQuery.moveToNext()) {
                    // Column index 3 is decrypted and parsed; a row that decrypts to invalid JSON
                    // ends the loop, and the rows parsed before it are still returned.
                    arrayList.add(new JSONObject(this.cipher.decrypt(rawQuery.getString(3))));
                }
            } catch (Throwable th) {
                // Any failure closes the cursor before rethrowing; only JSONException is caught
                // below, so other exceptions reach the caller.
                if (rawQuery != null) {
                    try {
                        rawQuery.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            rawQuery.close();
        } catch (JSONException e8) {
            StringBuilder sb = new StringBuilder("error in populating eventsJsonArray: ");
            sb.append(e8);
            Logger2.log(sb.toString());
        }
        return arrayList;
    }

    @Override
    public final void saveEvent(JSONObject event) {
        Log.d("syriraSDK", "Saving in-app action event to db");
        ContentValues contentValues = new ContentValues();
        try {
            // A missing header, clientId, clientSequence or type throws JSONException, so the
            // event is only logged and never stored.
            String clientId = event.getJSONObject("header").getString("clientId");
            String clientSequence = event.getJSONObject("header").getString("clientSequence");
            String type = event.getString("type");
            contentValues.put("id", clientId);
            contentValues.put("sequence", clientSequence);
            contentValues.put("category", type);
            contentValues.put("message", this.cipher.encrypt(event.toString()));
            this.database.insert("events", null, contentValues);
            StringBuilder sb = new StringBuilder("Saved to db: ");
            sb.append(clientSequence);
            Log.d("syriraSDK", sb.toString());
        } catch (Exception e8) {
            StringBuilder sb2 = new StringBuilder("saveEvent error: ");
            sb2.append(e8);
            Logger2.log(sb2.toString());
        }
    }
}
