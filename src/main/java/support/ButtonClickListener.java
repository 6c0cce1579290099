/*
 * Handles taps on the five action buttons, each listener bound to one fixed index. Show local and
 * clear run at once on the UI thread against the "parcel" preferences. Every other index disables
 * the actions and calls runInBackground on a new thread. It then posts the returned message back
 * to the UI thread, which updates the rows and status, logs the message and enables the actions
 * again.
 */
package support;

import com.quavevel.sealedprefs.MainActivity;
import com.quavevel.sealedprefs.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Runs one of the five actions by index: 0 sync, 1 check server, 2 check key, 3 show local,
 * 4 clear. Network work runs on a background thread with the actions disabled meanwhile.
 */
public final class ButtonClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int index;

    public ButtonClickListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        // This is the same preferences file the tests read through their prefs() helper, so keys
        // written here are the keys they assert on.
        SharedPreferences prefs = activity.getSharedPreferences("parcel", Context.MODE_PRIVATE);
        if (index == 3) {
            // Copying into a TreeMap sorts the keys, so the log lists fields alphabetically; for
            // example, "iv" comes before "session".
            Map<String, ?> stored = new TreeMap<>(prefs.getAll());
            // The nothing-stored line depends on sealed_parcel alone, so any other stored keys are
            // still listed by the loop below.
            if (!prefs.contains("sealed_parcel")) {
                activity.appendLog(activity.getString(R.string.log_nothing_stored));
            }
            for (Map.Entry<String, ?> entry : stored.entrySet()) {
                activity.appendLog(entry.getKey() + ": " + entry.getValue());
            }
        } else if (index == 4) {
            // apply() clears the in-memory map at once and writes the file later, so refreshStatus
            // already sees an empty store.
            prefs.edit().clear().apply();
            activity.refreshStatus();
            activity.statusText.setText(R.string.log_cleared);
            activity.appendLog(activity.getString(R.string.log_cleared));
        } else {
            // The actions are enabled again only in the posted UI task, so every outcome,
            // including an Exception turned into a message, ends with them usable.
            activity.setActionsDisabled(true);
            new Thread(() -> {
                String message = runInBackground(prefs);
                activity.runOnUiThread(() -> {
                    if (index == 1) {
                        // For check server, a null message means the server answered; any message
                        // means unreachable, and that message is also logged below.
                        activity.serverValue.setText(message == null ? R.string.value_server_answered : R.string.value_server_unreachable);
                    } else {
                        activity.refreshStatus();
                        activity.statusText.setText(message);
                    }
                    // Only a successful server check returns null, so only that case adds no log
                    // line.
                    if (message != null) {
                        activity.appendLog(message);
                    }
                    activity.setActionsDisabled(false);
                });
            }).start();
        }
    }

    /** Returns the outcome for the status and the log; for check server, null when it answered. */
    private String runInBackground(SharedPreferences prefs) {
        try {
            if (index == 0) {
                // A BlockedByRootException thrown here becomes status_sync_blocked in the catch
                // below.
                MainActivity.syncParcel(activity);
                return activity.getString(R.string.status_parcel_saved);
            }
            if (index == 1) {
                HttpURLConnection connection = activity.openConnection("/api/config");
                // A fixed 3 s limit on connecting and on reading lets an unreachable server end
                // this work quickly.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                activity.readResponse(connection);
                return null;
            }
            // Check key, index 2, reaches this point.
            JSONObject request;
            try {
                request = activity.keyRequestFromPreferences();
            } catch (MissingParcelException e) {
                // With no synced parcel, a default request is sent instead; the tests expect the
                // backend to answer it with "unknown session".
                request = MainActivity.defaultKeyRequest(activity);
            }
            String key = activity.postJson("/api/key", request).getString("key");
            // Missing values are passed as empty strings, and invokeBoolean gives false whenever
            // the call fails, so both cases report as not verified.
            boolean verified = ReflectionHelper.invokeBoolean("verifySealedParcel", new Class[]{String.class, String.class, String.class},
                    prefs.getString("sealed_parcel", ""), prefs.getString("iv", ""), key);
            if (!verified) {
                return activity.getString(R.string.status_parcel_not_verified);
            }
            prefs.edit().putBoolean("verified", true).apply();
            return activity.getString(R.string.status_parcel_verified);
        } catch (BlockedByRootException e) {
            return activity.getString(R.string.status_sync_blocked);
        } catch (Exception e) {
            // toString() is used when the message is null, so the status still gets some text.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }
}
