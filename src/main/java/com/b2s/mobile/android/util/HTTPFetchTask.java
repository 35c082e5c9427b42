/*
 * A prioritised work item for the image queue, ordered by priority and then by request time.
 * Instances come only from the two factory methods. stopQueueTask builds a marker the consumer
 * treats as a stop signal. fetchImageTask builds an image request that carries a URL.
 */
package com.b2s.mobile.android.util;

public class HTTPFetchTask implements Runnable, Comparable<HTTPFetchTask> {

	private static final String TAG = HTTPFetchTask.class.toString();

	public static final int TASK_TYPE_CLOSE_QUEUE = -1;
	public static final int TASK_TYPE_UNDEFINED = 0;
	public static final int TASK_TYPE_IMAGE = 1;

	/**
	 * A smaller number means more urgent, because the queue hands out the least element first.
	 */
	public static final int TASK_PRIORITY_LOW = 99999;
	public static final int TASK_PRIORITY_MEDIUM = 50;
	public static final int TASK_PRIORITY_HIGH = 10;
	public static final int TASK_PRIORITY_HIGHEST = 1;

	private long priority;
	/**
	 * Set once at construction and used only to break ties between equal priorities.
	 */
	private long timeRequested;
	private int taskType = TASK_TYPE_UNDEFINED;
	private String imageURL;

	private HTTPFetchTask() {
		timeRequested = System.currentTimeMillis();
	}

	public static HTTPFetchTask stopQueueTask() {
		HTTPFetchTask newTask = new HTTPFetchTask();
		newTask.setTaskType(TASK_TYPE_CLOSE_QUEUE);
		// HIGHEST (1) ranks ahead of MEDIUM (50) image tasks, so a stop request jumps ahead of
		// pending fetches.
		newTask.setPriority(TASK_PRIORITY_HIGHEST);
		return newTask;
	}

	public static HTTPFetchTask fetchImageTask(String url) {
		HTTPFetchTask newTask = new HTTPFetchTask();
		newTask.setTaskType(TASK_TYPE_IMAGE);
		newTask.setPriority(TASK_PRIORITY_MEDIUM);
		newTask.setImageURL(url);
		return newTask;
	}

	@Override
	public void run() {
		for (int i = 0; i < 100000; i++) {
			;
		}
		android.util.Log.d(TAG, "priority: " + priority + " " + imageURL + "time: " + timeRequested);
	}

	public long getPriority() {
		return priority;
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}

	public long getTimeRequested() {
		return timeRequested;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	/**
	 * The method never returns 0. Among equal priorities, the later request sorts first: a task
	 * made at time 1000 compared with one made at 2000 returns 1, so the 2000 task is taken first.
	 * With different priorities, 10 against 50 returns -1, so the 10 task goes first.
	 */
	@Override
	public int compareTo(HTTPFetchTask obj) {
		int result = 0;

		if (this.priority == obj.priority) {
			result = (this.timeRequested < obj.timeRequested) ? 1 : -1;
		} else {
			result = (this.priority < obj.priority) ? -1 : 1;
		}
		return result;
	}

}
