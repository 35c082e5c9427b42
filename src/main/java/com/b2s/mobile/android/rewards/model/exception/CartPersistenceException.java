package com.b2s.mobile.android.rewards.model.exception;

/**
 * The cart could not be saved or loaded.
 */
public class CartPersistenceException extends Exception {

	public CartPersistenceException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
