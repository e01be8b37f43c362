/*
 * Keeps one process-wide SharedDelay for each of two channels, keyed "manifest" and "files", and
 * offers static calls that advance or reset the delay for a named channel. The singleton and both
 * entries are created on first use inside the synchronized getInstance.
 */
package com.lantatra.dlc;

import java.util.HashMap;
import java.util.Map;

public class SharedDelayHandler {

    // ===========================================================
    // Constants
    // ===========================================================
    public static String FILES = "files";
    public static String MANIFEST = "manifest";

    // ===========================================================
    // Fields
    // ===========================================================
    private Map<String, SharedDelay> sharedDelayMap;

    // ===========================================================
    // Constructors
    // ===========================================================
    public SharedDelayHandler() {

        this.sharedDelayMap = new HashMap<>();
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private static synchronized SharedDelayHandler getInstance()
    {
        // Lazy creation under the class lock gives the static calls one shared instance with one
        // pair of SharedDelay objects.
        if (instance == null) {
            instance = new SharedDelayHandler();
            instance.sharedDelayMap.put(MANIFEST, new SharedDelay());
            instance.sharedDelayMap.put(FILES, new SharedDelay());
        }

        return instance;
    }

    public static int getNextDelay(String instanceID)
    {
        // Any ID other than the two keys gets null from the map, so this call throws
        // NullPointerException.
        return SharedDelayHandler.getInstance()
                .sharedDelayMap
                .get(instanceID).getNextDelay();
    }

    /**
     * Restarts only the named channel's sequence; the other channel keeps its current delay.
     */
    public static void resetDelay(String instanceID)
    {
        SharedDelayHandler.getInstance()
                .sharedDelayMap
                .get(instanceID).resetDelay();
    }

    // ===========================================================
    // Singleton
    // ===========================================================
    private static SharedDelayHandler instance = null;
    }
