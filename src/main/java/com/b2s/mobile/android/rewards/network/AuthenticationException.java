package com.b2s.mobile.android.rewards.network;

/**
 * The server refused the session: an HTTP 401, or an error code in the answer that means the auth
 * token is no longer valid. Callers send the user back to log in.
 */
public class AuthenticationException extends Exception {

	/**
	 * Creates the exception; it carries no message.
	 */
	public AuthenticationException() {
	}
}
