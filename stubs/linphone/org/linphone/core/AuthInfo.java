/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

/** Credentials for one user, optionally limited to a domain. */
public final class AuthInfo {
	final String username, password, domain;

	AuthInfo(String username, String password, String domain) {
		this.username = username;
		this.password = password;
		this.domain = domain;
	}

	boolean matches(String user, String host) {
		return username != null && username.equals(user) && (domain == null || domain.equalsIgnoreCase(host));
	}
}
