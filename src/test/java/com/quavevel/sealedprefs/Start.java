/*
 * Launches MainActivity the way the launcher does, and taps its buttons by name. It serves as a
 * runnable entry and as the helpers for MainActivityTest. launch and tap both end in
 * waitForActions, which pumps the main looper until the background work has enabled the actions
 * again.
 */
package com.quavevel.sealedprefs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches MainActivity the way the launcher does, through the manifest, prints the
 * screen, then taps the buttons named in -Dbuttons (sync, server, key, local, clear) in order.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The order must match the button array in tap and the listener indexes, because a name's
     * position selects the button.
     */
    static final List<String> BUTTONS = Arrays.asList("sync", "server", "key", "local", "clear");

    @Test
    public void run() throws Exception {
        MainActivity activity = launch();
        System.out.println(screen(activity));
        // An unset property gives one empty name, which is skipped; names are trimmed, so "sync,
        // key" also works.
        for (String name : System.getProperty("buttons", "").split(",")) {
            if (!name.isEmpty()) {
                tap(activity, name.trim());
                System.out.println("after " + name.trim() + ":\n" + screen(activity));
            }
        }
    }

    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws when the manifest's launcher is not MainActivity or one of its
        // subclasses.
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume; the root check started then
        // finishes inside waitForActions.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), intent).setup().get();
        waitForActions(activity);
        return activity;
    }

    static void tap(MainActivity activity, String name) throws InterruptedException {
        Button[] buttons = {activity.syncButton, activity.checkServerButton, activity.checkKeyButton, activity.showLocalButton, activity.clearButton};
        assertTrue("no button " + name, BUTTONS.contains(name));
        // performClick runs the listener synchronously, but network actions continue on their own
        // thread, hence the wait.
        buttons[BUTTONS.indexOf(name)].performClick();
        waitForActions(activity);
    }

    /** Runs the main looper until the background work has enabled the actions again. */
    static void waitForActions(MainActivity activity) throws InterruptedException {
        // This allows up to 2000 rounds with a 10 ms sleep each, at least 20 s, before failing.
        // Each idle runs the tasks posted through runOnUiThread. Local and clear never disable the
        // buttons, so they return after the first round.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.syncButton.isEnabled()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("background work did not finish");
    }

    static String screen(MainActivity activity) {
        return "status: " + activity.statusText.getText()
            + "\nserver: " + activity.serverValue.getText()
            + "\nroot:   " + activity.rootValue.getText()
            + "\nnonce:  " + activity.nonceValue.getText()
            + "\nparcel: " + activity.parcelValue.getText()
            + "\nlog:\n" + activity.logView.getText() + "\n";
    }
}
