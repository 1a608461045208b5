package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics service, whose served versions lack these calls. Sessions are
 * neither recorded nor sent anywhere.
 */
public final class FlurryAgent {
	private FlurryAgent() {
	}

	/**
	 * Does nothing here, unlike the real agent, which starts an analytics session for the apiKey.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
