/*
 * Checks EventDatabase end to end against a real SQLite file under Robolectric. Events saved as
 * JSON come back decrypted and sorted by their header's clientSequence read as a number, and they
 * can be deleted by clientId or all cleared. A second DbHelper opens the same database to read the
 * raw message column directly and confirm that the stored text is not the plain JSON that was
 * saved.
 */
package com.syrira.syriraSDK.storage.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.syrira.syriraSDK.utils.AesCipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {

    @Test
    public void savedEventsComeBackDecryptedInSequenceOrderAndAreDeletedByClientId() throws Exception {
        EventDatabase db = new EventDatabase(RuntimeEnvironment.getApplication(), new AesCipher("appKey"));
        db.saveEvent(event("c", 10, "OPEN"));
        db.saveEvent(event("a", 2, "PURCHASE"));
        db.saveEvent(event("b", 9, "TIME_SPENT"));
        // This event has no header, yet it is saved like the others; the later check that expects
        // exactly a, b, c shows it is not returned as pending.
        db.saveEvent(new JSONObject("{\"type\":\"NO_HEADER\"}"));

        // numeric order: as text "10" would come before "2"
        List<JSONObject> pending = db.getPendingEvents();
        // Saved as c(10), a(2), b(9), so the expected order of clientIds is a, b, c.
        assertEquals(Arrays.asList("a", "b", "c"), clientIds(pending));
        assertEquals("PURCHASE", pending.get(0).getString("type"));
        assertEquals("value", pending.get(0).getJSONObject("payload").getString("key"));

        DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication());
        // Each stored row is checked, and none may contain the word payload, which every saved
        // JSON held in plain form.
        try (Cursor raw = helper.getReadableDatabase().rawQuery("SELECT message FROM events", null)) {
            while (raw.moveToNext()) assertFalse(raw.getString(0).contains("payload"));
        }
        helper.close();

        // "unknown" matches no row; the test expects it to be ignored rather than fail, so only a
        // and c are removed.
        db.deleteEvents(Arrays.asList("a", "c", "unknown"));
        assertEquals(Arrays.asList("b"), clientIds(db.getPendingEvents()));
        db.clearEvents();
        assertEquals(0, db.getPendingEvents().size());
    }

    /**
     * clientSequence is put in the header as a string, so the numeric ordering checked above has
     * to come from the database and not from the JSON type.
     */
    private static JSONObject event(String clientId, int sequence, String type) throws Exception {
        return new JSONObject().put("type", type).put("payload", new JSONObject().put("key", "value"))
                .put("header", new JSONObject().put("clientId", clientId).put("clientSequence", String.valueOf(sequence)));
    }

    private static List<String> clientIds(List<JSONObject> events) throws Exception {
        List<String> ids = new ArrayList<>();
        for (JSONObject event : events) ids.add(event.getJSONObject("header").getString("clientId"));
        return ids;
    }
}
