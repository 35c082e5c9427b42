package com.b2s.mobile.android.rewards.model.exception;

/**
 * The user could not be saved or loaded, or no file name could be made for it.
 */
public class UserPersistenceException extends Exception {

	public UserPersistenceException(final String message) {
		super(message);
	}

	public UserPersistenceException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
