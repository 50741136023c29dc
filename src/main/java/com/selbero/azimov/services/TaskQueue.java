/*
 * Serialises tasks through one worker thread that waits on the slot array. That array is also the
 * lock for both the slots and the worker reference. addTask appends a task and wakes the worker.
 * The worker takes the first task from the lowest non-empty slot and runs it outside the lock, so
 * new tasks can be added meanwhile, then goes back to waiting.
 */
package com.selbero.azimov.services;

import com.selbero.azimov.util.Logger;

import java.util.LinkedList;

/**
 * Runs Tasks one after another on a single daemon worker thread, started with the first task.
 * Priorities are slot indexes 0 to priorityCount-1; slot 0 is served first, each slot in order of
 * arrival.
 */
public class TaskQueue {
    private static final String TAG = "TaskQueue";

    private final LinkedList<Task>[] mSlots;
    private Thread mWorker;

    @SuppressWarnings("unchecked")
    public TaskQueue(int priorityCount) {
        // The count fixes the valid range: addTask with a priority outside 0 to priorityCount-1
        // throws ArrayIndexOutOfBoundsException.
        mSlots = new LinkedList[priorityCount];
        for (int i = 0; i < priorityCount; i++) {
            mSlots[i] = new LinkedList<Task>();
        }
    }

    public void addTask(int priority, Task task) {
        synchronized (mSlots) {
            mSlots[priority].addLast(task);
            // Created lazily and only once, under the lock, so two callers cannot both start a
            // worker.
            if (mWorker == null) {
                mWorker = new Thread(new Runnable() {
                    public void run() {
                        work();
                    }
                }, getClass().getSimpleName());
                // A daemon worker does not keep the process's JVM running when only daemon threads
                // remain.
                mWorker.setDaemon(true);
                mWorker.start();
            }
            // Wakes the worker if it is waiting. If it is busy, the notify is lost without harm,
            // because the worker checks nextTask before it waits again.
            mSlots.notify();
        }
    }

    private void work() {
        while (true) {
            Task task;
            synchronized (mSlots) {
                while ((task = nextTask()) == null) {
                    try {
                        mSlots.wait();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting ends the worker loop.
                        return;
                    }
                }
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.e(TAG, "Task " + task.uid() + " failed: " + e);
            }
        }
    }

    // called holding mSlots
    private Task nextTask() {
        // Example: with slots [empty, {A,B}, {C}] the calls return A, then B, then C. A task added
        // to slot 0 in between runs before C.
        for (LinkedList<Task> slot : mSlots) {
            if (!slot.isEmpty()) {
                return slot.removeFirst();
            }
        }
        return null;
    }
}
