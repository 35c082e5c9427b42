package com.b2s.mobile.android.rewards.network;

/**
 * The server could not be reached or its answer could not be read: an IO error, a time-out, an
 * unexpected HTTP status or a body that is not JSON.
 */
public class NetworkException extends Exception {

	/**
	 * Creates the exception; it carries no message.
	 */
	public NetworkException() {
	}
}
