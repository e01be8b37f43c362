/*
 * Produces a growing backoff delay that starts at 500, multiplies by 4 on each call and is capped
 * at 3600000; resetDelay restarts the sequence.
 */
package com.lantatra.dlc;

public class SharedDelay {

    // ===========================================================
    // Constants
    // ===========================================================
    private final int PROCESS_CHECK_START = 500;
    private final int PROCESS_CHECK_MAX = 3600000;
    private final int DELAY_MULTIPLIER = 4;

    // ===========================================================
    // Fields
    // ===========================================================
    private int processCheckDelay;

    // ===========================================================
    // Constructors
    // ===========================================================

    public SharedDelay() {
        // The value 1 marks that no delay has been issued yet, and getNextDelay treats it
        // specially.
        this.processCheckDelay = 1;
    }

    // ===========================================================
    // Methods
    // ===========================================================
    public int getNextDelay() {

        // Starting from 1, calls return 500, 2000, 8000, 32000, 128000, 512000 and 2048000; the
        // next value, 8192000, is over the cap, so it becomes 3600000 and stays there.
        this.processCheckDelay *= this.processCheckDelay == 1 ? PROCESS_CHECK_START : DELAY_MULTIPLIER;

        if (this.processCheckDelay < 0 || this.processCheckDelay > PROCESS_CHECK_MAX) {
            this.processCheckDelay = PROCESS_CHECK_MAX;
        }

        return this.processCheckDelay;
    }

    public void resetDelay() {
        this.processCheckDelay = 1;
    }
}
