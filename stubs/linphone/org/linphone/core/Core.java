/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import pbx.Pbx;

/**
 * A SIP core that talks to the in-process PBX stand-in (pbx.Pbx) instead of a network. State
 * lives on the Android main looper: API calls are expected there, PBX events arrive there, and
 * every listener callback is posted there.
 */
public final class Core {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<CoreListenerStub> listeners = new ArrayList<>();
	private final List<AuthInfo> authInfos = new ArrayList<>();
	private final List<Account> accounts = new ArrayList<>();
	final List<Call> calls = new ArrayList<>();
	private final Pbx.Phone phone = this::incoming;
	private final AudioDevice[] audioDevices = {
			new AudioDevice("earpiece", AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay),
			new AudioDevice("speaker", AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay),
			new AudioDevice("microphone", AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord),
			new AudioDevice("wired-headset", AudioDevice.Type.Headset, AudioDevice.Capabilities.CapabilityPlay,
					AudioDevice.Capabilities.CapabilityRecord),
			new AudioDevice("bluetooth", AudioDevice.Type.Bluetooth, AudioDevice.Capabilities.CapabilityPlay,
					AudioDevice.Capabilities.CapabilityRecord)};
	private final String[] cameras = {"Camera 1 (front)", "Camera 0 (back)"};
	private final Config config;
	private Transports transports = new Transports();
	private VideoActivationPolicy videoPolicy = new VideoActivationPolicy();
	private Account defaultAccount;
	private String camera = cameras[0];
	private boolean started, videoCapture, autoSendRinging = true;
	private float playbackGainDb;
	Object videoWindow, previewWindow;

	Core(Config config, Context context) { this.config = config; }

	// ---- plumbing for the other stand-in classes ----

	void post(Runnable task) { main.post(task); }

	List<CoreListenerStub> listeners() { return new ArrayList<>(listeners); }

	void log(String text) { Factory.instance().getLoggingService().message(text); }

	/** Changes a call's state now and tells the listeners on the main looper. */
	void callChanged(Call call, Call.State state, String message) {
		log("call " + call.getRemoteAddress() + ": " + state + " " + message);
		main.post(() -> {
			for (CoreListenerStub listener : listeners()) listener.onCallStateChanged(this, call, state, message);
			// A re-INVITE nobody deferred during the callbacks is answered now, by the policy.
			if (state == Call.State.UpdatedByRemote) call.answerUnlessDeferred();
		});
	}

	AudioDevice device(AudioDevice.Type type) {
		for (AudioDevice device : audioDevices) if (device.getType() == type) return device;
		return null;
	}

	VideoActivationPolicy policy() { return videoPolicy; }

	// ---- listeners, start and stop ----

	public void addListener(CoreListenerStub listener) { if (!listeners.contains(listener)) listeners.add(listener); }

	public void removeListener(CoreListenerStub listener) { listeners.remove(listener); }

	public int start() {
		if (started) return 0;
		started = true;
		log("core started, config sip/store_auth_info=" + config.get("sip", "store_auth_info"));
		for (Account account : accounts) if (account.params.registerEnabled) register(account);
		return 0;
	}

	/** Ends every call, unregisters accounts that ask for it, and stops. */
	public void stop() {
		if (!started) return;
		terminateAllCalls();
		for (Account account : accounts) {
			RegistrationState state = account.getState();
			if (!account.params.unregisterAtStop || state != RegistrationState.Ok && state != RegistrationState.Progress) continue;
			Pbx.get().unregister(account.extension(), phone);
			account.enter(RegistrationState.Cleared, "Unregistration done");
		}
		started = false;
	}

	// ---- transports and security ----

	public Transports getTransports() { return transports.copy(); }

	public int setTransports(Transports value) {
		if (value == null || !value.valid()) return -1;
		transports = value.copy();
		return 0;
	}

	/** The PBX is in-process: there is no certificate to check. */
	public void verifyServerCertificates(boolean enabled) {}

	public void verifyServerCn(boolean enabled) {}

	/** Nothing is stored, pushed, kept alive or end-to-end encrypted here. */
	public void setDatabaseEnabled(boolean enabled) {}

	public void setPushNotificationEnabled(boolean enabled) {}

	public void setKeepAliveEnabled(boolean enabled) {}

	public void setLimeX3DhEnabled(boolean enabled) {}

	// ---- accounts ----

	public AccountParams createAccountParams() { return new AccountParams(); }

	public void addAuthInfo(AuthInfo info) { if (info != null) authInfos.add(info); }

