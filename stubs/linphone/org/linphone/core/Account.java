/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

/** One SIP account of a core; its state follows its registration with the PBX stand-in. */
public final class Account {
	final Core core;
	final AccountParams params;
	private RegistrationState state = RegistrationState.None;

	Account(Core core, AccountParams params) {
		this.core = core;
		this.params = params;
	}

	public RegistrationState getState() { return state; }

	String extension() { return params.identity.getUsername(); }

	/** Server address, or the identity's domain when no server was set. */
	Address server() { return params.server != null ? params.server : params.identity; }

	/** Changes the state now and tells the core's listeners on the main looper. */
	void enter(RegistrationState next, String message) {
		state = next;
		core.log("account " + extension() + ": " + next + " " + message);
		core.post(() -> {
			for (CoreListenerStub listener : core.listeners())
				listener.onAccountRegistrationStateChanged(core, this, next, message);
		});
	}
}
