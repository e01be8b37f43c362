package com.lantatra.dlc.task;

/**
 * A unit of work run by the DLC queue, one at a time, taken in priority order (lower first).
 */
public interface ITask {
    String getType();
    int getPriority();
    /**
     * The priority can change after creation; lower values still run earlier.
     */
    void setPriority(int priority);
    /**
     * The file a download task works on; null for the other tasks.
     */
    Object getData();
    void execute(ITaskCallback callback);
}
