package com.b2s.mobile.android.rewards;

import android.content.Context;

public interface PushManager {
	public void registerForPushNotifications(Context context);			//registers the client for push notifications
	public void enableNotification(Context context);				//called when user turns on push notification setting (in Account)
	public void enableRepetitiveLocUpdate(Context context);		//called when user turns on location notification setting (in Account)
	public void disableNotification(Context context);				//called when user turns off push notification setting (in Account)
	public void disableRepetitiveLocUpdate(Context context);		//called when user turns off location notification setting (in Account)
	
	/**
	 * Null means no XID yet. Account then calls registerForPushNotifications instead of
	 * enableNotification.
	 */
	public String getXidKey(Context context);						//should return the xid key if one exists.
	
}
