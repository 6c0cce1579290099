package support;

import com.quavevel.sealedprefs.MainActivity;
import com.quavevel.sealedprefs.R;

/**
 * Stage 0 runs the root check on a background thread and posts stage 1 (clean) or 2 (rooted) to
 * the UI thread, which shows the result and enables the actions.
 */
public final class EnvironmentChecker implements Runnable {
    private final MainActivity activity;
    private final int stage;

    public EnvironmentChecker(MainActivity activity, int stage) {
        this.activity = activity;
        this.stage = stage;
    }

    @Override
    public void run() {
        if (stage == 0) {
            activity.runOnUiThread(new EnvironmentChecker(activity, activity.isDeviceRooted() ? 2 : 1));
            return;
        }
        boolean rooted = stage == 2;
        activity.rootValue.setText(rooted ? R.string.value_blocked : R.string.value_clean);
        activity.parcelImage.setImageResource(rooted ? R.drawable.ic_untrusted_device : R.drawable.ic_sealed_parcel);
        activity.statusText.setText(rooted ? R.string.status_environment_blocked : R.string.status_environment_clean);
        activity.setActionsDisabled(false);
    }
}
