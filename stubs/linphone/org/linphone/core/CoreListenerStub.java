/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

/** Core events; every one is called on the Android main looper. */
public class CoreListenerStub {
	public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}

	public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}

	public void onAudioDevicesListUpdated(Core core) {}
}
