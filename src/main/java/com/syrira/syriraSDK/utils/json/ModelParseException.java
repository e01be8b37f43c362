package com.syrira.syriraSDK.utils.json;

/**
 * A JSON value that does not fit the model field it is mapped onto, or a model class that cannot
 * be built.
 */
public final class ModelParseException extends Exception {
    /**
     * The message names the key path and value; the cause holds the underlying error.
     */
    public ModelParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
