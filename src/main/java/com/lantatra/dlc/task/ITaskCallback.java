package com.lantatra.dlc.task;

/**
 * Receives the outcome of a task: onFinished on success, onError with a message and an error code
 * (the codes are in DLC) otherwise.
 */
public interface ITaskCallback {
    void onFinished();
    /**
     * The message is free text; the code identifies the kind of failure.
     */
    void onError(String message, int code);
}
