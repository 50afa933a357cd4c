/*
 * Builds its whole UI in code and runs in one of two modes, chosen by the launching intent. With a
 * CALL_ID extra it shows only the controls for that call and finishes once that session is gone.
 * Otherwise it shows the SIP setup fields, directory import, dialing and go-offline controls. All
 * visible state is read from the static SipService.current and redrawn by refresh, which the
 * service triggers through the observer registered in onStart and cleared in onStop. Going online
 * validates input, obtains runtime permissions, then starts SipService in the foreground with the
 * settings as intent extras.
 */
package com.briveno.sip;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.TransportType;

/** Registration/setup surface and in-call controls. */
public final class MainActivity extends Activity {
    private static final int OPEN_DIRECTORY = 1;
    private static final int PERMISSIONS = 2;
    /**
     * 256 * 1024 = 262144 bytes, the limit quoted in the import error toast.
     */
    private static final int MAX_DIRECTORY_BYTES = 256 * 1024;

    /**
     * A single Runnable instance, so onStop can clear the observer by identity only if no other
     * activity instance has replaced it.
     */
    private final Runnable observer = this::refresh;
    private LinearLayout setup;
    private LinearLayout call;
    private EditText host;
    private EditText port;
    private EditText extension;
    private EditText password;
    private EditText technician;
    private EditText destination;
    private Spinner transport;
    private TextView status;
    private TextView directoryLabel;
    private Button online;
    private Button dial;
    private Button offline;
    /**
     * True while the background import runs; it blocks a second picker and disables Go online.
     */
    private boolean importing;
    /**
     * The default is an empty customer list, so going online without an import still passes
     * CallDirectory.read.
     */
    private String directory = "{\"customers\":[]}";

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; at density 2.75 this gives 55 px.
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        // Adds system bar and cutout insets to the base padding so content clears them. API 30 and
        // later use typed Insets, while earlier levels use the per-side getters. The insets are
        // returned unchanged.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                root.setPadding(padding + system.left, padding + system.top, padding + system.right,
                        padding + system.bottom);
            } else {
                root.setPadding(padding + insets.getSystemWindowInsetLeft(),
                        padding + insets.getSystemWindowInsetTop(), padding + insets.getSystemWindowInsetRight(),
                        padding + insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        scroll.addView(root);
        setContentView(scroll);

        text(root, "Fieldline SIP", 26);
        status = text(root, "", 16);

        // In call mode the setup, dial and offline views are never created, so the call-mode
        // branch of refresh must not touch them.
        if (getIntent().hasExtra("com.briveno.sip.CALL_ID")) {
            call = column(root);
            refresh();
            return;
        }

        setup = column(root);
        host = edit(setup, "PBX hostname or IPv4 address", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        port = edit(setup, "SIP port", InputType.TYPE_CLASS_NUMBER);
        extension = edit(setup, "Extension (4000–4999)", InputType.TYPE_CLASS_NUMBER);
        password = edit(setup, "SIP password", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        technician = edit(setup, "Technician ID for assigned jobs", InputType.TYPE_CLASS_TEXT);
        transport = new Spinner(this);
        transport.setContentDescription("SIP transport");
        transport.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[] {"TLS", "TCP", "UDP"}));
        transport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keep an ordinary protocol choice and avoid overwriting a deliberately custom port.
                if (port.length() == 0 || port.getText().toString().matches("506[01]")) {
                    // Position 0 is TLS and gets 5061; TCP and UDP get 5060. A port of "5080"
                    // stays as it is when the transport changes.
                    port.setText(position == 0 ? "5061" : "5060");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        setup.addView(transport);
        button(setup, "Import customer and job directory", this::pickDirectory);
        directoryLabel = text(setup, "No directory loaded", 15);
        online = button(setup, "Go online", this::validateAndRegister);

        // Added to root rather than setup, so it can still appear after setup is hidden once the
        // service exists.
        offline = button(root, "Go offline", () -> startService(new Intent(this, SipService.class)
                .setAction("offline")));
        destination = edit(root, "Extension to call (4000–4999)", InputType.TYPE_CLASS_NUMBER);
        // The extension is checked with SipSettings.validDestination before dialing. If the
        // service has gone, the tap does nothing and the field is kept.
        dial = button(root, "Call", () -> {
            String number = destination.getText().toString().trim();
            if (!SipSettings.validDestination(number)) {
                destination.setError("Enter an extension from 4000 through 4999");
                return;
            }
            if (SipService.current != null) {
                destination.setText("");
                SipService.current.dial(number);
            }
        });
        call = column(root);
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity's observer and refreshes at once to catch changes made while it
        // was stopped.
        SipService.observer = observer;
        refresh();
    }

    @Override
    protected void onStop() {
        if (SipService.observer == observer) SipService.observer = null;
        super.onStop();
    }

    /**
     * IllegalArgumentException messages, such as the port or password prompt, are shown as they
     * are. Any other failure, including a directory JSONException, shows the generic toast. The
     * directory is parsed again with the current technician ID.
     */
    private void validateAndRegister() {
        try {
            settings();
            if (password.length() == 0) throw new IllegalArgumentException("Enter a SIP password.");
            // Validate before requesting the microphone permission.
            CallDirectory.read(directory, technician.getText().toString().trim());
        } catch (Exception error) {
            toast(error instanceof IllegalArgumentException && error.getMessage() != null
                    ? error.getMessage() : "Check SIP settings and directory.");
            return;
        }
        List<String> missing = new ArrayList<>();
        // API 33 and later also need notification permission, API 31 and later need Bluetooth
        // connect, and older levels need only the microphone.
        for (String permission : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.POST_NOTIFICATIONS)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
                : List.of(Manifest.permission.RECORD_AUDIO)) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When anything is missing, registration continues in onRequestPermissionsResult.
        if (missing.isEmpty()) register();
        else requestPermissions(missing.toArray(new String[0]), PERMISSIONS);
    }

    /**
     * A non-numeric or empty port becomes an IllegalArgumentException with a user message. Host
     * and extension are trimmed.
     */
    private SipSettings settings() {
        int value;
        try {
            value = Integer.parseInt(port.getText().toString());
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Enter a valid SIP port.");
        }
        // Positions follow the spinner order TLS, TCP, UDP.
        TransportType preference = switch (transport.getSelectedItemPosition()) {
            case 0 -> TransportType.Tls;
            case 1 -> TransportType.Tcp;
            default -> TransportType.Udp;
        };
        return new SipSettings(host.getText().toString().trim(), value, extension.getText().toString().trim(),
                preference);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // An empty results array means the request was interrupted, so nothing happens. Only
        // microphone and, on API 33 and later, notification grants are needed; Bluetooth may be
        // denied.
        if (request == PERMISSIONS && results.length != 0) {
            boolean audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean notify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission
                    .POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            if (audio && notify) register();
            else toast("Microphone and call notifications are required to go online.");
        }
    }

    /**
     * Settings are read again from the fields. The transport goes out as its enum name and the
     * directory as raw JSON. The password field is cleared only after the service start call
     * returns.
     */
    private void register() {
        try {
            SipSettings value = settings();
            startForegroundService(new Intent(this, SipService.class).setAction("register")
                    .putExtra("host", value.host())
                    .putExtra("port", value.port())
                    .putExtra("extension", value.extension())
                    .putExtra("transport", value.transport().name())
                    .putExtra("password", password.getText().toString())
                    .putExtra("directory", directory)
                    .putExtra("technician", technician.getText().toString().trim()));
            password.setText("");
        } catch (RuntimeException error) {
            toast("Could not start SIP service.");
        }
    }

    private void pickDirectory() {
        // Ignores taps while an earlier import is still reading.
        if (importing) return;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json");
        startActivityForResult(picker, OPEN_DIRECTORY);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, cancelled picks and results without a URI.
        if (request != OPEN_DIRECTORY || result != RESULT_OK || data == null || data.getData() == null) return;
        // Sets the flag and refreshes first, so Go online is disabled while the file is read off
        // the UI thread.
        importing = true;
        refresh();
        Uri uri = data.getData();
        Thread reader = new Thread(() -> {
            String loaded = null;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                // A provider that returns no stream counts as a failed read.
                if (input == null) throw new IllegalArgumentException();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Reject oversized files before holding them in memory.
                    if (bytes.size() + read > MAX_DIRECTORY_BYTES) throw new IllegalArgumentException();
                    bytes.write(buffer, 0, read);
                }
                // Decodes the bytes as UTF-8 and parses them only to validate the structure; with
                // an empty technician no job titles are kept. The raw text is stored and parsed
                // again with the technician when going online.
                String candidate = bytes.toString(StandardCharsets.UTF_8.name());
                CallDirectory.read(candidate, "");
                loaded = candidate;
            } catch (Exception error) {
                // A read or parse failure leaves nothing loaded; a failed close keeps the parsed directory.
            }
            // An effectively final copy, so the UI-thread lambda can capture it.
            String imported = loaded;
            runOnUiThread(() -> {
                // If the activity was destroyed during the read, the result is discarded.
                if (isDestroyed()) return;
                importing = false;
                if (imported != null) {
                    directory = imported;
                    directoryLabel.setText("Directory loaded");
                } else {
                    toast("Could not read the JSON directory (maximum 256 KB).");
                }
                refresh();
            });
        }, "fieldline-directory-import");
        reader.start();
    }

    /**
     * Called on start, after imports and through the service observer, and rebuilds the call panel
     * from scratch on each call. In call mode the activity finishes when there is no session or
     * the session ID differs from the intent's. Otherwise setup shows only while no service
     * exists, Go offline only when idle, and dialing only when registered and idle.
     */
    private void refresh() {
        SipService service = SipService.current;
        SipService.Session session = service == null ? null : service.session();
        status.setText(service == null ? SipService.offlineStatus : service.status());

        if (getIntent().hasExtra("com.briveno.sip.CALL_ID")) {
            if (session == null || !session.id.equals(getIntent().getStringExtra("com.briveno.sip.CALL_ID"))) {
                finish();
                return;
            }
        } else {
            setup.setVisibility(service == null ? LinearLayout.VISIBLE : LinearLayout.GONE);
            online.setEnabled(!importing);
            offline.setVisibility(service != null && session == null ? LinearLayout.VISIBLE : LinearLayout.GONE);
            boolean canDial = service != null && service.registered() && session == null;
            destination.setVisibility(canDial ? LinearLayout.VISIBLE : LinearLayout.GONE);
            dial.setVisibility(canDial ? LinearLayout.VISIBLE : LinearLayout.GONE);
        }
        call.removeAllViews();
        if (session == null) return;

        text(call, service.identity(session).label(), 24);
        // Job titles are listed only in ownerMode, taken from the matched customer.
        if (service.ownerMode) for (String job : session.customer.jobs()) text(call, job, 17);

        // An unanswered ringing call shows Answer only once ringShown is set, while Decline is
        // always offered; the early return hides every other control.
        if (session.incoming && session.state == Call.State.IncomingReceived && !session.answering) {
            text(call, "Incoming call", 16);
            if (session.ringShown) button(call, "Answer",
                    () -> service.command(session.id, "answer"));
            button(call, "Decline", () -> service.command(session.id, "decline"));
            return;
        }

        // StreamsRunning and Connected both count as connected. Any state not handled here shows
        // as answering or calling, depending on the direction.
        if (session.state == Call.State.StreamsRunning || session.state == Call.State.Connected) {
            text(call, "Connected", 16);
            button(call, "Hold", () -> service.command(session.id, "hold"));
        } else if (session.state == Call.State.Paused) {
            text(call, "On hold", 16);
            button(call, "Resume", () -> service.command(session.id, "resume"));
        } else if (session.state == Call.State.PausedByRemote) {
            text(call, "On hold by remote party", 16);
        } else {
            text(call, session.incoming ? "Answering" : "Calling", 16);
        }
        button(call, "Hang up", () -> service.command(session.id, "hangup"));
        // Mute and audio routes need both a telecom connection and a call.
        if (session.connection != null && session.call != null) {
            button(call, session.localMute ? "Unmute microphone" : "Mute microphone",
                    () -> service.command(session.id, "mute"));
            // API 34 and later list the connection's endpoints and skip unknown types. Older
            // levels offer routes from the supported-route bitmask.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                for (CallEndpoint endpoint : session.connection.endpoints) {
                    String label = switch (endpoint.getEndpointType()) {
                        case CallEndpoint.TYPE_EARPIECE -> "Earpiece";
                        case CallEndpoint.TYPE_SPEAKER -> "Speaker";
                        case CallEndpoint.TYPE_BLUETOOTH -> "Bluetooth";
                        case CallEndpoint.TYPE_WIRED_HEADSET -> "Wired headset";
                        default -> null;
                    };
                    if (label != null) button(call, label, () -> session.connection.select(endpoint));
                }
            } else if (session.connection.audioState != null) {
                addRoute(session, CallAudioState.ROUTE_EARPIECE, "Earpiece");
                addRoute(session, CallAudioState.ROUTE_SPEAKER, "Speaker");
                addRoute(session, CallAudioState.ROUTE_BLUETOOTH, "Bluetooth");
                addRoute(session, CallAudioState.ROUTE_WIRED_HEADSET, "Wired headset");
            }
        }
    }

    /**
     * Tests one route bit. For example, a mask of 9 (earpiece 1 plus speaker 8) offers Earpiece
     * and Speaker but not Bluetooth (2).
     */
    private void addRoute(SipService.Session session, int route, String label) {
        if ((session.connection.audioState.getSupportedRouteMask() & route) != 0) {
            button(call, label, () -> session.connection.setAudioRoute(route));
        }
    }

    private LinearLayout column(LinearLayout parent) {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        parent.addView(value);
        return value;
    }

    private TextView text(LinearLayout parent, String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        parent.addView(view);
        return view;
    }

    private EditText edit(LinearLayout parent, String hint, int type) {
        EditText field = new EditText(this);
        field.setInputType(type);
        field.setSingleLine(true);
        field.setHint(hint);
        // Keep field contents, including the SIP password, out of saved instance state.
        field.setSaveEnabled(false);
        parent.addView(field);
        return field;
    }

    /**
     * The click listener ignores the View argument and runs the given action.
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(ignored -> action.run());
        parent.addView(view);
        return view;
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }
}
