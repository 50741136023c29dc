/*
 * Keeps one shared, process-wide work queue for HTTP tasks, built with five priority levels,
 * numbered 0 to 4. The static helpers all forward to the single Instance, each with a fixed
 * priority. The full-photo and resource levels have no shortcut of their own, so callers reach
 * them through addPriorityTask.
 */
package com.selbero.azimov.services;

public final class HttpQueue extends WorkQueue
{
	public static final int PRIORITY_LOAD		= 0;
	public static final int PRIORITY_UPDATE		= 1;
	public static final int PRIORITY_UPLOAD		= 2;
	public static final int PRIORITY_FULL_PHOTO = 3;
	public static final int PRIORITY_RESOURCE 	= 4;
	/**
	 * Passed to the superclass constructor, so it must stay one greater than the highest priority
	 * constant above.
	 */
	public static final int PRIORITY_COUNT 		= 5;
	
	public HttpQueue()
	{
		super(PRIORITY_COUNT);
	}
	
	// ------------------------------------------------------------------------
	// Static Methods
	// ------------------------------------------------------------------------
	public static void addPriorityTask(int priority, Task task)
	{
		// Any int is forwarded as is; no range check is made here against PRIORITY_COUNT.
		Instance.addTask(priority, task);
	}
	
	public static void addLoadTask(Task task)
	{
		Instance.addTask(PRIORITY_LOAD, task);
	}
	
	public static void addUpdateTask(Task task)
	{
		Instance.addTask(PRIORITY_UPDATE, task);
	}
	
	public static void addUploadTask(Task task)
	{
		Instance.addTask(PRIORITY_UPLOAD, task);
	}
	
	// ------------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------------
	public static final HttpQueue Instance = new HttpQueue();
}
