package com.lantatra.dlc.exceptions;

/**
 * Thrown when a serialized DLCData string can't be read back.
 */
public class DLCDataDeserializationException extends Exception {
    /**
     * The message is the only detail kept, as no cause is taken.
     */
    public DLCDataDeserializationException(String message) {
        super(message);
    }
}
