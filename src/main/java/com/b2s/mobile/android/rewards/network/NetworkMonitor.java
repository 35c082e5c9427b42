package com.b2s.mobile.android.rewards.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.b2s.mobile.android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the handlers of the screens that want to hear about the network, and tells each of them
 * when the connectivity broadcast reports a change: message what=1 when the network is up, what=0
 * when it is down.
 */
public class NetworkMonitor {

	private static final String TAG = "NetworkMonitor";

	// the message codes AuthenticatedActivity's networkNotificationHandler reads
	private static final int NETWORK_UP = 1;
	private static final int NETWORK_DOWN = 0;

	private final ConnectivityManager connectivityManager;
	private final CopyOnWriteArraySet<Handler> handlers = new CopyOnWriteArraySet<Handler>();

	/**
	 * @param context any context; the connectivity service is taken from it
	 */
	public NetworkMonitor(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Registers the handler for network messages until stopMonitorNetwork is called with it.
	 * A handler registered twice is told once.
	 * @param handler receives what=1 (up) and what=0 (down)
	 * @return true if the network is up now
	 */
	public boolean monitorNetworkAvailable(Handler handler) {
		handlers.add(handler);
		return isNetworkAvailable();
	}

	/**
	 * Stops sending network messages to the handler.
	 * @param handler a handler given to monitorNetworkAvailable
	 */
	public void stopMonitorNetwork(Handler handler) {
		handlers.remove(handler);
	}

	/**
	 * Called by the connectivity receiver. For a connectivity broadcast, tells every registered
	 * handler whether the network is up (what=1) or down (what=0). Other actions are ignored.
	 * @param action the broadcast action
	 * @param intent the broadcast; its EXTRA_NO_CONNECTIVITY marks the network as down
	 */
	public void networkStatusChanged(String action, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			return;
		}
		boolean up = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && isNetworkAvailable();
		Log.d(TAG, "network up: " + up);
		for (Handler handler : handlers) {
			handler.sendEmptyMessage(up ? NETWORK_UP : NETWORK_DOWN);
		}
	}

	private boolean isNetworkAvailable() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
