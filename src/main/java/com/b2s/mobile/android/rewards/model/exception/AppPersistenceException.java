package com.b2s.mobile.android.rewards.model.exception;

/**
 * The application settings could not be saved or loaded.
 */
public class AppPersistenceException extends Exception {

	public AppPersistenceException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
