/*
 * Turns download events into system broadcasts whose action is the event name. Every public
 * overload fills its missing arguments with null or 0 and ends in one private dispatchEvent, which
 * puts the same seven extras on each intent. The fatalError variants first log the error message
 * as a warning. Receivers can tell the sender by the source package extra and read any extra
 * payload as a JSON object string.
 */
package com.lantatra.dlc.service;

import android.app.Service;
import android.content.Intent;

import com.mivofen.ane.AneLogger;

import java.util.Map;

import org.json.JSONObject;

public class ServiceBroadcaster {

    public static final String KEY_SOURCE_PACKAGE = "sourcePackage";
    public static final String KEY_ERROR_MESSAGE = "error_message";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_RELATIVE_FILENAME = "relative_filename";
    public static final String KEY_ABSOLUTE_FILENAME = "absolute_filename";
    public static final String KEY_DATA = "data";
    public static final String KEY_DLC_ID = "dlc_id";

    private Service service;
    private String sourcePackage;

    public ServiceBroadcaster(Service service) {
        this.service = service;

        // Read once so each broadcast names the package of the service that sent it.
        sourcePackage = service.getPackageName();
    }

    /**
     * Returns the text of an empty JSON object.
     */
    public static String generateEventData() {
        return generateEventData(null);
    }

    public void dispatchEvent(String event, String errorMessage, int errorCode) {
        dispatchEvent(event, errorMessage, errorCode, null, null, null, null);
    }

    public void fatalError(String event, String errorMessage, int errorCode, String dlcID) {
        fatalError(event, errorMessage, errorCode, null, null, dlcID, null);
    }

    /**
     * With null the result is "{}"; otherwise each map entry becomes a field, so a map of
     * "progress" to 50 gives {"progress":50}.
     */
    public static String generateEventData(Map<String, Object> eventData) {
        JSONObject jsonObject;

        if (eventData == null)
            jsonObject = new JSONObject();
        else
            jsonObject = new JSONObject(eventData);

        return jsonObject.toString();
    }

    /**
     * This differs from the next four-argument overload only by the int error code in third place,
     * which is how a call picks between them; a call passing null there can only match the
     * filename overload.
     */
    public void dispatchEvent(String event,
                              String errorMessage,
                              int errorCode,
                              String dlcID) {

        dispatchEvent(event, errorMessage, errorCode, null, null, dlcID, null);
    }

    public void fatalError(String event,
                          String errorMessage,
                          int errorCode,
                          String dlcID,
                          Map<String, Object> eventData) {

        fatalError(event, errorMessage, errorCode, null, null, dlcID, eventData);
    }

    /**
     * Used for file events, with a null error message and error code 0. RemoveOldFilesTask passes
     * its JSON list of deleted paths as the filename, so that list arrives under the relative
     * filename key.
     */
    public void dispatchEvent(String event,
                              String filename,
                              String absoluteFilename,
                              String dlcID) {

        dispatchEvent(event, null, 0, filename, absoluteFilename, dlcID, null);
    }

    public void fatalError(String event,
                          String errorMessage,
                          int errorCode,
                          String filename,
                          String absoluteFilename,
                          String dlcID) {

        fatalError(event, errorMessage, errorCode, filename, absoluteFilename, dlcID, null);
    }

    public void dispatchEvent(String event,
                              String filename,
                              String absoluteFilename,
                              String dlcID,
                              Map<String, Object> eventData) {

        dispatchEvent(event, null, 0, filename, absoluteFilename, dlcID, eventData);
    }

    public void fatalError(String event,
                          String errorMessage,
                          int errorCode,
                          String filename,
                          String absoluteFilename,
                          String dlcID,
                          Map<String, Object> eventData) {

        AneLogger.warn(errorMessage);

        dispatchEvent(event, errorMessage, errorCode, filename, absoluteFilename, dlcID, eventData);
    }

    private void dispatchEvent(String event,
                              String errorMessage,
                              int errorCode,
                              String filename,
                              String absoluteFilename,
                              String dlcID,
                              Map<String, Object> eventData) {
        // Extras that are null are still put, so receivers see those keys with null values.
        Intent intent = new Intent(event);
        intent.putExtra(KEY_SOURCE_PACKAGE, sourcePackage);
        intent.putExtra(KEY_RELATIVE_FILENAME, filename);
        intent.putExtra(KEY_ABSOLUTE_FILENAME, absoluteFilename);
        intent.putExtra(KEY_ERROR_MESSAGE, errorMessage);
        intent.putExtra(KEY_ERROR_CODE, errorCode);
        intent.putExtra(KEY_DLC_ID, dlcID);
        // Always a JSON string and never absent, because a null map becomes "{}".
        intent.putExtra(KEY_DATA, generateEventData(eventData));

        service.sendBroadcast(intent);
    }
}
