/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

/** The SIP status that ended a call: 0 for a normal hang-up. */
public final class ErrorInfo {
	private final int code;

	ErrorInfo(int code) { this.code = code; }

	public int getProtocolCode() { return code; }

	@Override
	public String toString() { return "ErrorInfo(" + code + ")"; }
}
