package com.b2s.mobile.android.rewards.network;

import android.os.Handler;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * The queue of image downloads that RemoteImageView fills. Requests are served by a few HTTPThread
 * workers, started with the queue: the lowest priority value first, and in order of arrival within
 * one priority.
 */
public final class HTTPQueue {

	private static final int WORKER_COUNT = 2;

	private static HTTPQueue instance = null;

	private final PriorityBlockingQueue<Request> requests = new PriorityBlockingQueue<Request>();
	private long sequence = 0;

	private HTTPQueue() {
	}

	/**
	 * @return the one queue of the process; the first call starts its workers
	 */
	public static synchronized HTTPQueue getInstance() {
		if (instance == null) {
			instance = new HTTPQueue();
			for (int i = 0; i < WORKER_COUNT; i++) {
				new HTTPThread(instance).start();
			}
		}
		return instance;
	}

	/**
	 * Queues an image download. A worker fetches url into localFile, decodes it sampled down to
	 * width x height (0 keeps the full size), puts it into RemoteImageView's memory cache under url
	 * (MobileRewards.imageUnavailable when it fails), and then sends handler the empty message
	 * url.hashCode().
	 * @param url the image to fetch
	 * @param localFile the disk cache file to write
	 * @param handler told when the image is in the memory cache
	 * @param width width the image is shown at
	 * @param height height the image is shown at
	 * @param priority lower values are served first
	 */
	public synchronized void enqueue(String url, String localFile, Handler handler, int width, int height, int priority) {
		requests.add(new Request(url, localFile, handler, width, height, priority, sequence++));
	}

	/**
	 * Waits for the next request to serve.
	 */
	Request take() throws InterruptedException {
		return requests.take();
	}

	/**
	 * One queued download.
	 */
	static final class Request implements Comparable<Request> {
		final String url;
		final String localFile;
		final Handler handler;
		final int width;
		final int height;
		private final int priority;
		private final long sequence;

		Request(String url, String localFile, Handler handler, int width, int height, int priority, long sequence) {
			this.url = url;
			this.localFile = localFile;
			this.handler = handler;
			this.width = width;
			this.height = height;
			this.priority = priority;
			this.sequence = sequence;
		}

		public int compareTo(Request other) {
			if (priority != other.priority) {
				return priority < other.priority ? -1 : 1;
			}
			return Long.compare(sequence, other.sequence);
		}
	}
}
