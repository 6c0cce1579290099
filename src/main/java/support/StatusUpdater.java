package support;

import com.quavevel.sealedprefs.MainActivity;

/** Sets the status text; posted to the UI thread by setStatus. */
public final class StatusUpdater implements Runnable {
    private final MainActivity activity;
    private final String text;

    public StatusUpdater(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        activity.statusText.setText(text);
    }
}
