/*
 * Bridges Android's self-managed Telecom calls to the running SipService. Telecom asks this
 * service for a connection for each incoming or outgoing call, and the connection is bound to a
 * SIP call id read from the request. Every answer, reject, hold or audio callback is then
 * forwarded to SipService.current under that id. Creation succeeds only while SipService.current
 * is set and accepts the id, otherwise Telecom gets a failed connection. Audio routing uses call
 * endpoints on Android 14 and later and CallAudioState routes before that.
 */
package com.briveno.sip;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.Collections;
import java.util.List;

public final class SipTelecom extends ConnectionService
{
    /**
     * Extras key for the SIP call id, read either directly from the request extras or from the
     * nested incoming or outgoing call extras bundle.
     */
    static final String CALL_ID = "com.briveno.sip.CALL_ID";

    /**
     * One Telecom connection per SIP call; it keeps the latest audio state and endpoint list so
     * speaker checks can answer without asking Telecom.
     */
    static final class SipConnection extends Connection
    {
        final SipService service;
        final String id;
        /**
         * Null until Telecom's first audio state callback, so speakerAvailable reports false
         * before then on pre-14 releases.
         */
        CallAudioState audioState;
        /**
         * Starts empty, so on Android 14+ no speaker is found until Telecom reports endpoints.
         */
        List<CallEndpoint> endpoints = Collections.emptyList();

        SipConnection(SipService service, String id, ConnectionRequest request, boolean incoming)
        {
	    this.service = service;
	    this.id = id;
	    // Self-managed means the app draws its own call screen; Telecom calls onShowIncomingCallUi
	    // for incoming calls instead of showing its own.
	    setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
	    setConnectionCapabilities(Connection.CAPABILITY_SUPPORT_HOLD);
            setAudioModeIsVoip(true);
	    setAddress(request.getAddress(), TelecomManager.PRESENTATION_RESTRICTED);
	    setCallerDisplayName(service.identity(service.session()).label(),
                TelecomManager.PRESENTATION_ALLOWED);
	    // Incoming calls start ringing and outgoing ones dialing; later state changes come through
	    // the callbacks below.
	    if (incoming) setRinging();
            else setDialing();
        }

        @Override
        public void onShowIncomingCallUi() { service.showIncoming(this); }

        @Override
        public void onAnswer() { service.answerFromTelecom(id); }

        /**
         * The video state is ignored, so every answer takes the same audio-only path.
         */
        @Override
        public void onAnswer(int videoState) { onAnswer(); }

        @Override
        public void onReject() { service.command(id, "decline"); }

        /**
         * The reject reason and reply text are dropped, so every reject variant sends the same
         * "decline" command.
         */
        @Override
        public void onReject(int rejectReason) { onReject(); }

        @Override
        public void onReject(String replyMessage) { onReject(); }

        @Override
        public void onSilence() { service.silence(this); }

        /**
         * An abort is handled like a user hangup.
         */
        @Override
        public void onAbort() { onDisconnect(); }

        @Override
        public void onDisconnect() { service.command(id, "hangup"); }

        /**
         * Telecom can request hold only because CAPABILITY_SUPPORT_HOLD was set in the
         * constructor.
         */
        @Override
        public void onHold() { service.command(id, "hold"); }

        @Override
        public void onUnhold() { service.command(id, "resume"); }

        @Override
        public void onCallAudioStateChanged(CallAudioState state)
        {
            audioState = state;
	    // From Android 14 on, route changes arrive through onCallEndpointChanged instead, so the
	    // route is passed on here only on older releases.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                service.audio(this, state.getRoute(), state.isMuted());
        }

        @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        @Override
        public void onAvailableCallEndpointsChanged(List<CallEndpoint> availableEndpoints)
        {
            endpoints = List.copyOf(availableEndpoints);
            // The list is copied so later changes by the caller do not alter the stored endpoints.
            service.changed(this);
        }

