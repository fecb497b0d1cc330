// Stand-in for the app store's update manager: it answers "no update" unless a test's own call to
// offer() sets one; the update flow is an activity started for result.
package appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class UpdateManager {
    public static final String ACTION_UPDATE_FLOW = "appupdate.action.UPDATE_FLOW";
    private static UpdateInfo offered = new UpdateInfo(0, 1, false);

    /** For tests only: what the store answers from now on. */
    public static void offer(UpdateInfo info) {
        offered = info;
    }

    public Task getUpdateInfo() {
        return new Task(offered);
    }

    public boolean startUpdateFlowForResult(UpdateInfo info, int type, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(ACTION_UPDATE_FLOW).putExtra("version", info.availableVersionCode()), requestCode);
        return true;
    }

    /** An answer that has already arrived. */
    public static class Task {
        public interface OnSuccess {
            void onSuccess(UpdateInfo info);
        }

        public interface OnFailure {
            void onFailure(Exception e);
        }

        private final UpdateInfo info;

        Task(UpdateInfo info) {
            this.info = info;
        }

        public Task addOnSuccessListener(OnSuccess listener) {
            listener.onSuccess(info);
            return this;
        }

        public Task addOnFailureListener(OnFailure listener) {
            return this;
        }
    }
}
