/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

/** Listening ports per transport: 0 turns a transport off, -1 picks any port. */
public final class Transports {
	int udp = 5060, tcp = 5060, tls = 5061, dtls = 0;

	Transports copy() {
		Transports copy = new Transports();
		copy.udp = udp; copy.tcp = tcp; copy.tls = tls; copy.dtls = dtls;
		return copy;
	}

	boolean valid() { return udp >= -1 && tcp >= -1 && tls >= -1 && dtls >= -1
			&& udp <= 65535 && tcp <= 65535 && tls <= 65535 && dtls <= 65535; }

	boolean enabled(TransportType type) {
		return (type == TransportType.Tls ? tls : type == TransportType.Tcp ? tcp : udp) != 0;
	}

	public void setUdpPort(int port) { udp = port; }
	public void setTcpPort(int port) { tcp = port; }
	public void setTlsPort(int port) { tls = port; }
	public void setDtlsPort(int port) { dtls = port; }
}
