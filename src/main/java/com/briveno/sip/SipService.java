/*
 * Runs a Linphone SIP core inside an Android foreground service and links each SIP call to a
 * self-managed Telecom connection. Registration starts from an intent, or from a saved one after a
 * restart, and drives a status notification. At most one call exists at a time, held in the
 * session field. Core callbacks are posted to the main thread and checked against the current
 * core, account and session, so shared state is only changed on the main looper. A call is
 * announced to Telecom first; only after Telecom attaches a connection is the invite sent or the
 * ringing shown, and finish always clears the session and restores the registration notification.
 */
package com.briveno.sip;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.briveno.crm.BootReceiver;
import com.briveno.crm.FieldPhoneActivity;
import com.briveno.crm.FieldSession;
import com.briveno.crm.InboxHost;
import com.briveno.crm.BrivenoApplication;
import com.briveno.crm.PhoneDiagnostics;
import com.briveno.crm.PhoneLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ErrorInfo;
import org.linphone.core.Factory;
import org.linphone.core.LogLevel;
import org.linphone.core.MediaDirection;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.linphone.core.Transports;
import org.linphone.core.VideoActivationPolicy;

public final class SipService extends Service {
	private static final String STATUS_CHANNEL = "registration";
	private static final String RING_CHANNEL = "incoming";
	private static final String CALL_CHANNEL = "call";
	/**
	 * Gain applied at the lowest speaker volume step; speakerGain starts from this value and
	 * raises it toward 0 dB as the step rises.
	 */
	private static final float QUIET_GAIN_DB = -12f;
	private static final int STATUS_ID = 1;
	private static final int CALL_NOTIFICATION_ID = 2;
	/**
	 * Set in onCreate and cleared in onDestroy; every static entry point reaches the running
	 * instance through this field and returns a fallback when it is null.
	 */
	static SipService current;
	/**
	 * Shown by registrationStatus while no instance is running, so a failed start can still report
	 * why the phone is offline.
	 */
	static String offlineStatus = "SIP offline";
	/**
	 * Run at the end of every changed() call, so whatever is registered here is told about every
	 * status, call or audio change.
	 */
	static Runnable observer;

	private final Handler main = new Handler(Looper.getMainLooper());
	private Core core;
	private Account account;
	private ManagedRegistration managed;
	private CallDirectory directory;
	private TelecomManager telecom;
	private PhoneAccountHandle phoneAccount;
	private NotificationManager notifications;
	private AudioManager audioManager;
	private ProximityControl proximity;
	private Session session;
	private String status = "SIP offline";
	/**
	 * Set first in onDestroy so that finish, report and posted core callbacks stop touching
	 * notifications and the foreground state while the service is shutting down.
	 */
	private boolean stopping;
	/**
	 * When true, onStartCommand returns START_STICKY, so the system restarts the service with a
	 * null intent and the saved registration is loaded again.
	 */
	private boolean restoreField;
	private String phoneUser = "";
	boolean ownerMode;
	boolean familyMode;
	boolean dispatcherMode;
	private SipSettings settings;
	/**
	 * Polls the call volume every 150 ms while the speaker route is active, because a volume key
	 * press changes the level without calling back into this class. The loop ends once the route
	 * leaves the speaker or the session ends, and finish and audio() also remove it.
	 */
	private final Runnable speakerLevel = new Runnable() {
		@Override
		public void run() {
			if (core == null || session == null || session.route != CallAudioState.ROUTE_SPEAKER) return;
			updateSpeakerGain();
			main.postDelayed(this, 150L);
		}
	};
	/**
	 * Last volume step used for the speaker gain; -1 means none, which forces a new calculation on
	 * the next speaker poll.
	 */
	private int lastSpeakerLevel = -1;

	// Extra playback gain in dB for the speaker route, fading from QUIET_GAIN_DB at the lowest
	// volume step to 0 at the highest one.
	static float speakerGain(int level, int minimum, int maximum, float minimumDb, float selectedDb, float maximumDb) {
		// An empty or inverted volume range gets no correction, and the two ends of the range
		// return the fixed quiet gain and 0 dB without any interpolation.
		if (maximum <= minimum) return 0f;
		if (level <= minimum) return QUIET_GAIN_DB;
		if (level >= maximum) return 0f;
		// Linear position of the step inside the range, from 0 at the minimum to 1 at the maximum;
		// for a range of 1 to 7, step 4 gives 3/6 = 0.5.
		float proportion = (float) (level - minimum) / (maximum - minimum);
		// The decibel path is used only when all three device levels are finite and ordered,
		// meaning the platform reported a usable volume curve for the built-in speaker.
		if (Float.isFinite(minimumDb) && Float.isFinite(selectedDb) && Float.isFinite(maximumDb)
				&& minimumDb <= selectedDb && selectedDb <= maximumDb && minimumDb < maximumDb) {
			float quietDb = minimumDb + QUIET_GAIN_DB;
			// Interpolates in dB from the quiet floor up to the loudest step, then subtracts what
			// the stream already plays at the selected step. With levels -40, -20 and 0 dB at step
			// 4 of 1 to 7, quietDb is -52, requestedDb is -26, and the result is -26 - (-20) = -6
			// dB.
			float requestedDb = quietDb + proportion * (maximumDb - quietDb);
			// Capped at 0 so the correction can only cut volume, never boost it past what the
			// stream gives.
			return Math.min(0f, requestedDb - selectedDb);
		}
		// Fallback without dB data fades the quiet gain linearly; step 4 of 1 to 7 gives -12 × 0.5
		// = -6 dB.
		return QUIET_GAIN_DB * (1f - proportion);
	}

