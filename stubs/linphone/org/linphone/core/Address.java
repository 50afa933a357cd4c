/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A SIP address: sip:[user@]host[:port][;transport=udp|tcp|tls], plus a display name for callers. */
public final class Address {
	/**
	 * Accepts only a bare sip: or sips: URI whose host is a plain name or IPv4 address; unlike
	 * Linphone, which also parses a quoted display name with angle brackets and bracketed IPv6
	 * hosts, such text gives null here.
	 */
	private static final Pattern URI = Pattern.compile(
			"(sips?):(?:([^@;:]+)@)?([A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?)(?::([0-9]{1,5}))?((?:;[^;]+)*)");

	private final String username, host;
	private final int port;
	private String displayName;
	private TransportType transport = TransportType.Udp;

	Address(String username, String host, int port, String displayName) {
		this.username = username;
		this.host = host;
		this.port = port;
		this.displayName = displayName;
	}

	/** Null when the text is not a SIP address this stand-in understands. */
	static Address parse(String text) {
		Matcher m = text == null ? null : URI.matcher(text.trim());
		if (m == null || !m.matches()) return null;
		int port = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
		if (m.group(4) != null && (port < 1 || port > 65535)) return null;
		Address address = new Address(m.group(2), m.group(3), port, null);
		if (m.group(1).equals("sips")) address.transport = TransportType.Tls;
		for (String param : m.group(5).split(";")) {
			if (!param.toLowerCase(Locale.ROOT).startsWith("transport=")) continue;
			String name = param.substring("transport=".length()).toLowerCase(Locale.ROOT);
			if (name.equals("udp")) address.transport = TransportType.Udp;
			else if (name.equals("tcp")) address.transport = TransportType.Tcp;
			else if (name.equals("tls")) address.transport = TransportType.Tls;
			else return null;
		}
		return address;
	}

	String host() { return host; }
	TransportType transport() { return transport; }

	public String getUsername() { return username; }
	public String getDisplayName() { return displayName; }

	public int setTransport(TransportType value) {
		if (value == null) return -1;
		transport = value;
		return 0;
	}

	@Override
	public String toString() {
		String uri = "sip:" + (username == null ? "" : username + "@") + host + (port == 0 ? "" : ":" + port)
				+ (transport == TransportType.Udp ? "" : ";transport=" + transport.name().toLowerCase(Locale.ROOT));
		return displayName == null || displayName.isEmpty() ? uri : "\"" + displayName + "\" <" + uri + ">";
	}
}
