/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

import pbx.Pbx;

/**
 * One call of a stand-in core, carried by a leg of the PBX stand-in. Its state changes at once
 * when the app or the PBX acts; listeners hear of each change on the main looper. Methods return
 * 0 when done and -1 when the call is not in a state that allows them.
 */
public final class Call {
	public enum State {
		IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
		Paused, PausedByRemote, UpdatedByRemote, Error, End, Released
	}

	private final Core core;
	private final boolean incoming;
	private final Address remoteAddress;
	/** What this side wants, what was agreed on, and what the other side last offered or answered. */
	CallParams local, current, remote;
	Pbx.Leg leg;
	final Pbx.Peer far = new Far();
	private State state;
	private Reason reason = Reason.None;
	private ErrorInfo errorInfo;
	private boolean localHold, remoteHold, deferred, microphoneMuted, camera;
	private AudioDevice input, output;

	Call(Core core, boolean incoming, Address remoteAddress, CallParams local) {
		this.core = core;
		this.incoming = incoming;
		this.remoteAddress = remoteAddress;
		this.local = local;
		this.current = local.copy();
		this.input = core.device(AudioDevice.Type.Microphone);
		this.output = core.device(AudioDevice.Type.Earpiece);
	}

	void enter(State next, String message) {
		state = next;
		core.callChanged(this, next, message);
		if (next == State.End || next == State.Error) core.post(() -> {
			core.calls.remove(this);
			enter(State.Released, "Call released");
		});
	}

	private boolean over() { return state == State.End || state == State.Error || state == State.Released; }

	private boolean outgoingSetup() {
		return state == State.OutgoingInit || state == State.OutgoingProgress || state == State.OutgoingRinging;
	}

	private boolean inCall() {
		return state == State.Connected || state == State.StreamsRunning || state == State.Paused
				|| state == State.PausedByRemote || state == State.UpdatedByRemote;
	}

	/** Connected now, StreamsRunning once the media is up (next turn of the main looper). */
	private void connect(boolean video) {
		current = local.withVideo(local.video && video);
		enter(State.Connected, "Connected");
		core.post(() -> { if (state == State.Connected) enter(State.StreamsRunning, "Streams running"); });
	}

	/** After the re-INVITE's callbacks: answered by the video policy unless the app deferred it. */
	void answerUnlessDeferred() {
		if (state != State.UpdatedByRemote || deferred) return;
		answerUpdate(local.withVideo(remote.video && (local.video || core.policy().accept)));
	}

	private void answerUpdate(CallParams params) {
		deferred = false;
		local = params.copy();
		current = local.withVideo(local.video && remote.video);
		leg.answerUpdate(current.video);
		enter(localHold ? State.Paused : remoteHold ? State.PausedByRemote : State.StreamsRunning, "Update answered");
	}

	private void end(int code) {
		reason = switch (code) {
			case 403 -> Reason.Forbidden;
			case 404 -> Reason.NotFound;
			case 486 -> Reason.Busy;
			case 603 -> Reason.Declined;
			default -> Reason.None;
		};
		errorInfo = new ErrorInfo(code);
		boolean failed = code != 0 && code != 487 && code != 486 && code != 603;
		enter(failed ? State.Error : State.End, failed ? "Call failed: " + code : "Call ended");
	}

	/** What the PBX tells this call about the other side. */
	private final class Far implements Pbx.Peer {
		@Override
		public void ringing() {
			if (state == State.OutgoingInit || state == State.OutgoingProgress) enter(State.OutgoingRinging, "Remote ringing");
		}

		@Override
		public void answered(boolean video) {
			if (!outgoingSetup()) return;
			remote = new CallParams().withVideo(video);
			connect(video);
		}

		@Override
		public void ended(int code) { if (!over()) end(code); }

		@Override
		public void held(boolean on) {
			remoteHold = on;
			if (state == State.StreamsRunning || state == State.PausedByRemote)
				enter(on ? State.PausedByRemote : State.StreamsRunning, on ? "Call paused by remote" : "Call resumed by remote");
		}

		@Override
		public void offered(boolean video) {
			if (state != State.StreamsRunning && state != State.PausedByRemote) return;
			remote = new CallParams().withVideo(video);
			deferred = false;
			enter(State.UpdatedByRemote, "Call updated by remote");
		}

