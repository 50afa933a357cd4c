/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

import android.content.Context;

/** Entry point: builds configs, addresses, credentials and cores. */
public final class Factory {
	private static final Factory INSTANCE = new Factory();
	private final LoggingService logging = new LoggingService();

	private Factory() {}

	public static Factory instance() { return INSTANCE; }

	public LoggingService getLoggingService() { return logging; }

	/** Debug mode only changes the log tag here. */
	public void setDebugMode(boolean enabled, String tag) { if (tag != null) logging.domain = tag; }

	public void enableLogcatLogs(boolean enabled) { logging.logcat = enabled; }

	public Config createConfigFromString(String text) { return new Config(text == null ? "" : text); }

	public Core createCoreWithConfig(Config config, Context context) { return new Core(config, context); }

	/** Null when the text is not a SIP address. */
	public Address createAddress(String text) { return Address.parse(text); }

	/** Only a plain password is used here: no separate user id, hash or realm. */
	public AuthInfo createAuthInfo(String username, String userid, String password, String ha1, String realm, String domain) {
		return new AuthInfo(username, password, domain);
	}
}
