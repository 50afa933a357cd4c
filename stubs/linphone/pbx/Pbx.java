/* PBX stand-in for the Linphone stand-in, not a real SIP server: an in-process switch that holds
 * registrations, connects calls and plays the far side of calls for tests and runs. */
package pbx;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extensions register with any non-empty password. A call
 * from a registered extension goes to a registered extension (its core rings, or the test answers
 * for a played one) or to an external number (5 to 15 digits, optional +), which the PBX answers
 * itself after ringMillis; anything else gets 404. Every event for a core is posted to the main
 * looper; the public methods may be called from any thread.
 */
public final class Pbx {
	/** A registered core: how the PBX rings it. */
	public interface Phone { void incoming(Leg leg); }

	/** The core's call behind a leg: what the other side does to it. Always called on the main looper. */
	public interface Peer {
		void ringing();
		void answered(boolean video);
		/** 0 for a normal hang-up, else the SIP status (403, 404, 486, 487, 603). */
		void ended(int code);
		void held(boolean on);
		/** The other side sends a re-INVITE offering (or dropping) video. */
		void offered(boolean video);
		/** The other side's answer to this side's re-INVITE. */
		void updated(boolean video);
	}

	private static final Pbx INSTANCE = new Pbx();

	public static Pbx get() { return INSTANCE; }

	/** How long an external number rings before the PBX answers it. */
	public volatile long ringMillis = 1000L;

	/** Registered extensions; a null phone is an extension a test plays. */
	private final Map<String, Phone> phones = new HashMap<>();
	private final List<Leg> legs = new ArrayList<>();
	private final Map<String, StringBuilder> tones = new HashMap<>();
	private final Map<String, List<String>> transfers = new HashMap<>();

	private Pbx() {}

	/** Taken each time, so a test host that renews the main looper is still reached. */
	private static Handler main() { return new Handler(Looper.getMainLooper()); }

	/** One party of one call. A leg with a core behind it is local; the PBX or a test plays the others. */
	public final class Leg {
		final String number, name;
		final boolean local;
		final boolean video;
		Peer peer;
		Leg other;
		boolean calling, connected, ended;

		Leg(String number, String name, boolean local, boolean video) {
			this.number = number;
			this.name = name == null ? "" : name;
			this.local = local;
			this.video = video;
		}

		public String callerNumber() { synchronized (Pbx.this) { return other.number; } }
		public String callerName() { synchronized (Pbx.this) { return other.name; } }
		public boolean videoOffered() { return other.video; }
		public boolean isEnded() { synchronized (Pbx.this) { return ended; } }

		/** The core hands over its call for an incoming leg. */
		public void attach(Peer peer) { synchronized (Pbx.this) { this.peer = peer; } }

		/** 180 Ringing from the called core. */
		public void ringing() { synchronized (Pbx.this) { if (!ended) send(other, Peer::ringing); } }

		/** The called core answers. */
		public void answer(boolean video) {
			synchronized (Pbx.this) {
				if (ended || connected) return;
				connected = other.connected = true;
				send(other, peer -> peer.answered(video));
			}
		}

		/** This side leaves the call: BYE, CANCEL or a refusal with its status. */
		public void hangUp(int code) { synchronized (Pbx.this) { end(this, code); } }

		public void hold(boolean on) { synchronized (Pbx.this) { if (connected && !ended) send(other, peer -> peer.held(on)); } }

		/** Re-INVITE: a core on the other side is asked, a played side takes what is offered. */
		public void update(boolean video) {
			synchronized (Pbx.this) {
				if (!connected || ended) return;
				if (other.local) send(other, peer -> peer.offered(video));
				else send(this, peer -> peer.updated(video));
			}
		}

		/** This side's answer to the other side's re-INVITE. */
		public void answerUpdate(boolean video) {
			synchronized (Pbx.this) { if (connected && !ended) send(other, peer -> peer.updated(video)); }
		}

		public void dtmf(char tone) {
			synchronized (Pbx.this) { tones.computeIfAbsent(number, key -> new StringBuilder()).append(tone); }
		}

		/**
		 * REFER: records the target and moves the other party to it; this side's call then ends.
		 * False (nothing moves) when the PBX cannot route the target.
		 */
		public boolean transfer(String target) {
			synchronized (Pbx.this) {
				if (!connected || ended) return false;
				transfers.computeIfAbsent(number, key -> new ArrayList<>()).add(target);
				Leg moved = other;
				Leg to = route(target, false);
				if (to == null) return false;
				link(moved, to);
				moved.connected = to.connected = !to.local;
				ended = true;
				legs.remove(this);
				send(this, peer -> peer.ended(0));
				return true;
			}
		}
	}

	// ---- registrations (the core stand-in and tests) ----

	/** 200 when registered, 401 without a password. */
	public synchronized int register(String extension, String password, Phone phone) {
		if (password == null || password.isEmpty()) return 401;
		phones.put(extension, phone);
		return 200;
	}

	/** Registers an extension a test plays: calls to it ring until answer or hangUp for the caller. */
	public synchronized void register(String extension) { phones.put(extension, null); }

	/** Drops a registration, only if it is still the given phone's. */
	public synchronized void unregister(String extension, Phone phone) {
		if (phones.containsKey(extension) && phones.get(extension) == phone) phones.remove(extension);
	}

