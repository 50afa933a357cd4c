/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

import java.util.EnumSet;

/** One sound device of the phone: what it is and whether it plays, records or both. */
public final class AudioDevice {
	public enum Type { Earpiece, Speaker, Microphone, Headset, Headphones, Bluetooth }

	public enum Capabilities { CapabilityRecord, CapabilityPlay }

	private final String id;
	private final Type type;
	private final EnumSet<Capabilities> capabilities;

	AudioDevice(String id, Type type, Capabilities first, Capabilities... rest) {
		this.id = id;
		this.type = type;
		this.capabilities = EnumSet.of(first, rest);
	}

	public String getId() { return id; }
	public Type getType() { return type; }
	public boolean hasCapability(Capabilities capability) { return capabilities.contains(capability); }

	@Override
	public String toString() { return id; }
}
