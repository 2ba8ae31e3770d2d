/*
 * Answers whether the device has a connected network by asking the platform's ConnectivityManager
 * for the active network.
 */
package com.braravia.tv.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkChecker {

	private Context context;

	public NetworkChecker(Context context) {
		this.context = context;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, so the null check comes first
		// and that case counts as not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

}
