/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

import android.util.Log;

/** Writes the stand-in core's messages to logcat when logcat logs are on and the level allows. */
public final class LoggingService {
	private LogLevel level = LogLevel.Message;
	boolean logcat = true;
	String domain = "linphone";

	public void setLogLevel(LogLevel level) { this.level = level; }

	void message(String text) { if (logcat && level == LogLevel.Message) Log.i(domain, text); }
}