	public Account createAccount(AccountParams params) { return new Account(this, params); }

	public int addAccount(Account account) {
		if (account == null || account.core != this || accounts.contains(account) || account.params.identity == null) return -1;
		accounts.add(account);
		if (started && account.params.registerEnabled) register(account);
		return 0;
	}

	public void setDefaultAccount(Account account) { defaultAccount = account; }

	/** Progress now, then Ok or Failed once the PBX has answered the REGISTER. */
	private void register(Account account) {
		Address server = account.server();
		if (!transports.enabled(server.transport())) {
			account.enter(RegistrationState.Failed, "Transport " + server.transport() + " is off");
			return;
		}
		account.enter(RegistrationState.Progress, "Registration in progress");
		String password = null;
		for (AuthInfo info : authInfos)
			if (info.matches(account.extension(), server.host())) password = info.password;
		String secret = password;
		main.post(() -> {
			if (!started || account.getState() != RegistrationState.Progress) return;
			int code = Pbx.get().register(account.extension(), secret, phone);
			if (code == 200) account.enter(RegistrationState.Ok, "Registration successful");
			else account.enter(RegistrationState.Failed, "Registration refused: " + code);
		});
	}

	// ---- calls ----

	public CallParams createCallParams(Call call) {
		if (call != null) return call.local.copy();
		CallParams params = new CallParams();
		params.video = videoPolicy.initiate;
		return params;
	}

	/** Null when the core is not started, has no default account or the transport is off. */
	public Call inviteAddressWithParams(Address address, CallParams params) {
		if (!started || defaultAccount == null || address == null || address.getUsername() == null
				|| !transports.enabled(address.transport())) return null;
		Call call = new Call(this, false, address, params == null ? createCallParams(null) : params.copy());
		calls.add(call);
		call.enter(Call.State.OutgoingInit, "Starting outgoing call");
		main.post(() -> { if (call.getState() == Call.State.OutgoingInit) call.enter(Call.State.OutgoingProgress, "Outgoing call in progress"); });
		call.leg = Pbx.get().invite(defaultAccount.extension(), address.getUsername(), call.local.video, call.far);
		return call;
	}

	/** An INVITE from the PBX: a new call in IncomingReceived, ringing back at once unless told not to. */
	private void incoming(Pbx.Leg leg) {
		if (!started) { leg.hangUp(480); return; }
		String host = defaultAccount == null ? "pbx" : defaultAccount.server().host();
		Address from = new Address(leg.callerNumber(), host, 0, leg.callerName());
		Call call = new Call(this, true, from, createCallParams(null));
		call.leg = leg;
		call.remote = new CallParams().withVideo(leg.videoOffered());
		leg.attach(call.far);
		calls.add(call);
		call.enter(Call.State.IncomingReceived, "Incoming call from " + from);
		if (autoSendRinging) call.notifyRinging();
	}

	public void terminateAllCalls() { for (Call call : new ArrayList<>(calls)) call.terminate(); }

	/** The core plays no ring tone of its own here either way. */
	public void disableCallRinging(boolean disabled) {}

	public void setAutoSendRingingEnabled(boolean enabled) { autoSendRinging = enabled; }

	// ---- audio ----

	public AudioDevice[] getExtendedAudioDevices() { return audioDevices.clone(); }

	public float getPlaybackGainDb() { return playbackGainDb; }

	public void setPlaybackGainDb(float gain) { playbackGainDb = gain; }

	// ---- video ----

	public VideoActivationPolicy getVideoActivationPolicy() { return videoPolicy.copy(); }

	public void setVideoActivationPolicy(VideoActivationPolicy policy) { if (policy != null) videoPolicy = policy.copy(); }

	public boolean isVideoCaptureEnabled() { return videoCapture; }

	public void setVideoCaptureEnabled(boolean enabled) { videoCapture = enabled; }

	/** Remote video is always drawn into the video window when there is one. */
	public void setVideoDisplayEnabled(boolean enabled) {}

	/** The camera list is fixed (a front and a back camera), so there is nothing to reload. */
	public void reloadVideoDevices() {}

	public String[] getVideoDevicesList() { return cameras.clone(); }

	public String getVideoDevice() { return camera; }

	public int setVideoDevice(String name) {
		for (String option : cameras) if (option.equals(name)) { camera = option; return 0; }
		return -1;
	}

	/** The views (TextureView, CaptureTextureView) video is drawn into; null detaches. */
	public void setNativeVideoWindowId(Object window) { videoWindow = window; }

	public void setNativePreviewWindowId(Object window) { previewWindow = window; }
}