	public synchronized boolean registered(String extension) { return phones.containsKey(extension); }

	// ---- calls ----

	/** A call from a registered core; routing happens on the main looper after the core's own steps. */
	public synchronized Leg invite(String from, String to, boolean video, Peer peer) {
		Leg caller = new Leg(from, "", true, video);
		caller.peer = peer;
		main().post(() -> {
			synchronized (this) {
				if (caller.ended) return;
				Leg callee = phones.containsKey(from) ? route(to, video) : null;
				if (callee == null) {
					caller.ended = true;
					int code = phones.containsKey(from) ? 404 : 403;
					send(caller, core -> core.ended(code));
					return;
				}
				link(caller, callee);
				if (!callee.local) send(caller, Peer::ringing);
				if (!callee.local && !phones.containsKey(to)) main().postDelayed(() -> {
					synchronized (this) { if (!callee.ended && !callee.connected) answerFor(caller); }
				}, ringMillis);
			}
		});
		return caller;
	}

	/**
	 * The leg that answers for a number: a core (rung on the main looper, after the caller links
	 * this leg), a played extension or an external line; null when nothing answers there (404).
	 */
	private Leg route(String to, boolean video) {
		if (to == null) return null;
		Phone phone = phones.get(to);
		if (phone != null) {
			Leg callee = new Leg(to, "", true, video);
			main().post(() -> { if (!callee.isEnded()) phone.incoming(callee); });
			return callee;
		}
		if (phones.containsKey(to) || to.matches("[+]?[0-9]{5,15}")) return new Leg(to, "", false, video);
		return null;
	}

	private void link(Leg caller, Leg callee) {
		caller.other = callee;
		callee.other = caller;
		caller.calling = true;
		callee.calling = false;
		legs.remove(caller);
		legs.remove(callee);
		legs.add(caller);
		legs.add(callee);
	}

	/** Ends a leg and tells the other party (if it is a core) with the status. */
	private void end(Leg leg, int code) {
		if (leg.ended) return;
		leg.ended = true;
		Leg other = leg.other;
		if (other != null && !other.ended) {
			other.ended = true;
			send(other, peer -> peer.ended(code));
		}
		legs.remove(leg);
		legs.remove(other);
	}

	private void send(Leg to, java.util.function.Consumer<Peer> event) {
		main().post(() -> {
			Peer peer;
			synchronized (this) { peer = to.peer; }
			if (peer != null) event.accept(peer);
		});
	}

	/** The played far side of the extension's latest live call, or null. */
	private Leg far(String extension) {
		for (int i = legs.size() - 1; i >= 0; i--) {
			Leg leg = legs.get(i);
			if (leg.local && !leg.ended && leg.number.equals(extension) && leg.other != null && !leg.other.local)
				return leg.other;
		}
		return null;
	}

	private void answerFor(Leg caller) {
		Leg callee = caller.other;
		callee.connected = caller.connected = true;
		send(caller, peer -> peer.answered(caller.video));
	}

	// ---- the far side, played by a test or a run; extension is the registered core's ----

	/** Rings a registered core's extension from a number with a display name; false if no core has it. */
	public synchronized boolean ring(String extension, String from, String displayName, boolean video) {
		if (phones.get(extension) == null || from == null) return false;
		link(new Leg(from, displayName, false, video), route(extension, video));
		return true;
	}

	/** The far side answers the extension's ringing outgoing call (with video if the call offered it). */
	public synchronized boolean answer(String extension) {
		Leg far = far(extension);
		if (far == null || far.connected || far.calling) return false;
		answerFor(far.other);
		return true;
	}

	/** The far side hangs up: declines (603) a call still ringing it, cancels (487) its own ringing call, else BYE. */
	public synchronized boolean hangUp(String extension) {
		Leg far = far(extension);
		if (far == null) return false;
		end(far, far.connected ? 0 : far.calling ? 487 : 603);
		return true;
	}

	public synchronized boolean hold(String extension) { return heldBy(extension, true); }

	public synchronized boolean resume(String extension) { return heldBy(extension, false); }

	/** The far side re-INVITEs with video; the core sees UpdatedByRemote. */
	public synchronized boolean offerVideo(String extension) {
		Leg far = far(extension);
		if (far == null || !far.connected) return false;
		send(far.other, peer -> peer.offered(true));
		return true;
	}

	/** Every DTMF tone the extension has sent, in order. */
	public synchronized String tones(String extension) {
		StringBuilder sent = tones.get(extension);
		return sent == null ? "" : sent.toString();
	}

	/** Every target the extension asked to transfer its far side to, in order. */
	public synchronized List<String> transfers(String extension) {
		return new ArrayList<>(transfers.getOrDefault(extension, new ArrayList<>()));
	}

	/** Forgets registrations, calls and records (between tests). */
	public synchronized void reset() {
		for (Leg leg : new ArrayList<>(legs)) leg.ended = true;
		legs.clear();
		phones.clear();
		tones.clear();
		transfers.clear();
		ringMillis = 1000L;
	}

	private boolean heldBy(String extension, boolean on) {
		Leg far = far(extension);
		if (far == null || !far.connected) return false;
		send(far.other, peer -> peer.held(on));
		return true;
	}
}
