package com.b2s.mobile.android.rewards.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.b2s.mobile.android.rewards.MobileRewards;

/**
 * Connectivity handles the Android network state broadcasts so that the
 * app is informed of network connectivity changes.
 *
 */
public class Connectivity extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every action this receiver is registered for is passed on unfiltered, together with the
		// whole intent.
		MobileRewards.networkMonitor.networkStatusChanged(intent.getAction(), intent);
	}
}
