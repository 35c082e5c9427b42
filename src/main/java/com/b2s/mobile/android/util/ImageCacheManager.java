/*
 * Runs image fetch tasks on one low-priority background thread that drains a PriorityBlockingQueue
 * ordered by HTTPFetchTask.compareTo. fetchImage and stopQueue only enqueue tasks. The consumer
 * thread started by startQeueue takes them in priority order until it sees a close-queue task or
 * is interrupted.
 */
package com.b2s.mobile.android.util;

import com.b2s.mobile.android.rewards.MobileRewards;

import java.util.concurrent.PriorityBlockingQueue;

public class ImageCacheManager {

	private static final String TAG = ImageCacheManager.class.toString();
	private static String CONSUMER_TAG = TaskConsumer.class.toString();

	private PriorityBlockingQueue<HTTPFetchTask> tasks = new PriorityBlockingQueue<HTTPFetchTask>();

	/**
	 * Each call starts another consumer on the same queue, and each stop task ends only the
	 * consumer that takes it.
	 */
	public void startQeueue() {
		android.util.Log.d(TAG, "starting consumer");
		Thread consumerThread = new Thread(new TaskConsumer(), "ImageCacheConsumer");
		consumerThread.setPriority(Thread.MIN_PRIORITY);
		consumerThread.start();

		android.util.Log.d(TAG, "consumer should be running.");
	}

	public void stopQueue() {
		// A stop task is handled only once the higher-ranked tasks ahead of it have been taken.
		tasks.offer(HTTPFetchTask.stopQueueTask());
	}

	public void fetchImage(String imageURL) {
		HTTPFetchTask task = HTTPFetchTask.fetchImageTask(imageURL);
		tasks.offer(task);
	}

	private class TaskConsumer implements Runnable {

		@Override
		public void run() {
			android.util.Log.d(CONSUMER_TAG, "consumer running");
			boolean status = true;
			while (status == true) {
				try {
					// Blocks while the queue is empty, so an idle consumer uses no CPU.
					HTTPFetchTask task = tasks.take();
					switch (task.getTaskType()) {
					case HTTPFetchTask.TASK_TYPE_CLOSE_QUEUE:
						status = false;
						break;
					case HTTPFetchTask.TASK_TYPE_IMAGE:
						// Runs on the consumer thread, so the next task waits until this one
						// finishes.
						task.run();
						break;
					default:
						break;
					}

				} catch (InterruptedException e) {
					// An interrupt during take ends the loop just as a stop task does.
					status = false;
					if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
						e.printStackTrace();
					}

				}

				android.util.Log.d(CONSUMER_TAG, "consumer looped");
			}

			android.util.Log.d(CONSUMER_TAG, "consumer ended");
		}

	}
}
