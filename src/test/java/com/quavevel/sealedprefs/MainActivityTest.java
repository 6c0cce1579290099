/*
 * Runs MainActivity under Robolectric against a fresh local Backend for each test. Each test
 * drives the app through Start.launch and Start.tap, then checks widget text, the log and the
 * "parcel" preferences. Root detection is steered by setting ShadowBuild tags or fingerprint
 * before launch. tap waits until the actions are enabled again, so every assertion sees finished
 * background work.
 */
package com.quavevel.sealedprefs;

import static com.quavevel.sealedprefs.Start.launch;
import static com.quavevel.sealedprefs.Start.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;

import backend.Backend;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpsServer backend;

    @Before
    public void startBackend() throws Exception {
        // Each issued challenge lasts 60 s, long enough for the sync and key calls inside one
        // test.
        backend = Backend.start(60_000L);
    }

    @After
    public void stopBackend() {
        // Stopping closes the listener on port 443, so the next test's start can bind it again.
        backend.stop(0);
    }

    /**
     * Uses the file name the app uses, so tests can seed values before launch and inspect them
     * afterwards.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("parcel", Context.MODE_PRIVATE);
    }

    private static void assertLogContains(MainActivity activity, String text) {
        String log = activity.logView.getText().toString();
        // The whole log is the failure message, so a failed check shows what was actually logged.
        assertTrue(log, log.contains(text));
    }

    @Test
    public void launchShowsCleanEnvironmentAndEnablesActions() throws Exception {
        MainActivity activity = launch();
        assertEquals("clean", activity.rootValue.getText().toString());
        assertEquals("missing", activity.parcelValue.getText().toString());
        assertLogContains(activity, "ready");
        for (Button button : new Button[]{activity.syncButton, activity.checkServerButton, activity.checkKeyButton, activity.showLocalButton, activity.clearButton}) {
            assertTrue(button.isEnabled());
        }
    }

    @Test
    public void launchOnTestKeysBuildShowsBlocked() throws Exception {
        // Set before launch, because the root check runs during launch; the test expects a
        // test-keys tag to read as blocked.
        ShadowBuild.setTags("test-keys");
        assertEquals("blocked", launch().rootValue.getText().toString());
    }

    @Test
    public void nativeRuleFlagsUserdebugBuild() throws Exception {
        // Only the fingerprint changes here, so the blocked result has to come from a check on the
        // fingerprint.
        ShadowBuild.setFingerprint("acme/phone/phone:14/AB1/7:userdebug/release-keys");
        assertEquals("blocked", launch().rootValue.getText().toString());
    }

    @Test
    public void syncOnCleanDeviceStoresParcel() throws Exception {
        MainActivity activity = launch();
        tap(activity, "sync");
        assertTrue(prefs().contains("sealed_parcel") && prefs().contains("iv") && prefs().contains("receipt"));
        assertEquals("saved", activity.parcelValue.getText().toString());
        assertEquals("route ready", activity.nonceValue.getText().toString());
    }

    @Test
    public void syncOnRootedDeviceWipesStoredState() throws Exception {
        // commit() writes synchronously, so the earlier values are in place before the activity
        // reads them.
        prefs().edit().putString("sealed_parcel", "earlier").putString("challenge", "earlier").commit();
        ShadowBuild.setTags("test-keys");
        MainActivity activity = launch();
        tap(activity, "sync");
        assertFalse(prefs().contains("sealed_parcel") || prefs().contains("challenge"));
        assertTrue(prefs().getBoolean("blocked_by_local_root_check", false));
        assertEquals("missing", activity.parcelValue.getText().toString());
        assertLogContains(activity, "blocked");
    }

    @Test
    public void refusedParcelKeepsEarlierStateAndLogsMessage() throws Exception {
        // The backend is restarted with a lifetime of -1000 ms, so each expires_at lies 1 s before
        // its issue time. Session and challenge still match, and the expiry check then refuses
        // with "challenge expired".
        backend.stop(0);
        backend = Backend.start(-1_000L);
        prefs().edit().putString("sealed_parcel", "earlier").commit();
        MainActivity activity = launch();
        tap(activity, "sync");
        // A refused sync must leave the earlier stored parcel untouched.
        assertEquals("earlier", prefs().getString("sealed_parcel", null));
        assertLogContains(activity, "challenge expired");
    }

    @Test
    public void checkServerShowsAnswerOrUnreachable() throws Exception {
        MainActivity activity = launch();
        tap(activity, "server");
        assertEquals("answered", activity.serverValue.getText().toString());
        // Stopping the server mid-test makes the second check fail to connect; the log is expected
        // to hold the connection-refused message.
        backend.stop(0);
        tap(activity, "server");
        assertEquals("unreachable", activity.serverValue.getText().toString());
        assertLogContains(activity, "refused");
    }

    @Test
    public void checkKeyAfterSyncVerifiesParcel() throws Exception {
        MainActivity activity = launch();
        tap(activity, "sync");
        tap(activity, "key");
        assertTrue(prefs().getBoolean("verified", false));
        assertEquals("verified", activity.parcelValue.getText().toString());
    }

    @Test
    public void checkKeyDoesNotVerifyAlteredParcel() throws Exception {
        MainActivity activity = launch();
        tap(activity, "sync");
        String parcel = prefs().getString("sealed_parcel", "");
        // The first character becomes A, or B when it already is A, so the stored parcel always
        // differs from what the backend sealed.
        prefs().edit().putString("sealed_parcel", (parcel.charAt(0) == 'A' ? "B" : "A") + parcel.substring(1)).commit();
        tap(activity, "key");
        assertFalse(prefs().getBoolean("verified", false));
        assertLogContains(activity, "did not verify");
    }

    @Test
    public void checkKeyRefusesTamperedOrMissingParcel() throws Exception {
        MainActivity activity = launch();
        // Before any sync no session is stored, so the backend sees an unknown session.
        tap(activity, "key");
        assertLogContains(activity, "unknown session");
        tap(activity, "sync");
        // model is one of the fields the backend signs into the receipt, so changing it after sync
        // makes the receipt mismatch, and the parcel row stays "saved".
        prefs().edit().putString("model", "another").commit();
        tap(activity, "key");
        assertLogContains(activity, "receipt does not match");
        assertEquals("saved", activity.parcelValue.getText().toString());
    }

    @Test
    public void showLocalListsStoredFields() throws Exception {
        MainActivity activity = launch();
        tap(activity, "local");
        assertLogContains(activity, "nothing stored");
        tap(activity, "sync");
        tap(activity, "local");
        // Show local logs each entry as "key: value", so the synced session id must appear in the
        // log.
        assertLogContains(activity, "session: " + prefs().getString("session", null));
    }

    @Test
    public void clearEmptiesStoreAndResetsRows() throws Exception {
        MainActivity activity = launch();
        tap(activity, "sync");
        tap(activity, "clear");
        // Clear removes every key, including those that sync wrote.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("missing", activity.parcelValue.getText().toString());
        assertEquals("unknown", activity.nonceValue.getText().toString());
    }
}
