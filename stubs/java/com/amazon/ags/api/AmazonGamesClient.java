/*
 * Stand-in for the Amazon games service client (a sign-in service, not rebuilt here). The
 * service answers that it is not ready (not signed in); only a test's own call to
 * setServiceReady makes it ready, and then initialize hands the callback a client.
 */
package com.amazon.ags.api;

import android.content.Context;
import android.util.Log;

import java.util.EnumSet;

public class AmazonGamesClient {
	private static boolean serviceReady = false;
	private static AmazonGamesClient instance;

	/** For tests only: whether the service signs the player in. */
	public static void setServiceReady(boolean ready) {
		serviceReady = ready;
	}

	public static void initialize(Context context, AmazonGamesCallback callback,
			EnumSet<AmazonGamesFeature> features) {
		// The callback runs at once, inside initialize, unlike the real client, which answers
		// later once its service is bound.
		if (!serviceReady) {
			callback.onServiceNotReady(AmazonGamesStatus.NOT_SIGNED_IN);
			return;
		}
		instance = new AmazonGamesClient();
		callback.onServiceReady(instance);
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	public static AmazonGamesClient getInstance() {
		return instance;
	}

	public void initializeJni() {
	}

	/** Releases the service while the activity is paused; the client stays initialized. */
	public static void release() {
		Log.d("AmazonGamesClient", "release");
	}

	public static void shutdown() {
		instance = null;
		Log.d("AmazonGamesClient", "shutdown");
	}
}
