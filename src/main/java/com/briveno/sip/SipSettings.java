/*
 * Holds PBX connection settings that are checked once in the constructor, so the SIP address
 * builders below can format URIs without further checks, plus static checks for dialled numbers.
 */
package com.briveno.sip;

import org.linphone.core.TransportType;

record SipSettings(String host, int port, String extension, TransportType transport)
{
    SipSettings(String host, int port, String extension, TransportType transport)
    {
        // The host must start and end with a letter or digit and be at most 253 characters long.
        // The port must be 1–65535 and the extension exactly four digits, or nothing is built.
        if (!host.matches("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?") || port < 1 || port > 65535 ||
                !extension.matches("[0-9]{4}"))
        {
            throw new IllegalArgumentException("Enter a PBX hostname or IPv4 address, port and assigned extension.");
        }
        this.host = host;
        this.port = port;
        this.extension = extension;
        this.transport = transport;
    }

    /**
     * A null user leaves out the "user@" part. For example, host "pbx" and port 5060 give
     * "sip:1001@pbx:5060" for user "1001" and "sip:pbx:5060" for null.
     */
    private String address(String user) { return "sip:" + (user == null ? "" : user + "@") + host + ":" + port; }

    String identityUri() { return address(extension); }

    /**
     * Only TLS adds the transport parameter, and identityUri never carries it.
     */
    String uri(String user) { return address(user) + (transport == TransportType.Tls ? ";transport=tls" : ""); }

    static boolean validOwnerDestination(String number)
    {
        // Accepts a four-digit extension not starting with 0, or a 7–15 digit number with an
        // optional leading plus.
        return number != null && (number.matches("[1-9][0-9]{3}") || number.matches("[+]?[1-9][0-9]{6,14}"));
    }

    static boolean validDestination(String number) { return number.matches("4[0-9]{3}"); }

    public String host() { return host; }

    public String extension() { return extension; }

    public int port() { return port; }

    public TransportType transport() { return transport; }
}
