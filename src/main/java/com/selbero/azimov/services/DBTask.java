package com.selbero.azimov.services;

/**
 * DB Task
 * 
 * Database tasks, used in completing a task on the database layer
 */
public abstract class DBTask extends Task {
    // Function performed by the task
    private final String function_;

    public DBTask(String function) {
        function_ = function;
    }

    /**
     * The task id is the function name, so two tasks built with the same function share a uid.
     */
    @Override
    public String uid() {
        return function_;
    }

    @Override
    public void run() {
        // onStart always runs before onGetData, whose result is passed to onFinish.
        onStart();
        onFinish(onGetData());
    }

    protected abstract boolean onGetData();

    protected abstract void onStart();
}
