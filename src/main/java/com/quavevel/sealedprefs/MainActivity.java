/*
 * A single Android screen whose layout is built in code. It checks the device for root or emulator
 * signs, fetches a challenge from a backend over HTTPS pinned to a bundled certificate, posts
 * device details to get a sealed parcel, and stores the result in the private "parcel"
 * SharedPreferences file. keyRequestFromPreferences later reads that file back into a ten-field
 * request, and refreshStatus shows its state. Shared state is the "parcel" file plus a lazily
 * built socket factory and certificate hash. openConnection must run before readResponse on the
 * same activity, and syncParcel must succeed before keyRequestFromPreferences has data.
 */
package com.quavevel.sealedprefs;

import support.PinnedHostnameVerifier;
import support.ButtonClickListener;
import support.StatusUpdater;
import support.EnvironmentChecker;
import support.MissingParcelException;
import support.BlockedByRootException;
import support.ReflectionHelper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * These names are used both as SharedPreferences keys in the "parcel" file and as JSON field
     * names in the parcel request. Renaming one changes both the stored layout and the wire
     * format, and data saved under the old name would no longer be found.
     */
    private static final String ANDROID_ID_KEY = "android_id";
    private static final String CHALLENGE_KEY = "challenge";
    private static final String EXPIRES_AT_KEY = "expires_at";
    private static final String FINGERPRINT_KEY = "fingerprint";
    private static final String MODEL_KEY = "model";
    private static final String PACKAGE_KEY = "package";
    /**
     * Passed as the flags argument to getPackageInfo, which then only has to say whether the
     * package exists.
     */
    public static final int NO_FLAGS = 0;
    private static final String RECEIPT_KEY = "receipt";
    private static final String APP_PACKAGE = "com.quavevel.sealedprefs";
    private static final String ROOTED_KEY = "rooted";
    private static final String SEALED_PARCEL_KEY = "sealed_parcel";
    private static final String SESSION_KEY = "session";
    private static final String VERIFIED_KEY = "verified";
    private static final String VERSION_KEY = "version";
    /**
     * These views are assigned in onCreate and read by refreshStatus, appendLog and
     * setActionsDisabled, so none of those may run before onCreate has built the layout.
     */
    public TextView statusText;
    public TextView serverValue;
    public TextView rootValue;
    public TextView nonceValue;
    public TextView parcelValue;
    public TextView logView;
    public ImageView parcelImage;
    public Button syncButton;
    public Button checkServerButton;
    public Button checkKeyButton;
    public Button showLocalButton;
    public Button clearButton;
    /**
     * Null until the first openConnection call, which builds this factory and sets pinnedCertHash
     * together; later calls reuse both.
     */
    public SSLSocketFactory pinnedSocketFactory;
    /**
     * SHA-256 of the bundled certificate's encoding, which readResponse compares with the server's
     * leaf certificate. It is set only once openConnection has run on this same activity.
     */
    public byte[] pinnedCertHash;

    /**
     * Puts placeholder values into the ten KEY_REQUEST_FIELDS in the same index order as
     * keyRequestFromPreferences, which falls back to these same values.
     */
    public static JSONObject defaultKeyRequest(MainActivity activity) throws JSONException {
        JSONObject json = new JSONObject();
        // Fields are picked by position, so KEY_REQUEST_FIELDS needs at least ten entries or this
        // throws ArrayIndexOutOfBoundsException.
        String[] fields = ApiContract.KEY_REQUEST_FIELDS;
        json.put(fields[0], APP_PACKAGE);
        json.put(fields[1], 2);
        json.put(fields[2], "");
        json.put(fields[3], 0);
        json.put(fields[4], "");
        json.put(fields[5], false);
        json.put(fields[6], "");
        json.put(fields[7], "");
        json.put(fields[8], "");
        json.put(fields[9], "");
        return json;
    }

    public static void syncParcel(MainActivity activity) throws BlockedByRootException, IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
        // The root check comes before any network use, so a device flagged as rooted never
        // contacts the backend. The method does network I/O after this, so it must run off the
        // main thread, where Android rejects network calls.
        boolean rooted = activity.isDeviceRooted();
        if (rooted) {
            // Wipe any stored parcel state and mark the device as blocked.
            activity.getSharedPreferences("parcel", MODE_PRIVATE).edit()
                .putBoolean("blocked_by_local_root_check", true)
                .remove(VERIFIED_KEY)
                .remove(SEALED_PARCEL_KEY)
                .remove("iv")
                .remove(CHALLENGE_KEY)
                .remove(EXPIRES_AT_KEY)
                .remove(SESSION_KEY)
                .remove(RECEIPT_KEY)
                .remove(PACKAGE_KEY)
                .remove(VERSION_KEY)
                .remove(ROOTED_KEY)
                .remove(FINGERPRINT_KEY)
                .remove(MODEL_KEY)
                .remove(ANDROID_ID_KEY)
                .apply();
            // The wipe is queued with apply before the throw, so a blocked device keeps no
            // challenge, session or receipt. keyRequestFromPreferences then throws
            // MissingParcelException, and refreshStatus shows the parcel as missing.
            throw new BlockedByRootException();
        }
        // The config GET supplies the challenge, expiry and session. getString and getLong throw
        // JSONException when a field is absent, which ends the sync before anything is stored.
        HttpURLConnection connection = activity.openConnection("/api/config");
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        JSONObject config = activity.readResponse(connection);
        String challenge = config.getString(CHALLENGE_KEY);
        long expiresAt = config.getLong(EXPIRES_AT_KEY);
        String session = config.getString(SESSION_KEY);

        // rooted is always false at this point, because the true case threw above, so both the
        // request and the stored copy record false.
        JSONObject request = new JSONObject();
        request.put(PACKAGE_KEY, APP_PACKAGE);
        request.put(VERSION_KEY, 2);
        request.put(CHALLENGE_KEY, challenge);
        request.put(EXPIRES_AT_KEY, expiresAt);
        request.put(SESSION_KEY, session);
        request.put(ROOTED_KEY, rooted);
        request.put(FINGERPRINT_KEY, Build.FINGERPRINT);
        request.put(MODEL_KEY, Build.MODEL);
        // ANDROID_ID can come back null, and JSONObject.put removes the key for a null value. The
        // stored copy below therefore reads it with optString and an empty default.
        request.put(ANDROID_ID_KEY, Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        JSONObject response = activity.postJson("/api/parcel", request);

        // The edit chain is built in full before apply. If the response lacks parcel, iv or
        // receipt, getString throws mid-chain and nothing is written, so the previous state stays.
        // On success the block flag is cleared and verified is removed, so each new parcel starts
        // unverified. Values are copied from the request object, so the stored copy matches what
        // the server received.
        activity.getSharedPreferences("parcel", MODE_PRIVATE).edit()
            .putString(SEALED_PARCEL_KEY, response.getString("parcel"))
            .putString("iv", response.getString("iv"))
            .putString(CHALLENGE_KEY, challenge)
            .putLong(EXPIRES_AT_KEY, expiresAt)
            .putString(SESSION_KEY, session)
            .putString(RECEIPT_KEY, response.getString("receipt"))
            .putString(PACKAGE_KEY, request.getString(PACKAGE_KEY))
            .putInt(VERSION_KEY, request.getInt(VERSION_KEY))
            .putBoolean(ROOTED_KEY, request.getBoolean(ROOTED_KEY))
            .putString(FINGERPRINT_KEY, request.optString(FINGERPRINT_KEY, ""))
            .putString(MODEL_KEY, request.optString(MODEL_KEY, ""))
            .putString(ANDROID_ID_KEY, request.optString(ANDROID_ID_KEY, ""))
            .putBoolean("blocked_by_local_root_check", false)
            .remove(VERIFIED_KEY)
            .apply();
    }

    /**
     * Returns a new instance on each call, so a caller such as onCreate can set topMargin on its
     * copy without changing the params of other views.
     */
    public static LinearLayout.LayoutParams matchWrapParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public JSONObject keyRequestFromPreferences() throws MissingParcelException, JSONException {
        SharedPreferences prefs = getSharedPreferences("parcel", MODE_PRIVATE);
        // syncParcel writes these three keys together and its root branch removes them together,
        // so their presence means a sync completed. The remaining keys fall back to the defaults
        // that defaultKeyRequest also uses.
        if (!prefs.contains(CHALLENGE_KEY) || !prefs.contains(SESSION_KEY) || !prefs.contains(RECEIPT_KEY)) {
            throw new MissingParcelException();
        }
        JSONObject json = new JSONObject();
        String[] fields = ApiContract.KEY_REQUEST_FIELDS;
        json.put(fields[0], prefs.getString(PACKAGE_KEY, APP_PACKAGE));
        json.put(fields[1], prefs.getInt(VERSION_KEY, 2));
        json.put(fields[2], prefs.getString(CHALLENGE_KEY, ""));
        json.put(fields[3], prefs.getLong(EXPIRES_AT_KEY, 0L));
        json.put(fields[4], prefs.getString(SESSION_KEY, ""));
        json.put(fields[5], prefs.getBoolean(ROOTED_KEY, false));
        json.put(fields[6], prefs.getString(FINGERPRINT_KEY, ""));
        json.put(fields[7], prefs.getString(MODEL_KEY, ""));
        json.put(fields[8], prefs.getString(ANDROID_ID_KEY, ""));
        json.put(fields[9], prefs.getString(RECEIPT_KEY, ""));
        return json;
    }

    public static boolean systemPropertyEquals(String key, String expected) {
        try {
            // Runs getprop and compares only the first line of output. Empty output makes readLine
            // return null, so equals gives false. Any failure to start, read or wait also returns
            // false. For example, ro.secure printing "0" compared with "0" gives true.
            Process process = Runtime.getRuntime().exec(new String[]{"getprop", key});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String value = reader.readLine();
                process.waitFor();
                return expected.equals(value);
            } finally {
                // Closing and destroying in finally releases the child process and its pipe even
                // when readLine or waitFor throws.
                reader.close();
                process.destroy();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final TextView addInfoRow(LinearLayout parent, String labelText) {
        // Adds a bold label with a value TextView under it, and returns the value view so the
        // caller can keep and update it. The value starts as value_unknown.
        TextView label = new TextView(this);
        label.setText(labelText);
        label.setTextColor(Color.rgb(78, 96, 101));
        label.setTextSize(12);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setPadding(0, dpToPx(8), 0, dpToPx(2));
        parent.addView(label, matchWrapParams());

        TextView value = new TextView(this);
        value.setText(R.string.value_unknown);
        value.setTextColor(Color.rgb(20, 49, 55));
        value.setTextSize(15);
        value.setPadding(0, 0, 0, dpToPx(4));
        parent.addView(value, matchWrapParams());
        return value;
    }

    public final void appendLog(String message) {
        String previous = logView.getText().toString();
        // Example: with an empty log, appendLog("a") gives "• a", and a following appendLog("b")
        // gives "• a\n• b". The view is written directly, so unlike setStatus this must be called
        // on the UI thread.
        String line = "• " + message;
        String next;
        if (previous.length() > 0) {
            next = previous + "\n" + line;
        } else {
            next = line;
        }
        logView.setText(next);
    }

    public final Button createButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setMinHeight(dpToPx(48));
        button.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        return button;
    }

    public final int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0, so 5 px, and 8 dp at density 1.5 gives 12.5, which truncates
        // to 12.
        return (int) ((dp * getResources().getDisplayMetrics().density) + 0.5f);
    }

    public final boolean isDeviceRooted() {
        // Checks run in order and the first hit returns true, so later checks, including process
        // launches and package lookups, are skipped. Null Build fields are turned into empty
        // strings before they are passed to the reflective call.
        if (ReflectionHelper.invokeBoolean("isRootedEnvironment", new Class[]{String.class, String.class, String.class, String.class},
                Build.FINGERPRINT != null ? Build.FINGERPRINT : "",
                Build.MODEL != null ? Build.MODEL : "",
                Build.PRODUCT != null ? Build.PRODUCT : "",
                Build.TAGS != null ? Build.TAGS : "")) {
            return true;
        }
        // The existence of any one of these files counts as root.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/adb/magisk", "/data/local/tmp/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        try {
            // An exit code of 0 from which means su was found on the PATH. A failure to start or
            // wait is swallowed, and the code moves on to the next check.
            Process which = Runtime.getRuntime().exec("which su");
            try {
                if (which.waitFor() == 0) return true;
            } finally {
                which.destroy();
            }
        } catch (Exception e) { }
        String[] rootPackages = {"com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su", "me.phh.superuser"};
        PackageManager pm = getPackageManager();
        for (String pkg : rootPackages) {
            try {
                // getPackageInfo returns only when the package is installed. Otherwise it throws
                // NameNotFoundException, which is caught so the loop tries the next name.
                pm.getPackageInfo(pkg, NO_FLAGS);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) { }
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        // Either ro.debuggable set to "1" or ro.secure set to "0" counts as root, and each call
        // starts its own getprop process.
        if (systemPropertyEquals("ro.debuggable", "1") || systemPropertyEquals("ro.secure", "0")) return true;

        // Emulator detection.
        String fp  = Build.FINGERPRINT != null ? Build.FINGERPRINT.toLowerCase() : "";
        // Lowercasing makes the matches case-insensitive, so a model containing "SDK" counts the
        // same as "sdk". A device that matches none of these substrings returns false.
        String mdl = Build.MODEL      != null ? Build.MODEL.toLowerCase()       : "";
        String prd = Build.PRODUCT    != null ? Build.PRODUCT.toLowerCase()     : "";
        return fp.contains("generic") || fp.contains("ranchu") || fp.contains("sdk_gphone")
            || mdl.contains("emulator") || mdl.contains("sdk") || prd.contains("sdk");
    }

    public final HttpURLConnection openConnection(String path) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The path is appended to a fixed base, so callers pass it with a leading slash, as in
        // "/api/config".
        URL url = new URL("https://parcel-backend.example" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            SSLSocketFactory factory = this.pinnedSocketFactory;
            if (factory == null) {
                // Trust only the bundled backend certificate and remember its hash for pinning.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                // The certificate is read from the raw resource server_cert, and the stream is
                // closed even when parsing fails.
                Certificate certificate;
                InputStream certInput = getResources().openRawResource(R.raw.server_cert);
                try {
                    certificate = certificateFactory.generateCertificate(certInput);
                } finally {
                    certInput.close();
                }
                this.pinnedCertHash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initializes an empty keystore; setCertificateEntry throws
                // KeyStoreException on a keystore that was never loaded. The store then holds only
                // this certificate, so TLS accepts only chains that lead to it.
                trustStore.load(null, null);
                trustStore.setCertificateEntry("sealed-prefs-backend", certificate);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                factory = sslContext.getSocketFactory();
                this.pinnedSocketFactory = factory;
            }
            // These must be set before the connection connects, which happens later in postJson or
            // readResponse. Plain HTTP connections skip this block, and readResponse also skips
            // its pin check for them.
            https.setSSLSocketFactory(factory);
            https.setHostnameVerifier(new PinnedHostnameVerifier());
        }
        return connection;
    }

    public final LinearLayout createPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        panel.setBackgroundResource(R.drawable.panel_background);
        return panel;
    }

    public final JSONObject postJson(String path, JSONObject payload) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
        // The payload is serialized and encoded as UTF-8 up front, before any connection is
        // opened.
        byte[] body = payload.toString().getBytes("UTF-8");
        HttpURLConnection connection = openConnection(path);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // setDoOutput(true) lets getOutputStream send a request body. The body is written and the
        // stream closed before readResponse reads the reply.
        connection.setDoOutput(true);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);

        OutputStream output = connection.getOutputStream();
        try {
            output.write(body);
        } finally {
            output.close();
        }
        return readResponse(connection);
    }

    public final JSONObject readResponse(HttpURLConnection connection) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, JSONException {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            // The explicit connect ensures a handshake exists for getServerCertificates, which
            // throws IllegalStateException on an unconnected connection. After postJson has opened
            // the output stream, the connection is already made and connect does nothing.
            https.connect();
            Certificate[] chain = https.getServerCertificates();
            // chain[0] is the server's own certificate, and its hash must equal the bundled one
            // exactly, so this pins a single certificate rather than an issuer.
            // MessageDigest.isEqual compares the hashes in time that does not depend on where they
            // differ.
            byte[] actualHash = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            if (!MessageDigest.isEqual(this.pinnedCertHash, actualHash)) {
                throw new SecurityException("backend certificate pin mismatch");
            }
        }

        int responseCode = connection.getResponseCode();
        // Responses outside 2xx come from the error stream, where the server's message body is
        // found. The error stream is null when that body is empty.
        InputStream stream = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) stream = new ByteArrayInputStream(new byte[0]);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        try {
            String line;
            // Lines are joined without separators, which is harmless for JSON because line breaks
            // there are only whitespace.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            reader.close();
        }
        // A 2xx body is parsed as JSON, and an empty 2xx body makes the JSONObject constructor
        // throw JSONException. Other codes throw IllegalStateException carrying the body text; for
        // example, a 500 with body "busy" gives the message "busy".
        if (responseCode >= 200 && responseCode < 300) {
            return new JSONObject(builder.toString());
        }
        throw new IllegalStateException(builder.toString());
    }

    public final void refreshStatus() {
        SharedPreferences prefs = getSharedPreferences("parcel", MODE_PRIVATE);
        // Each refresh runs the full root check again, including its process launches and package
        // lookups.
        boolean rooted = isDeviceRooted();
        serverValue.setText(getString(R.string.value_unknown));
        rootValue.setText(getString(rooted ? R.string.value_blocked : R.string.value_clean));
        parcelImage.setImageResource(rooted ? R.drawable.ic_untrusted_device : R.drawable.ic_sealed_parcel);
        nonceValue.setText(prefs.contains(CHALLENGE_KEY) ? getString(R.string.value_route_ready) : getString(R.string.value_unknown));
        // The verified flag takes precedence: verified shows verified, otherwise a stored sealed
        // parcel shows saved, otherwise missing. syncParcel removes verified on each success, so a
        // fresh parcel shows as saved.
        parcelValue.setText(getString(prefs.getBoolean(VERIFIED_KEY, false) ? R.string.value_parcel_verified : prefs.contains(SEALED_PARCEL_KEY) ? R.string.value_parcel_saved : R.string.value_parcel_missing));
    }

    public final Button createSecondaryButton(String text) {
        // Keeps the sizing and padding from createButton and changes only the text colour and
        // background.
        Button button = createButton(text);
        button.setTextColor(Color.rgb(20, 87, 94));
        button.setBackgroundResource(R.drawable.button_secondary);
        return button;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundResource(R.drawable.app_background);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(20), dpToPx(22), dpToPx(20), dpToPx(22));
        // The ScrollView gets root as its only child, and every later view goes into root or one
        // of its panels.
        scrollView.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText(R.string.screen_title);
        title.setTextColor(Color.rgb(17, 43, 48));
        title.setTextSize(28);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.screen_subtitle);
        subtitle.setTextColor(Color.rgb(83, 108, 112));
        subtitle.setTextSize(15);
        subtitle.setPadding(0, dpToPx(3), 0, dpToPx(18));
        root.addView(subtitle);

        LinearLayout parcelPanel = createPanel();
        root.addView(parcelPanel);

        parcelImage = new ImageView(this);
        parcelImage.setImageResource(R.drawable.ic_sealed_parcel);
        parcelImage.setAdjustViewBounds(true);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dpToPx(150), dpToPx(150));
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        parcelPanel.addView(parcelImage, imageParams);

        TextView parcelTitle = new TextView(this);
        parcelTitle.setText(R.string.parcel_title);
        parcelTitle.setGravity(Gravity.CENTER);
        parcelTitle.setTextColor(Color.rgb(25, 68, 74));
        parcelTitle.setTextSize(22);
        parcelTitle.setTypeface(Typeface.DEFAULT_BOLD);
        parcelPanel.addView(parcelTitle, matchWrapParams());

        TextView parcelHint = new TextView(this);
        parcelHint.setText(R.string.parcel_hint);
        parcelHint.setGravity(Gravity.CENTER);
        parcelHint.setTextColor(Color.rgb(96, 112, 116));
        parcelHint.setTextSize(14);
        parcelHint.setPadding(dpToPx(6), dpToPx(8), dpToPx(6), dpToPx(14));
        parcelPanel.addView(parcelHint, matchWrapParams());

        statusText = new TextView(this);
        statusText.setText(R.string.status_checking_environment);
        statusText.setTextColor(Color.rgb(21, 91, 96));
        statusText.setTextSize(15);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        statusText.setBackgroundResource(R.drawable.status_background);
        parcelPanel.addView(statusText, matchWrapParams());

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setPadding(0, dpToPx(16), 0, 0);
        parcelPanel.addView(actions, matchWrapParams());

        syncButton = createButton(getString(R.string.action_sync));
        syncButton.setTextColor(Color.WHITE);
        syncButton.setBackgroundResource(R.drawable.button_primary);
        // Each of the five buttons passes this activity and its own index, 0 through 4, to a
        // ButtonClickListener.
        syncButton.setOnClickListener(new ButtonClickListener(this, 0));
        actions.addView(syncButton, matchWrapParams());

        checkServerButton = createSecondaryButton(getString(R.string.action_check_server));
        checkServerButton.setOnClickListener(new ButtonClickListener(this, 1));
        LinearLayout.LayoutParams serverParams = matchWrapParams();
        serverParams.topMargin = dpToPx(10);
        actions.addView(checkServerButton, serverParams);

        checkKeyButton = createSecondaryButton(getString(R.string.action_check_key));
        checkKeyButton.setOnClickListener(new ButtonClickListener(this, 2));
        LinearLayout.LayoutParams keyParams = matchWrapParams();
        keyParams.topMargin = dpToPx(10);
        actions.addView(checkKeyButton, keyParams);

        showLocalButton = createSecondaryButton(getString(R.string.action_show_local));
        showLocalButton.setOnClickListener(new ButtonClickListener(this, 3));
        LinearLayout.LayoutParams showLocalParams = matchWrapParams();
        showLocalParams.topMargin = dpToPx(10);
        actions.addView(showLocalButton, showLocalParams);

        clearButton = createSecondaryButton(getString(R.string.action_clear));
        clearButton.setOnClickListener(new ButtonClickListener(this, 4));
        LinearLayout.LayoutParams clearParams = matchWrapParams();
        clearParams.topMargin = dpToPx(10);
        actions.addView(clearButton, clearParams);

        LinearLayout infoPanel = createPanel();
        LinearLayout.LayoutParams infoParams = matchWrapParams();
        infoParams.topMargin = dpToPx(14);
        root.addView(infoPanel, infoParams);

        // The value views are stored in fields here; refreshStatus, called below, needs them to be
        // non-null.
        serverValue = addInfoRow(infoPanel, getString(R.string.label_server));
        rootValue = addInfoRow(infoPanel, getString(R.string.label_root));
        nonceValue = addInfoRow(infoPanel, getString(R.string.label_nonce));
        parcelValue = addInfoRow(infoPanel, getString(R.string.label_parcel));

        logView = new TextView(this);
        logView.setTextColor(Color.rgb(49, 62, 66));
        logView.setTextSize(13);
        logView.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        logView.setBackgroundResource(R.drawable.panel_background);
        LinearLayout.LayoutParams logParams = matchWrapParams();
        logParams.topMargin = dpToPx(14);
        root.addView(logView, logParams);

        // Order matters here. refreshStatus and appendLog need the views built above. The actions
        // are disabled before the background checker starts, so no button can be pressed while it
        // runs, and they stay disabled until setActionsDisabled(false) is called.
        setContentView(scrollView);
        refreshStatus();
        appendLog(getString(R.string.log_ready));
        setActionsDisabled(true);
        setStatus(getString(R.string.status_checking_environment));
        // The checker runs on its own thread rather than the UI thread, so any view updates from
        // it must be posted, as setStatus does.
        new Thread(new EnvironmentChecker(this, 0)).start();
    }

    public final void setActionsDisabled(boolean disabled) {
        // One flag drives all five buttons: true disables each of them and false enables each. The
        // views are touched directly, so this must run on the UI thread.
        syncButton.setEnabled(!disabled);
        checkServerButton.setEnabled(!disabled);
        checkKeyButton.setEnabled(!disabled);
        showLocalButton.setEnabled(!disabled);
        clearButton.setEnabled(!disabled);
    }

    public final void setStatus(String text) {
        // Posts a StatusUpdater with the text through runOnUiThread, so any thread may call this.
        // On the UI thread the update runs at once.
        runOnUiThread(new StatusUpdater(this, text));
    }
}