		@Override
		public void updated(boolean video) {
			if (over()) return;
			remote = new CallParams().withVideo(video);
			current = local.withVideo(local.video && video);
			enter(localHold ? State.Paused : remoteHold ? State.PausedByRemote : State.StreamsRunning, "Update done");
		}
	}

	// ---- what the app reads ----

	public State getState() { return state; }

	public Address getRemoteAddress() { return remoteAddress; }

	public Reason getReason() { return reason; }

	/** Null until the call ended. */
	public ErrorInfo getErrorInfo() { return errorInfo; }

	/** What the other side offered or answered; null before it said anything. */
	public CallParams getRemoteParams() { return remote == null ? null : remote.copy(); }

	/** What was agreed on; before that, what this side asks for. */
	public CallParams getCurrentParams() { return current.copy(); }

	// ---- answering and ending ----

	/** 180 Ringing to the caller (the core sends it itself unless auto-send ringing is off). */
	public void notifyRinging() { if (state == State.IncomingReceived) leg.ringing(); }

	public int acceptWithParams(CallParams params) {
		if (state != State.IncomingReceived) return -1;
		local = params == null ? core.createCallParams(null) : params.copy();
		boolean video = local.video && remote.video;
		leg.answer(video);
		connect(video);
		return 0;
	}

	public int decline(Reason why) {
		if (state != State.IncomingReceived) return -1;
		int code = why == Reason.Busy ? 486 : 603;
		leg.hangUp(code);
		reason = why;
		errorInfo = new ErrorInfo(code);
		enter(State.End, "Call declined");
		return 0;
	}

	/** BYE when connected, CANCEL for an outgoing call still ringing, 603 for an incoming one. */
	public int terminate() {
		if (state == null || over()) return -1;
		leg.hangUp(inCall() ? 0 : incoming ? 603 : 487);
		errorInfo = new ErrorInfo(0);
		enter(State.End, "Call terminated");
		return 0;
	}

	// ---- during the call ----

	public int pause() {
		if (state != State.StreamsRunning && state != State.PausedByRemote) return -1;
		localHold = true;
		leg.hold(true);
		enter(State.Paused, "Call paused");
		return 0;
	}

	public int resume() {
		if (state != State.Paused) return -1;
		localHold = false;
		leg.hold(false);
		enter(remoteHold ? State.PausedByRemote : State.StreamsRunning, "Call resumed");
		return 0;
	}

	/** Re-INVITE with new params; StreamsRunning with the agreed params follows the other side's answer. */
	public int update(CallParams params) {
		if (params == null || state != State.StreamsRunning && state != State.Connected) return -1;
		local = params.copy();
		leg.update(local.video);
		return 0;
	}

	/** Holds the other side's re-INVITE (UpdatedByRemote) until acceptUpdate; only from its callback. */
	public int deferUpdate() {
		if (state != State.UpdatedByRemote || deferred) return -1;
		deferred = true;
		return 0;
	}

	public int acceptUpdate(CallParams params) {
		if (params == null || state != State.UpdatedByRemote) return -1;
		answerUpdate(params);
		return 0;
	}

	/** One tone (0-9, *, #, A-D) to the PBX, which records it. */
	public int sendDtmf(char tone) {
		if (state != State.StreamsRunning && state != State.Connected || "0123456789*#ABCD".indexOf(tone) < 0) return -1;
		leg.dtmf(tone);
		return 0;
	}

	/** Asks the PBX to move the other side to the target; this call then ends. -1 if the PBX can't route it. */
	public int transferTo(Address target) {
		if (target == null || target.getUsername() == null || !inCall()) return -1;
		return leg.transfer(target.getUsername()) ? 0 : -1;
	}

	public void setCameraEnabled(boolean enabled) { camera = enabled; }

	public boolean getMicrophoneMuted() { return microphoneMuted; }

	public void setMicrophoneMuted(boolean muted) { microphoneMuted = muted; }

	public AudioDevice getInputAudioDevice() { return input; }

	public void setInputAudioDevice(AudioDevice device) { if (device != null) input = device; }

	public AudioDevice getOutputAudioDevice() { return output; }

	public void setOutputAudioDevice(AudioDevice device) { if (device != null) output = device; }
}
