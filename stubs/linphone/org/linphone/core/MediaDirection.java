/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

public enum MediaDirection { SendRecv }
