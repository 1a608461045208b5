/*
 * Holds the server base URL; callers append paths such as /member/me.
 */
package com.philips.caregiver;

public final class Config {
	public static final String CONNECTION_URL = "https://community-api.example";
	
	private Config() {
		throw new AssertionError();
	}
}
