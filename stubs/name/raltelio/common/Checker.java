// Stand-in for the store licence/purchase check library: a check with an activity-bound callback.
package name.raltelio.common;

import android.app.Activity;

public abstract class Checker {
    public class Callback implements LicenseChecker.Callback {
        protected final Activity activity;

        public Callback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onResult(boolean tested, String status) {
        }
    }
}