	/**
	 * Collects the stream's range and, when available, its dB curve for the built-in speaker, then
	 * hands them to speakerGain.
	 */
	private float speakerCorrection(int stream, int level) {
		int maximum = audioManager.getStreamMaxVolume(stream);
		// Before Android P there is no minimum-volume or dB query, so the minimum is taken as 1
		// and only the linear fallback is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return speakerGain(level, 1, maximum, Float.NaN, Float.NaN, Float.NaN);
		int minimum = audioManager.getStreamMinVolume(stream);
		try {
			float minimumDb = audioManager.getStreamVolumeDb(stream, minimum, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
			// A minimum step that maps to negative infinity (silence) cannot anchor the dB
			// interpolation, so the next step up becomes the minimum, when one exists.
			if (minimumDb == Float.NEGATIVE_INFINITY && minimum < maximum)
				minimumDb = audioManager.getStreamVolumeDb(stream, ++minimum, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
			// The selected level is clamped into the range before its dB value is requested, since
			// the query rejects out-of-range indexes.
			return speakerGain(level, minimum, maximum, minimumDb,
					audioManager.getStreamVolumeDb(stream, Math.max(minimum, Math.min(maximum, level)),
							AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), audioManager.getStreamVolumeDb(stream, maximum, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER));
		} catch (IllegalArgumentException ignored) { return speakerGain(level, minimum, maximum, Float.NaN, Float.NaN, Float.NaN); }
	}

	/**
	 * Sets the core's playback gain from the current route: a speaker correction while on speaker,
	 * 0 dB otherwise.
	 */
	private void updateSpeakerGain() {
		if (core == null || audioManager == null) return;
		float gain = 0f;
		if (session != null && session.route == CallAudioState.ROUTE_SPEAKER) {
			int level = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			// An unchanged step returns early, so the 150 ms poll does no work between volume key
			// presses.
			if (level == lastSpeakerLevel) return;
			gain = speakerCorrection(AudioManager.STREAM_VOICE_CALL, level);
			lastSpeakerLevel = level;
		} else lastSpeakerLevel = -1;
		// The core is only written when the value actually differs.
		if (core.getPlaybackGainDb() != gain) core.setPlaybackGainDb(gain);
	}

	private final CoreListenerStub listener = new CoreListenerStub() {
		@Override
		public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
			// Registration events are moved to the main thread and dropped if they belong to a
			// core or account that has since been replaced or torn down.
			main.post(() -> {
				if (stopping || SipService.this.core != core || SipService.this.account != account) return;
				// Maps the registration state to the status string: Ok is registered, Progress and
				// Refreshing are in progress, Failed is a failure, and every other state counts as
				// offline.
				report(state == RegistrationState.Ok ? "SIP registered"
						: state == RegistrationState.Progress || state == RegistrationState.Refreshing
								? "Registering with PBX"
								: state == RegistrationState.Failed ? "SIP registration failed" : "SIP offline");
			});
		}

		@Override
		public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
			// A remote update that already arrives on the main looper is handled at once, so
			// callState can defer the update from inside this callback instead of from a later
			// post.
			if (state == Call.State.UpdatedByRemote && Looper.myLooper() == main.getLooper()) {
				if (!stopping && SipService.this.core == core) callState(call, state);
				return;
			}
			main.post(() -> {
				if (!stopping && SipService.this.core == core) callState(call, state);
			});
		}

		@Override
		public void onAudioDevicesListUpdated(Core core) {
			// When the device list changes (for example a headset plugged in), the current route
			// is applied again so the call picks up the matching device.
			main.post(() -> {
				if (SipService.this.core != core || session == null) return;
				applyAudio(session);
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Published before anything else so the static entry points can see the instance even
		// while registration has not started.
		current = this;
		proximity = new ProximityControl(this);
		audioManager = getSystemService(AudioManager.class);
		managed = new ManagedRegistration(this);
		telecom = getSystemService(TelecomManager.class);
		notifications = getSystemService(NotificationManager.class);
		// Handle under which the self-managed Telecom account is registered in register() and used
		// to place and announce every call.
		phoneAccount = new PhoneAccountHandle(new ComponentName(this, SipTelecom.class), "direct-sip");
		notifications.createNotificationChannel(
				new NotificationChannel(STATUS_CHANNEL, "SIP registration", NotificationManager.IMPORTANCE_LOW));
		// Incoming calls use a high-importance channel with the default ringtone and vibration;
		// status and ongoing calls use low-importance channels so they stay silent.
		NotificationChannel incomingChannel =
				new NotificationChannel(RING_CHANNEL, "Incoming SIP calls", NotificationManager.IMPORTANCE_HIGH);
		incomingChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
				new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
		incomingChannel.enableVibration(true);
		notifications.createNotificationChannel(incomingChannel);
		notifications.createNotificationChannel(
				new NotificationChannel(CALL_CHANNEL, "SIP calls", NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means a sticky restart; the saved registration is replayed, and without
		// one the service stops.
		if (intent == null) {
			intent = BootReceiver.savedRegistration(this);
			if (intent == null) {
				stopSelfResult(startId);
				return START_NOT_STICKY;
			}
		}
		if ("managed".equals(intent.getAction())) {
			// The managed flow needs the foreground state first, unless a call already holds it
			// through its call notification.
			if (!hasCall() && !registrationForeground()) {
				stopSelfResult(startId);
				return START_NOT_STICKY;
			}
			String technicianId = intent.getStringExtra("technician");
			// A managed start without a technician id has nothing to register and stops the
			// service.
			if (technicianId == null || technicianId.isEmpty()) stopSelf();
			else {
				restoreField = intent.getBooleanExtra("field", false);
				managed.start(technicianId, restoreField);
			}
		} else if (intent != null && "register".equals(intent.getAction()) && core == null) register(intent);
		else if (intent != null && "offline".equals(intent.getAction())) {
			// Going offline by hand clears the sticky restart flag and tells the managed
			// registration that the user disabled it.
			restoreField = false;
			managed.userDisabled();
			stopSelf();
		} else if (intent != null && intent.hasExtra("com.briveno.sip.CALL_ID"))
			command(intent.getStringExtra("com.briveno.sip.CALL_ID"), intent.getAction());
		return restoreField ? START_STICKY : START_NOT_STICKY;
	}

	void register(Intent intent) {
		// The password is read and then removed from the intent, so the intent no longer carries
		// it afterwards.
		String password = intent.getStringExtra("password");
		intent.removeExtra("password");
		offlineStatus = "SIP offline";
		// Registration becomes foreground before anything else; without it the service stops
		// without creating a core.
		status = "Registering with PBX";
		try {
			if (!registrationForeground()) {
				stopSelf();
				return;
			}
			settings = new SipSettings(intent.getStringExtra("host"), intent.getIntExtra("port", 0),
					intent.getStringExtra("extension"), TransportType.valueOf(intent.getStringExtra("transport")));
			phoneUser = intent.getStringExtra("technician");
			directory = CallDirectory.read(intent.getStringExtra("directory"), intent.getStringExtra("technician"));
			// Checked after the settings and directory are parsed, so a bad port, transport name
			// or directory also ends in the catch below.
			if (password == null || password.isEmpty()) throw new IllegalArgumentException();
			// Self-managed means the app draws its own call UI while Telecom still arbitrates
			// audio focus and other calls.
			telecom.registerPhoneAccount(
					PhoneAccount.builder(phoneAccount, "Field SIP")
							.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
							.addSupportedUriScheme("sip").build());
			Factory factory = Factory.instance();
			factory.setDebugMode(false, "FieldSip");
			factory.enableLogcatLogs(false);
			factory.getLoggingService().setLogLevel(LogLevel.Fatal);
			// store_auth_info=0 keeps the credentials out of the core's stored config;
			// android_disable_audio_route_changes=1 leaves audio routing to Telecom, which
			// applyAudioRoute follows.
			Config config = factory.createConfigFromString("[sip]\nstore_auth_info=0\n"
					+ "[sound]\nandroid_disable_audio_route_changes=1\n");
			core = factory.createCoreWithConfig(config, getApplicationContext());
			// With TLS, UDP, TCP and DTLS ports are set to 0 and the TLS port to -1, and the
			// server certificate and its name are checked.
			if (settings.transport() == TransportType.Tls) {
				Transports transports = core.getTransports();
				transports.setUdpPort(0);
				transports.setTcpPort(0);
				transports.setDtlsPort(0);
				transports.setTlsPort(-1);
				if (core.setTransports(transports) != 0) throw new IllegalStateException("TLS transport");
				core.verifyServerCertificates(true);
				core.verifyServerCn(true);
			}
			core.setDatabaseEnabled(false);
			core.setPushNotificationEnabled(false);
			core.setKeepAliveEnabled(true);
			core.setLimeX3DhEnabled(false);
			core.setVideoCaptureEnabled(false);
			core.setVideoDisplayEnabled(true);
			VideoActivationPolicy video = core.getVideoActivationPolicy();
			video.setAutomaticallyInitiate(false);
			video.setAutomaticallyAccept(false);
			core.setVideoActivationPolicy(video);
			// The core plays no ringing and sends no automatic 180; ringing is started from attach
			// once Telecom accepts the call.
			core.disableCallRinging(true);
			core.setAutoSendRingingEnabled(false);
			core.addListener(listener);
			// The core must be started before addresses, auth info and the account are added
			// below.
			if (core.start() != 0) throw new IllegalStateException();
			Address destination = factory.createAddress(settings.uri(null));
			Address identity = factory.createAddress(settings.identityUri());
			if (destination == null || identity == null || destination.setTransport(settings.transport()) != 0)
				throw new IllegalArgumentException();
			AccountParams params = core.createAccountParams();
			if (params.setIdentityAddress(identity) != 0 || params.setServerAddress(destination) != 0)
				throw new IllegalArgumentException();
			params.setRegisterEnabled(true);
			// Outbound proxy mode sends all requests through the server address; the account is
			// unregistered when the core stops.
			params.setUnregisterAtStopEnabled(true);
			params.setOutboundProxyEnabled(true);
			// Auth info is scoped to the host as realm and added before the account so the first
			// REGISTER can answer the challenge.
			core.addAuthInfo(factory.createAuthInfo(
					settings.extension(), null, password, null, null, settings.host()));
			account = core.createAccount(params);
			if (core.addAccount(account) != 0) throw new IllegalStateException();
			core.setDefaultAccount(account);
			changed(null);
		} catch (Exception | LinkageError failure) {
			PhoneDiagnostics.record(this, "sip_register", failure);
			offlineStatus = status = "Could not start SIP registration";
			report(status);
			stopSelf();
		}
	}

	void dial(String number) {
		// Dialing needs a registered account, no call in progress and a destination valid for the
		// current mode; otherwise the request is dropped silently.
		if (account == null || account.getState() != RegistrationState.Ok || session != null
				|| !(ownerMode ? SipSettings.validOwnerDestination(number) : SipSettings.validDestination(number))) return;
		beginDial(number, directory.find(number));
	}

	private void beginDial(String number, CallDirectory.Customer customer) { beginDial(number, customer, false); }

	private void beginDial(String number, CallDirectory.Customer customer, boolean video) {
		// The session is stored before placeCall so that the Telecom callbacks reaching matches
		// and attach can find it.
		Session next = new Session(false, customer);
		next.destination = number;
		next.wantVideo = video;
		session = next;
		try {
			Bundle properties = new Bundle();
			properties.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount);
			properties.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras(next));
			telecom.placeCall(handle(next), properties);
			// Telecom has 10 seconds to attach a connection; if it never does, the call is
			// rejected.
			awaitTelecom(next);
			// Only unknown numbers trigger a caller lookup, whose result arrives through
			// callerResolved with this session id.
			if (customer == CallDirectory.UNKNOWN) managed.lookupCaller(next.id, number);
		} catch (SecurityException | IllegalArgumentException | IllegalStateException failure) { rejected(next.id); }
		changed(null);
	}

	private static Uri handle(Session active) {
		// The Telecom address carries the session id, not the dialed number, so each call gets a
		// distinct handle.
		return Uri.fromParts("sip", active.id + "@calls.example", null);
	}

	private static Bundle callExtras(Session active) {
		Bundle extras = new Bundle();
		extras.putString("com.briveno.sip.CALL_ID", active.id);
		return extras;
	}

	private void awaitTelecom(Session active) {
		main.postDelayed(() -> {
			// The timeout only acts on the same session object and only while no connection has
			// been attached; a later call or a finished session leaves it doing nothing.
			if (session == active && active.connection == null) rejected(active.id);
		}, 10_000L);
	}

	/**
	 * Lets the Telecom side confirm a connection request belongs to the pending session and
	 * direction before attach is called.
	 */
	boolean matches(String id, boolean incoming) {
		return session != null && session.id.equals(id) && session.incoming == incoming
				&& session.connection == null;
	}

	/**
	 * Stores the connection at once so matches fails for duplicate requests; the call setup runs
	 * in a posted task on the main thread.
	 */
	void attach(SipTelecom.SipConnection connection, boolean incoming) {
		Session active = session;
		active.connection = connection;
		main.post(() -> {
			if (session != active) return;
			if (incoming) {
				// Ringing is only sent if the caller has not hung up while Telecom was deciding.
				if (active.call.getState() == Call.State.IncomingReceived) active.call.notifyRinging();
			} else {
				try {
					// The call notification is published before the invite so the service is
					// already a phone-call foreground service when audio starts.
					showCall(active, false);
					Address destination = Factory.instance().createAddress(settings.uri(active.destination));
					if (destination != null && destination.setTransport(settings.transport()) == 0)
						active.call = core.inviteAddressWithParams(destination, audioParams(null));
				} catch (RuntimeException failure) {
					PhoneDiagnostics.record(this, "outgoing_start", failure);
					report("Could not start call");
				}
				// A failed address or invite ends the attempt with an error cause.
				if (active.call == null) { finish(DisconnectCause.ERROR); return; }
			}
			changed(connection);
		});
	}

	/**
	 * Builds call params with audio on and ringing off; video is added only when the session asked
	 * for it and the camera permission is granted, enabling capture first.
	 */
	private CallParams audioParams(Call call) {
		CallParams params = core.createCallParams(call);
		boolean video = session != null && session.wantVideo && hasCameraPermission();
		if (video) prepareCamera();
		params.setVideoEnabled(video);
		if (video) params.setVideoDirection(MediaDirection.SendRecv);
		params.setAudioEnabled(true);
		params.disableRinging(true);
		return params;
	}

	private void callState(Call call, Call.State state) {
		if (state == Call.State.IncomingReceived) {
			// The event was posted, so the call may have moved on; a call that no longer rings is
			// ignored.
			if (call.getState() != Call.State.IncomingReceived) return;
			// Only one call is supported; a second incoming call is refused as busy.
			if (session != null) { call.decline(Reason.Busy); return; }
			String number = call.getRemoteAddress().getUsername();
			CallDirectory.Customer customer = directory.find(number);
			// Family mode replaces the directory entry: a fixed number gets a fixed name, any
			// other four-digit number shows itself, and everything else shows a generic label with
			// no number stored.
			if (familyMode) {
				String generic = "2001".equals(number) ? "Борис"
						: familyNumber(number) ? number : "Входящий звонок";
				customer = new CallDirectory.Customer(familyNumber(number) ? number : "", generic, Collections.emptyList());
			}
			Session incoming = new Session(true, customer);
			incoming.destination = number;
			// The SIP display name is used only for callers the directory does not know.
			if (!familyMode && customer == CallDirectory.UNKNOWN)
				incoming.displayName = call.getRemoteAddress().getDisplayName();
			incoming.call = call;
			incoming.state = state;
			session = incoming;
			try {
				Bundle extras = callExtras(incoming);
				extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, handle(incoming));
				telecom.addNewIncomingCall(phoneAccount, extras);
				awaitTelecom(incoming);
				// The caller lookup always runs for incoming calls, unlike outgoing ones.
				managed.lookupCaller(incoming.id, number);
			} catch (RuntimeException failure) { rejected(incoming.id); }
			return;
		}
		Session active = session;
		if (active == null || active.call != call) return;
		active.state = state;
		switch (state) {
			// Connected and StreamsRunning both end a pending video offer, record the first
			// connect time and make the Telecom connection active with mute and hold.
			case Connected, StreamsRunning -> {
				boolean wasOffer = active.offer;
				active.offer = false;
				if (wasOffer) updateCallCard(active);
				// Video was requested but the streams came up without it, so the request is
				// dropped and marked unavailable.
				if (state == Call.State.StreamsRunning && active.wantVideo && !videoActive(active)) {
					active.wantVideo = false;
					active.videoUnavailable = true;
				}
				// Kept at the first connect, so a later re-INVITE does not reset the call's
				// duration or its short-call check.
				if (active.connectedAt == 0L) active.connectedAt = SystemClock.elapsedRealtime();
				if (active.connection != null) {
					active.connection.setConnectionCapabilities(
							Connection.CAPABILITY_MUTE | Connection.CAPABILITY_SUPPORT_HOLD
							| Connection.CAPABILITY_HOLD);
					if (active.connection.getState() != Connection.STATE_ACTIVE) active.connection.setActive();
				}
				if (state == Call.State.StreamsRunning) {
					boolean video = videoActive(active);
					// When video turns off, the speaker switch for video is armed again, so the
					// next negotiation that turns video on moves audio to the speaker once more.
					if (!video && active.negotiatedVideo) active.videoRouteHandled = false;
					active.negotiatedVideo = video;
				}
				applyAudio(active);
			}
			case UpdatedByRemote -> {
				// The remote side adds video that was not requested: the update is deferred and
				// becomes an offer that video() can accept; if deferring fails, nothing else
				// happens.
				if (remoteVideo(active) && !active.wantVideo) {
					active.offer = call.deferUpdate() == 0;
					if (active.offer) {
						updateCallCard(active);
						BrivenoApplication.presentCall(callScreen(this, active));
					}
				}
			}
			case Paused -> { if (active.connection != null) active.connection.setOnHold(); }
			// Failed calls and calls that end within 5 s of connecting, or never connect, are
			// recorded; a call ended 3 000 ms after connecting is recorded, one ended after 6 000
			// ms is not.
			case End, Released, Error -> {
				if (state == Call.State.Error || (state == Call.State.End && (active.connectedAt == 0L
						|| SystemClock.elapsedRealtime() - active.connectedAt < 5_000L))) {
					ErrorInfo error = call.getErrorInfo();
					PhoneDiagnostics.record(this, "sip_" + (active.incoming ? "in_" : "out_") + state
							+ "_" + call.getReason() + "_" + (error != null ? error.getProtocolCode() : 0));
				}
				// Error maps to an error cause; a normal end or release counts as remote.
				finish(state == Call.State.Error ? DisconnectCause.ERROR : DisconnectCause.REMOTE);
				return;
			}
			default -> {}
		}
		changed(null);
	}

	/**
	 * Publishes the ringing notification and call screen once per call, only for the attached
	 * connection while the call still rings.
	 */
	void showIncoming(SipTelecom.SipConnection connection) {
		if (session == null || session.connection != connection || session.ringShown
				|| session.state != Call.State.IncomingReceived) return;
		session.ringShown = true;
		try {
			showCall(session, true);
			BrivenoApplication.presentCall(callScreen(this, session));
			changed(connection);
		} catch (RuntimeException failure) {
			PhoneDiagnostics.record(this, "incoming_notification", failure);
			// If the ringing notification cannot be shown, the call is refused rather than left
			// ringing unseen.
			rejected(session.id);
		}
	}

	/**
	 * Silencing republishes the same call on the quiet channel; showCall skips the full-screen
	 * intent while silenced.
	 */
	void silence(SipTelecom.SipConnection connection) {
		if (session == null || session.connection != connection || !session.ringShown
				|| session.state != Call.State.IncomingReceived) return;
		session.silenced = true;
		try { showCall(session, true); }
		catch (RuntimeException failure) { PhoneDiagnostics.record(this, "silence_notification", failure); }
	}

	/**
	 * Declines a still-live SIP call as busy and ends the session; other ids are ignored.
	 */
	void rejected(String id) {
		if (session == null || !session.id.equals(id)) return;
		if (session.call != null) session.call.decline(Reason.Busy);
		finish(DisconnectCause.BUSY);
		report("Call unavailable in Telecom");
	}

	/**
	 * Telecom answers may come before the ringing UI was shown, so they pass the authorization
	 * that skips the ringShown check.
	 */
	void answerFromTelecom(String id) {
		command(id, "answer", true);
		if (session != null && session.id.equals(id) && session.answering)
			BrivenoApplication.presentCall(callScreen(this, session));
	}

	void command(String id, String action) { command(id, action, false); }

	private void command(String id, String action, boolean telecomAuthorized) {
		if (session == null || !session.id.equals(id)) return;
		Call call = session.call;
		// An outgoing call waiting for Telecom has no SIP call yet; only hangup applies then,
		// ending it as cancelled.
		if (call == null) { if ("hangup".equals(action)) finish(DisconnectCause.CANCELED); return; }
		switch (action) {
			case "answer" -> {
				// Answering needs an attached connection, a shown or Telecom-authorized ring, no
				// answer already running and a call that still rings.
				if (session.connection == null || !(telecomAuthorized || session.ringShown) || session.answering
						|| call.getState() != Call.State.IncomingReceived) return;
				try {
					showCall(session, false);
					session.answering = true;
					// A nonzero result from accepting means the call was not answered; it falls
					// through to the decline below.
					int result = call.acceptWithParams(audioParams(call));
					if (result == 0) {
						changed(null);
						return;
					}
					PhoneDiagnostics.record(this, "incoming_answer_result_" + result);
				} catch (RuntimeException failure) {
					PhoneDiagnostics.record(this, "incoming_answer", failure);
				}
				// Both a failed accept and an exception decline the call and end the session with
				// an error.
				call.decline(Reason.Declined);
				finish(DisconnectCause.ERROR);
				report("Could not answer SIP call");
			}
			case "hangup" -> { call.terminate(); finish(DisconnectCause.LOCAL); }
			case "decline" -> { if (session.incoming && call.getState() == Call.State.IncomingReceived) {
				call.decline(Reason.Declined); finish(DisconnectCause.REJECTED); } }
			// Hold is only attempted from a running or remotely paused call; resume only from a
			// locally paused one.
			case "hold" -> { if ((call.getState() == Call.State.StreamsRunning
					|| call.getState() == Call.State.PausedByRemote) && call.pause() != 0)
					report("Could not hold SIP call"); }
			case "resume" -> { if (call.getState() == Call.State.Paused && call.resume() != 0)
					report("Could not resume SIP call"); }
			// Local mute toggles on its own and is combined with Telecom's mute in
			// applyAudioRoute.
			case "mute" -> { session.localMute = !session.localMute; applyAudio(session); changed(null); }
			default -> {}
		}
	}

	void audio(SipTelecom.SipConnection connection, int route, Boolean mute) {
		if (session == null || session.connection != connection) return;
		// Route 0 and a null mute mean unchanged, so Telecom can report just one of them.
		if (route != 0) {
			boolean changed = session.route != route;
			session.route = route;
			if (changed) {
				main.removeCallbacks(speakerLevel);
				// Entering the speaker route starts the volume poll at once; leaving it recomputes
				// the gain, which resets it to 0 dB.
				if (route == CallAudioState.ROUTE_SPEAKER) speakerLevel.run(); else updateSpeakerGain();
			}
			// Records the last non-speaker route the call used.
			if (route != CallAudioState.ROUTE_SPEAKER) session.previousPrivateRoute = route;
		}
		if (mute != null) session.telecomMute = mute;
		applyAudio(session);
		changed(connection);
	}

	private void applyAudio(Session active) {
		if (active.call == null) return;
		// Device changes can throw SecurityException without audio permission; it is recorded and
		// the route is left as it was.
		try { applyAudioRoute(active); } catch (SecurityException permission) {
			PhoneDiagnostics.record(this, "audio_permission", permission);
		}
	}

	private void applyAudioRoute(Session active) {
		// The SIP microphone is muted if either the local toggle or Telecom asks for it.
		boolean muted = active.localMute || active.telecomMute;
		if (active.call.getMicrophoneMuted() != muted) active.call.setMicrophoneMuted(muted);
		AudioDevice.Type output = switch (active.route) {
			case CallAudioState.ROUTE_EARPIECE -> AudioDevice.Type.Earpiece;
			case CallAudioState.ROUTE_SPEAKER -> AudioDevice.Type.Speaker;
			case CallAudioState.ROUTE_WIRED_HEADSET -> AudioDevice.Type.Headset;
			case CallAudioState.ROUTE_BLUETOOTH -> AudioDevice.Type.Bluetooth;
			default -> null;
		};
		// Routes with no matching device type leave the current devices untouched.
		if (output == null) return;
		// A wired route first tries Headset and falls back to Headphones, which have no
		// microphone.
		if (!setDevice(active.call, output, false) && output == AudioDevice.Type.Headset)
			setDevice(active.call, AudioDevice.Type.Headphones, false);
		// The input follows the output: headset and Bluetooth use their own microphone, every
		// other route the built-in one, which is also the fallback.
		AudioDevice.Type microphone = output == AudioDevice.Type.Headset ? AudioDevice.Type.Headset
				: output == AudioDevice.Type.Bluetooth ? AudioDevice.Type.Bluetooth : AudioDevice.Type.Microphone;
		if (!setDevice(active.call, microphone, true) && microphone != AudioDevice.Type.Microphone)
			setDevice(active.call, AudioDevice.Type.Microphone, true);
	}

	/**
	 * Picks the first device of the given type that can record or play as needed; it returns true
	 * even when that device was already set, and false when none exists.
	 */
	private boolean setDevice(Call call, AudioDevice.Type type, boolean input) {
		for (AudioDevice device : core.getExtendedAudioDevices()) {
			if (device.getType() != type || !device.hasCapability(input
					? AudioDevice.Capabilities.CapabilityRecord : AudioDevice.Capabilities.CapabilityPlay)) continue;
			AudioDevice current = input ? call.getInputAudioDevice() : call.getOutputAudioDevice();
			if (current != null && Objects.equals(current.getId(), device.getId())) return true;
			if (input) call.setInputAudioDevice(device);
			else call.setOutputAudioDevice(device);
			return true;
		}
		return false;
	}

	Session session() { return session; }
	public static boolean isRunning() { return current != null; }
	public static boolean isOnline() { return current != null && current.registered(); }
	public static boolean validDialNumber(String value) { return SipSettings.validOwnerDestination(value); }
	boolean hasCameraPermission() {
		return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}
	boolean remoteVideo(Session active) {
		return active != null && active.call != null && active.call.getRemoteParams() != null
				&& active.call.getRemoteParams().isVideoEnabled();
	}
	boolean videoActive(Session active) {
		return active != null && active.call != null && active.call.getCurrentParams() != null
				&& active.call.getCurrentParams().isVideoEnabled();
	}
	private void prepareCamera() {
		if (core.isVideoCaptureEnabled()) return;
		core.setVideoCaptureEnabled(true);
		core.reloadVideoDevices();
	}

	boolean video(String id, boolean wanted) {
		Session active = session;
		if (active == null || !active.id.equals(id) || active.call == null || wanted && !hasCameraPermission())
			return false;
		if (active.state == Call.State.IncomingReceived && !active.answering) {
			// A ringing call with remote video can be answered with video here; the result says
			// whether answering started.
			if (wanted && remoteVideo(active)) { active.wantVideo = true; command(id, "answer"); return active.answering; }
			return false;
		}
		// Video changes are allowed only on a pending offer or a connected or streaming call.
		if (!active.offer && active.state != Call.State.StreamsRunning && active.state != Call.State.Connected)
			return false;
		if (wanted) prepareCamera();
		CallParams params = core.createCallParams(active.call);
		params.setVideoEnabled(wanted);
		if (wanted) params.setVideoDirection(MediaDirection.SendRecv);
		boolean answeringOffer = active.offer;
		// A pending offer is answered with acceptUpdate; otherwise a fresh re-INVITE is sent. The
		// session flags and camera change only after the core accepts.
		boolean changed = answeringOffer ? active.call.acceptUpdate(params) == 0 : active.call.update(params) == 0;
		if (changed) {
			active.offer = false;
			active.videoUnavailable = false;
			active.wantVideo = wanted;
			active.call.setCameraEnabled(wanted);
			if (answeringOffer) updateCallCard(active);
			changed(null);
		}
		return changed;
	}

	void showVideo(String id, Object remote, Object preview) {
		if (core == null || session == null || !session.id.equals(id)) return;
		// The remote and preview surfaces are handed to the core as given, so passing null
		// detaches them.
		core.setNativeVideoWindowId(remote);
		core.setNativePreviewWindowId(preview);
	}

	/** Detaches the surfaces showVideo handed over, while the call is still the current one. */
	void hideVideo(String id) { showVideo(id, null, null); }

	/**
	 * Chooses the camera to switch to from the device list, or null when fewer than two real
	 * cameras remain.
	 */
	static String nextCamera(String current, String[] available) {
		ArrayList<String> cameras = new ArrayList<>();
		if (available == null) return null;
		for (String name : available) {
			if (name == null || name.isEmpty() || cameras.contains(name)) continue;
			String lower = name.toLowerCase(Locale.ROOT);
			// Names containing these words are skipped as non-camera video sources, and duplicates
			// and empty names are dropped.
			if (lower.contains("static") || lower.contains("image") || lower.contains("screen")
					|| lower.contains("desktop") || lower.contains("dummy") || lower.contains("testpattern")) continue;
			cameras.add(name);
		}
		if (cameras.size() < 2) return null;
		String currentLower = current == null ? "" : current.toLowerCase(Locale.ROOT);
		// A front camera switches to one named back or rear and a back or rear one to one named
		// front; example: current Front with Back and Front listed returns Back.
		String turned = currentLower.contains("front") ? "back"
				: currentLower.contains("back") || currentLower.contains("rear") ? "front" : "";
		if (!turned.isEmpty()) {
			for (String option : cameras) {
				String lower = option.toLowerCase(Locale.ROOT);
				if (lower.contains(turned) || turned.equals("back") && lower.contains("rear")) return option;
			}
		}
		// Otherwise cycles in list order; a current name not in the list gives index -1, so the
		// first camera is chosen.
		return cameras.get((cameras.indexOf(current) + 1) % cameras.size());
	}

	boolean canSwitchCamera(String id) {
		return core != null && session != null && session.id.equals(id) && videoActive(session)
				&& session.wantVideo && hasCameraPermission()
				&& nextCamera(core.getVideoDevice(), core.getVideoDevicesList()) != null;
	}

	boolean switchCamera(String id) {
		if (!canSwitchCamera(id)) return false;
		String next = nextCamera(core.getVideoDevice(), core.getVideoDevicesList());
		boolean changed = next != null && core.setVideoDevice(next) == 0;
		if (changed) changed(null);
		return changed;
	}

	void visibleVideo(String id, boolean visible) {
		// Capture runs only while the video view is visible and the camera permission is held.
		if (session != null && session.id.equals(id) && session.call != null && session.wantVideo)
			session.call.setCameraEnabled(visible && hasCameraPermission());
	}
	boolean registered() { return account != null && account.getState() == RegistrationState.Ok; }
	String status() { return status; }

	CallIdentity identity(Session active) {
		// The Russian UI setting defaults to true and chooses the fallback label.
		boolean russian = getSharedPreferences("field-ui", MODE_PRIVATE).getBoolean("ru", true);
		String fallback = russian ? "Клиент" : "Customer";
		return CallIdentity.forRole(ownerMode, familyMode || dispatcherMode,
				active.displayName, active.destination, fallback);
	}

	void callerResolved(String id, String name) {
		if (session == null || !session.id.equals(id)) return;
		// Empty or unusable names are ignored, so the current label is kept.
		if (CallIdentity.name(name).isEmpty()) return;
		session.displayName = name;
		if (session.connection != null) {
			session.connection.setCallerDisplayName(identity(session).label(), TelecomManager.PRESENTATION_ALLOWED);
			// Republishes the notification without full-screen, as ringing only while the incoming
			// call is still unanswered.
			if (session.ringShown || !session.incoming) {
				try {
					showCall(session, session.incoming && session.state == Call.State.IncomingReceived
							&& !session.answering, false);
				} catch (RuntimeException failure) {
					PhoneDiagnostics.record(this, "caller_update", failure);
				}
			}
		}
		changed(null);
	}

	void changed(SipTelecom.SipConnection source) {
		// Events from a connection that is no longer the current one are ignored.
		if (source != null && (session == null || session.connection != source)) return;
		// Once per video negotiation, audio moves to the speaker if Telecom offers it; a call
		// already on speaker just marks the step done.
		if (session != null && session.negotiatedVideo && !session.videoRouteHandled && session.connection != null) {
			if (session.route == CallAudioState.ROUTE_SPEAKER) session.videoRouteHandled = true;
			else if (session.connection.speakerAvailable()) {
				session.videoRouteHandled = true;
				try { session.connection.chooseSpeaker(); }
				catch (RuntimeException failure) {
					PhoneDiagnostics.record(this, "video_speaker_route", failure);
				}
			}
		}
		if (proximity != null) {
			Session active = session;
			// Proximity control runs for audio calls that are outgoing, being answered or
			// connected, and not paused or using video.
			boolean ringingOrConnected = !stopping && active != null
					&& (!active.incoming || active.answering || active.connectedAt > 0L)
					&& !active.wantVideo && !videoActive(active)
					&& active.state != Call.State.Paused && active.state != Call.State.PausedByRemote;
			int route = active == null ? 0 : active.route;
			// Without a Telecom route yet, an earpiece output counts as the earpiece route.
			if (ringingOrConnected && route == 0 && active.call != null
					&& active.call.getOutputAudioDevice() != null
					&& active.call.getOutputAudioDevice().getType() == AudioDevice.Type.Earpiece)
				route = CallAudioState.ROUTE_EARPIECE;
			proximity.update(ringingOrConnected, route);
		}
		if (observer != null) observer.run();
	}

	void report(String value) {
		status = value;
		// The status notification is only posted while no call holds the foreground with its own
		// notification.
		if (session == null && !stopping)
			notifications.notify(STATUS_ID, statusNotification());
		changed(null);
	}

	private Notification statusNotification() { return PhoneLog.registration(this, registered()); }

	private boolean registrationForeground() {
		try {
			// Enters the foreground with the registration notification; a failure is recorded as
			// the offline reason and reported as false.
			publishForeground(STATUS_ID, statusNotification(), false, false);
			PhoneLog.clearOffline(this); InboxHost.phoneStarted(this); return true;
		} catch (RuntimeException failure) {
			offlineStatus = "Phone service could not start";
			PhoneDiagnostics.record(this, "registration_foreground", failure);
			return false;
		}
	}

	private void publishForeground(int id, Notification notification, boolean phoneType, boolean microphoneType) {
		// Before Android Q there are no service types. API 34 and later add special-use and remote
		// messaging; phone call and microphone types are added only on request.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { startForeground(id, notification); return; }
		int type = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
				| ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
		if (phoneType) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
		if (microphoneType && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
		startForeground(id, notification, type);
	}

	private PendingIntent open() {
		return PendingIntent.getActivity(this, 0, new Intent(this, FieldPhoneActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Each button intent carries the call id both as data and as an extra, so intents for
	 * different calls are not merged even though they share request code 0.
	 */
	private PendingIntent action(String action, Session active) {
		Intent intent = new Intent(this, SipService.class).setAction(action);
		if (active != null) {
			intent.setData(Uri.fromParts("briveno-sip-call", active.id, null));
			intent.putExtra("com.briveno.sip.CALL_ID", active.id);
		}
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	static Intent callScreen(Context context, Session active) {
		return new Intent(context, InCallActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.setData(Uri.fromParts("briveno-sip-call", active.id, null))
				.putExtra("com.briveno.sip.CALL_ID", active.id);
	}

	public static Context currentContext() { return current; }

	public static boolean openActiveCall(Context context) {
		SipService service = current;
		if (service == null || service.session == null) return false;
		context.startActivity(callScreen(context, service.session));
		return true;
	}

	private void updateCallCard(Session active) {
		try { showCall(active, false); }
		catch (RuntimeException failure) { PhoneDiagnostics.record(this, "call_card", failure); }
	}

	private void showCall(Session active, boolean ringing) { showCall(active, ringing, true); }

	@SuppressWarnings("deprecation")
	private void showCall(Session active, boolean ringing, boolean fullScreen) {
		String displayName = identity(active).label();
		// An unsilenced ring uses the loud channel; everything else uses the quiet call channel.
		Notification.Builder builder = new Notification.Builder(
				this, ringing && !active.silenced ? RING_CHANNEL : CALL_CHANNEL)
				.setSmallIcon(android.R.drawable.sym_call_incoming)
				.setContentTitle(displayName)
				.setContentIntent(PendingIntent.getActivity(this, 1, callScreen(this, active),
						PendingIntent.FLAG_IMMUTABLE))
				.setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE)
				.setOngoing(true).setOnlyAlertOnce(true);
		// The answer button answers with video when a ringing call offers video or a remote video
		// offer is pending.
		boolean video = ringing && remoteVideo(active) || active.offer;
		PendingIntent answer = PendingIntent.getActivity(this, 4,
				callScreen(this, active).setAction(video ? "com.briveno.ANSWER_VIDEO_CALL" : "com.briveno.ANSWER_CALL")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
		if (ownerMode && !active.customer.jobs().isEmpty())
			builder.setContentText(String.join(" · ", active.customer.jobs()));
		// During a call, a pending video offer adds a button to accept it.
		if (!ringing && active.offer) builder.addAction(new Notification.Action.Builder(null,
				"Принять видео", answer).build());
		// Android S and later use the system call style with decline and answer or hang-up; older
		// versions add plain action buttons.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Person caller = new Person.Builder().setName(displayName).setImportant(true).build();
			builder.setStyle(ringing ? Notification.CallStyle.forIncomingCall(
					caller, action("decline", active), answer).setIsVideo(video).setAnswerButtonColorHint(0xFF08764C)
					: Notification.CallStyle.forOngoingCall(caller, action("hangup", active)));
		} else {
			if (ringing) {
				builder.addAction(new Notification.Action.Builder(null,
						video ? "Принять видео" : "Ответить", answer).build());
				builder.addAction(new Notification.Action.Builder(null,
						"Decline", action("decline", active)).build());
			} else builder.addAction(new Notification.Action.Builder(null, "Hang up", action("hangup", active)).build());
		}
		if (ringing && !active.silenced && fullScreen) builder.setFullScreenIntent(
				PendingIntent.getActivity(this, 1, callScreen(this, active), PendingIntent.FLAG_IMMUTABLE), true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
		// A ringing call is foreground as phone-call only; the microphone type is added once the
		// call is not ringing.
		publishForeground(CALL_NOTIFICATION_ID, builder.build(), true, !ringing);
		PhoneLog.clearOffline(this);
	}

	private void finish(int cause) {
		Session ending = session;
		// The session is cleared first, so anything called below, and any late callback, sees no
		// call.
		session = null;
		main.removeCallbacks(speakerLevel);
		updateSpeakerGain();
		if (ending != null && phoneUser != null && !phoneUser.isEmpty()) {
			// Call log kind: every outgoing call is out; an incoming call that connected is in, a
			// rejected one is declined and the rest are missed.
			String kind = !ending.incoming ? "out"
					: ending.connectedAt > 0L ? "in"
					: cause == DisconnectCause.REJECTED ? "declined" : "missed";
			PhoneLog.record(this, phoneUser, ending.id, CallIdentity.name(ending.displayName),
					familyMode ? ending.customer.number() : ending.destination,
					!ending.incoming && !ending.customer.jobs().isEmpty()
							? ending.customer.jobs().get(0) : "",
					ownerMode || (familyMode && familyNumber(familyMode ? ending.customer.number() : ending.destination)), kind,
					ending.startedAt);
		}
		// Video capture and the video surfaces are released only when capture was on.
		if (ending != null && core != null && core.isVideoCaptureEnabled()) {
			core.setNativePreviewWindowId(null);
			core.setNativeVideoWindowId(null);
			core.setVideoCaptureEnabled(false);
		}
		if (ending != null && ending.connection != null) {
			// The Telecom connection is disconnected with the cause and destroyed, so Telecom
			// frees the call.
			ending.connection.setDisconnected(new DisconnectCause(cause));
			ending.connection.destroy();
		}
		if (!stopping) {
			// Outside shutdown the service returns to the registration notification, or stops if
			// that fails.
			if (!registrationForeground()) stopSelf();
			changed(null);
		}
	}

	public static boolean callJob(FieldSession.JobContact contact) { return callJob(contact, false); }

	/**
	 * Each static dial entry checks mode, account match, registration, an idle line, number format
	 * and camera permission for video, and returns whether a session exists after beginDial, which
	 * is false if Telecom refused at once.
	 */
	public static boolean callJob(FieldSession.JobContact contact, boolean video) {
		SipService service = current;
		if (service == null || video && !service.hasCameraPermission()
				|| contact == null || !service.managed.matches(contact.getAccount())
				|| !service.registered() || service.hasCall()
				|| !SipSettings.validOwnerDestination(contact.getNumber())) return false;
		service.beginDial(contact.getNumber(), new CallDirectory.Customer("", contact.getName(),
				Collections.singletonList(contact.getJob())), video);
		return service.hasCall();
	}

	public static boolean familyNumber(String number) {
		// A family number is exactly four ASCII digits.
		return number != null && number.matches("[0-9]{4}");
	}

	public static boolean readyForFamilyCall(String account) {
		SipService service = current;
		return service != null && service.managed.matches(account)
				&& (service.ownerMode || service.familyMode || service.dispatcherMode)
				&& service.registered() && !service.hasCall();
	}

	public static boolean callFamily(String account, String number, String name, boolean video) {
		SipService service = current;
		if (service == null || !service.managed.matches(account) || !service.registered() || service.hasCall()
				|| video && !service.hasCameraPermission()
				|| !(service.ownerMode || service.familyMode || service.dispatcherMode) || !familyNumber(number)) return false;
		service.beginDial(number, new CallDirectory.Customer(number, name, Collections.emptyList()), video);
		return service.hasCall();
	}

	public static boolean dialAsOwner(String number) { return dialAsOwner(number, false); }

	public static boolean dialAsOwner(String number, boolean video) {
		if (current == null || !current.ownerMode || !current.registered() || current.hasCall()
				|| !SipSettings.validOwnerDestination(number) || video && !current.hasCameraPermission()) return false;
		current.beginDial(number, current.directory.find(number), video);
		return current.hasCall();
	}

	boolean transferActive(String id, String number) {
		Session active = session;
		if (!ownerMode || active == null || !active.id.equals(id) || active.call == null
				|| !SipSettings.validOwnerDestination(number) || settings == null) return false;
		Address target = Factory.instance().createAddress(settings.uri(number));
		// Transfer needs owner mode, the current call id, a valid target and a transport set on
		// the address; success means only that the core started the transfer.
		return target != null && target.setTransport(settings.transport()) == 0 && active.call.transferTo(target) == 0;
	}

	public static boolean readyToDial() { return current != null && current.registered() && !current.hasCall(); }
	public static boolean hasActiveCall() { return current != null && current.hasCall(); }
	public static String registrationStatus() { return current == null ? offlineStatus : current.status; }
	/**
	 * No account counts as failed, as do Failed and Cleared states.
	 */
	boolean registrationFailed() { return account == null
			|| account.getState() == RegistrationState.Failed
			|| account.getState() == RegistrationState.Cleared; }
	boolean hasCall() { return session != null; }

	/**
	 * Modes are always reset; if a core exists, the call is ended before the listener is removed
	 * and the core stops, and the account and core are dropped after that.
	 */
	void clearManagedCore() {
		ownerMode = false;
		familyMode = false;
		dispatcherMode = false;
		if (core == null) return;
		finish(DisconnectCause.LOCAL);
		core.removeListener(listener);
		core.terminateAllCalls();
		core.stop();
		account = null;
		core = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Set before the core is cleared so finish skips the foreground and notification work
		// during teardown.
		stopping = true;
		managed.close();
		clearManagedCore();
		stopForeground(STOP_FOREGROUND_REMOVE);
		current = null;
		InboxHost.phoneStopped(this);
		changed(null);
		super.onDestroy();
	}

	static final class Session {
		/**
		 * Random id linking this call to its Telecom handle, notifications, intents and lookups.
		 */
		final String id = UUID.randomUUID().toString();
		final boolean incoming;
		final CallDirectory.Customer customer;
		final long startedAt = System.currentTimeMillis();
		String displayName;
		String destination;
		SipTelecom.SipConnection connection;
		Call call;
		boolean localMute;
		boolean answering;
		boolean ringShown;
		boolean silenced;
		boolean telecomMute;
		boolean wantVideo;
		boolean offer;
		boolean negotiatedVideo;
		boolean videoUnavailable;
		boolean videoRouteHandled;
		/**
		 * Last route other than speaker that Telecom reported for this call.
		 */
		int previousPrivateRoute;
		/**
		 * Elapsed-realtime time of the first connect; 0 means the call never connected.
		 */
		long connectedAt;
		Call.State state;
		/**
		 * Telecom audio route; 0 until Telecom first reports one.
		 */
		int route;

		Session(boolean incoming, CallDirectory.Customer customer) {
			this.incoming = incoming;
			this.customer = customer;
			// Starts from the directory name; callerResolved or the SIP display name can replace
			// it.
			this.displayName = customer.name();
		}
	}
}
