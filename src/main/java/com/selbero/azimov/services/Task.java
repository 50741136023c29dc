/*
 * Gives queued work a common shape: flags fixed at construction, an identifier for logs, and an
 * error code and message that are filled in during or after run(). Failure is judged only by the
 * message, so setting just a code leaves failed() false.
 */
package com.selbero.azimov.services;

/**
 * A unit of background work run by a WorkQueue or TaskQueue worker thread. run() does the work and
 * calls onFinish itself; onFinish therefore runs on the worker thread, and subclasses that touch
 * views post to the UI thread themselves.
 */
public abstract class Task implements Runnable {

    /**
     * Only stored here; it is 0 when the no-argument constructor is used.
     */
    protected final int flags_;

    private int mErrorCode;
    private String mErrorMessage;

    public Task() {
        this(0);
    }

    public Task(int flags) {
        flags_ = flags;
    }

    /**
     * Identifies the task, e.g. the URI of a request; used in log messages.
     */
    public abstract String uid();

    public abstract void run();

    /**
     * A task has failed once an error message is set; requests judge by their response code.
     */
    public boolean failed() {
        // An empty message also counts as failed, and setting the message back to null clears the
        // failure.
        return mErrorMessage != null;
    }

    /**
     * Called at the end of run() with its outcome.
     */
    protected void onFinish(boolean success) {
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }
}
