/*
 * Spreads tasks over up to threadCount workers that all wait on the TreeMap, which is the single
 * lock for both the waiting map and the running list. Adding a task creates that priority's list
 * on demand, tops the workers up to the count and wakes one of them. A worker removes the head of
 * the first non-empty list in key order, records it as running, runs it outside the lock and
 * removes it afterwards. Because keys sort ascending, negative priorities run before zero.
 */
package com.selbero.azimov.services;

import com.selbero.azimov.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs Tasks on a fixed number of worker threads. Waiting tasks are taken lowest priority number
 * first, and in order of arrival within one priority (addTaskToFront puts a task ahead of the
 * others of its priority). The workers are daemon threads, started with the first task.
 */
public class WorkQueue {
    private static final String TAG = "WorkQueue";

    /**
     * Also the number of worker threads created. With 0 no worker is ever started, and tasks only
     * wait.
     */
    private final int mThreadCount;
    /**
     * Changed only while holding mQueue. It grows once to mThreadCount and never shrinks.
     */
    private final ArrayList<Thread> mWorkers = new ArrayList<Thread>();

    // Waiting tasks by priority; guarded by itself, as is mRunning
    private final TreeMap<Integer, LinkedList<Task>> mQueue = new TreeMap<Integer, LinkedList<Task>>();
    /**
     * A task is in this list from the moment it leaves the queue until its run() returns or
     * throws.
     */
    private final ArrayList<Task> mRunning = new ArrayList<Task>();

    /**
     * @param threadCount number of tasks run at the same time
     */
    public WorkQueue(int threadCount) {
        mThreadCount = threadCount;
    }

    public void addTask(int priority, Task task) {
        synchronized (mQueue) {
            tasksOf(priority).addLast(task);
            startWorkers();
            // One notify wakes at most one waiting worker, matching the single task added.
            mQueue.notify();
        }
    }

    public void addTaskToFront(int priority, Task task) {
        synchronized (mQueue) {
            // Example: if priority 1 holds A,B, then addTaskToFront(1, C) gives C,A,B. C runs next
            // among priority 1 but still after any priority 0 task.
            tasksOf(priority).addFirst(task);
            startWorkers();
            mQueue.notify();
        }
    }

    /**
     * Drops the waiting tasks; running tasks finish.
     */
    public void clearQueue() {
        synchronized (mQueue) {
            // Removes the list of every priority. Running tasks are tracked in mRunning and are
            // not affected, and later adds recreate the lists.
            mQueue.clear();
        }
    }

    public int getNumTasksInQueue() {
        synchronized (mQueue) {
            int count = 0;
            // Lists emptied by workers keep their entries and simply add 0.
            for (LinkedList<Task> tasks : mQueue.values()) {
                count += tasks.size();
            }
            return count;
        }
    }

    public int getNumTasksInRunningQueue() {
        synchronized (mQueue) {
            return mRunning.size();
        }
    }

    private LinkedList<Task> tasksOf(int priority) {
        LinkedList<Task> tasks = mQueue.get(priority);
        if (tasks == null) {
            tasks = new LinkedList<Task>();
            // Lists are never removed when they empty, so every priority ever used keeps an entry
            // until clearQueue.
            mQueue.put(priority, tasks);
        }
        return tasks;
    }

    // called holding mQueue
    private void startWorkers() {
        // Example: with threadCount 3, the first add starts three workers named from the class's
        // simple name plus an index, such as WorkQueue-0 to WorkQueue-2. Later calls find three
        // and start none.
        while (mWorkers.size() < mThreadCount) {
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    work();
                }
            }, getClass().getSimpleName() + "-" + mWorkers.size());
            worker.setDaemon(true);
            mWorkers.add(worker);
            worker.start();
        }
    }

    private void work() {
        while (true) {
            Task task;
            synchronized (mQueue) {
                while ((task = nextTask()) == null) {
                    try {
                        mQueue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Added while still holding the lock, so the count queries never miss a task that
                // has left the queue but not yet started.
                mRunning.add(task);
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.e(TAG, "Task " + task.uid() + " failed: " + e);
            } finally {
                synchronized (mQueue) {
                    // In finally, so a throwing task still leaves the running list. remove(Object)
                    // drops one matching entry.
                    mRunning.remove(task);
                }
            }
        }
    }

    // called holding mQueue
    private Task nextTask() {
        // A TreeMap iterates its entries in ascending key order, which is what gives
        // lowest-number-first.
        for (Map.Entry<Integer, LinkedList<Task>> entry : mQueue.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                return entry.getValue().removeFirst();
            }
        }
        return null;
    }
}
