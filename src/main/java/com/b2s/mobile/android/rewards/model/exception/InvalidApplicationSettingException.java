package com.b2s.mobile.android.rewards.model.exception;

/**
 * Application settings lack one of the required values: image URL, program id or var id.
 */
public class InvalidApplicationSettingException extends Exception {

	/**
	 * The message lists the three values, so the missing (null) one shows.
	 */
	public InvalidApplicationSettingException(final String imageURL, final String programId, final String varId) {
		super("Invalid application settings: imageURL=" + imageURL + ", programId=" + programId + ", varId=" + varId);
	}
}
