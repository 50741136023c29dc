package com.selbero.azimov.services;

/**
 * Database Queue
 * 
 * Runs database tasks in a queue with a reload and a normal priority
 */
public class DBQueue extends TaskQueue {

    /**
     * Single shared queue; all tasks go through the static add methods.
     */
    private static DBQueue db_queue_ = new DBQueue();

    /**
     * Priority indexes passed to TaskQueue; PRIORITY_COUNT must stay one above the highest index.
     */
    public static final int PRIORITY_RELOAD = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_COUNT = 2;

    private DBQueue() {
        super(PRIORITY_COUNT);
    }

    /**
     * Reload tasks use index 0, ahead of normal tasks.
     */
    public final static void add_reload(Task task) {
        db_queue_.addTask(PRIORITY_RELOAD, task);
    }

    public final static void add(Task task) {
        db_queue_.addTask(PRIORITY_NORMAL, task);
    }
}
