package com.b2s.mobile.android.rewards.network;

/**
 * The server answered a JSON request with a status other than 200 (and other than 401).
 */
public class ServerException extends Exception {

	/**
	 * Creates the exception; it carries no message.
	 */
	public ServerException() {
	}
}
