/*
 * Declares security settings an implementation must supply: an application id, four boolean flags
 * and a maximum idle time.
 */
package com.b2s.mobile.android.rewards;

public interface SecurityManager {

	public String getFacebookApplicationId();
	public boolean getAuthTokenPersistenceAllowed();
	public boolean getPrivateDataPersistenceAllowed();
	public boolean getPrivateImageCache();
	public int getMaxIdleTime();
	public boolean getSecureLoginInformation();
}