        @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        @Override
        public void onCallEndpointChanged(@NonNull CallEndpoint endpoint)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
            // Map the endpoint type to the matching legacy audio route
            service.audio(this, switch (endpoint.getEndpointType())
            {
                case CallEndpoint.TYPE_EARPIECE -> CallAudioState.ROUTE_EARPIECE;
                case CallEndpoint.TYPE_SPEAKER -> CallAudioState.ROUTE_SPEAKER;
                case CallEndpoint.TYPE_WIRED_HEADSET -> CallAudioState.ROUTE_WIRED_HEADSET;
                case CallEndpoint.TYPE_BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH;
                // Unknown endpoint types map to route 0, and the null mute flag means this
                // callback reports no mute change.
                default -> 0;
            }, null);
        }

        @Override
        public void onMuteStateChanged(boolean muted) { service.audio(this, 0, muted); }

        boolean speakerAvailable()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                return endpoints.stream().anyMatch(
                        endpoint -> endpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER);
            }
            // Tests the speaker bit in the supported route mask; a route mask without
            // ROUTE_SPEAKER gives false.
            return audioState != null && (audioState.getSupportedRouteMask() &
                        CallAudioState.ROUTE_SPEAKER) != 0;
        }

        /**
         * On Android 14+ nothing happens if the endpoint list has no speaker; older releases
         * always request the speaker route.
         */
        void chooseSpeaker()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                for (CallEndpoint endpoint : endpoints)
                {
                    if (endpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER)
                    {
                        select(endpoint);
                        break;
                    }
                }
            }
            else setAudioRoute(CallAudioState.ROUTE_SPEAKER);
        }

        @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        void select(CallEndpoint endpoint)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                // The outcome arrives on the service's main thread; success needs no action, and a
                // failure is shown to the user as a message.
                requestCallEndpointChange(endpoint, service.getMainExecutor(),
                        new OutcomeReceiver<>()
                    {
                        @Override
                        public void onResult(Void result) {}

                        @Override
                        public void onError(CallEndpointException error)
                        {
                            service.report("Audio route unavailable");
                        }
                    });
            }
        }
    }

    /**
     * Builds the connection for a Telecom request. The service must exist and accept the id for
     * this direction (the id may be null), otherwise Telecom gets a failed connection with cause
     * ERROR.
     */
    private Connection create(ConnectionRequest request, boolean incoming)
    {
        var service = SipService.current;
        var id = id(request, incoming);
        if (service == null || !service.matches(id, incoming))
            return Connection.createFailedConnection(
                    new DisconnectCause(DisconnectCause.ERROR));
        var connection = new SipConnection(service, id, request, incoming);
	// The connection is handed to the service only after it is fully set up, so the service's
	// later commands reach a ready object.
	service.attach(connection, incoming);
        return connection;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account,
	    ConnectionRequest request)
    {
	return create(request, true);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account,
	    ConnectionRequest request)
    {
	return create(request, false);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account,
	    ConnectionRequest request)
    {
	// Telecom refused the call, so the service is told which call id was rejected; nothing happens
	// if no service is running.
	if (SipService.current != null) SipService.current.rejected(id(request, true));
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account,
	    ConnectionRequest request)
    {
	if (SipService.current != null) SipService.current.rejected(id(request, false));
    }

    /**
     * Looks up the call id in order: the top-level extra, then the nested call extras bundle for
     * this direction, then the address. It returns null when the request is null or none of these
     * yields an id.
     */
    private static String id(ConnectionRequest request, boolean incoming)
    {
        if (request == null) return null;
        var extras = request.getExtras();
        if (extras != null)
        {
            var id = extras.getString(CALL_ID);
            if (id != null) return id;
            var call = extras.getBundle(incoming ? TelecomManager.EXTRA_INCOMING_CALL_EXTRAS :
                    TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
            if (call != null && call.getString(CALL_ID) != null) return call.getString(CALL_ID);
        }
        // Fall back to a call id carried in the address as "<uuid>@calls.example"
        var address = request.getAddress();
        if (address != null && "sip".equals(address.getScheme()))
        {
            var schemeSpecificPart = address.getSchemeSpecificPart();
            if (schemeSpecificPart != null && schemeSpecificPart.matches(
                    "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}@calls[.]example"))
                return schemeSpecificPart.substring(0, 36);
        }
        return null;
    }
}
