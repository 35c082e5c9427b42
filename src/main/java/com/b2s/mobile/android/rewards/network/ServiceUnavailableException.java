package com.b2s.mobile.android.rewards.network;

/**
 * The server answered but reported that its services are unavailable, so the request could not be
 * carried out now.
 */
public class ServiceUnavailableException extends Exception {

	/**
	 * Creates the exception; it carries no message.
	 */
	public ServiceUnavailableException() {
	}
}
