/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

/** What an account registers as (identity) and where (server). */
public final class AccountParams {
	Address identity, server;
	boolean registerEnabled, unregisterAtStop, outboundProxy;

	public int setIdentityAddress(Address address) {
		if (address == null || address.getUsername() == null) return -1;
		identity = address;
		return 0;
	}

	public int setServerAddress(Address address) {
		if (address == null) return -1;
		server = address;
		return 0;
	}

	public void setRegisterEnabled(boolean value) { registerEnabled = value; }
	public void setUnregisterAtStopEnabled(boolean value) { unregisterAtStop = value; }
	public void setOutboundProxyEnabled(boolean value) { outboundProxy = value; }
}
