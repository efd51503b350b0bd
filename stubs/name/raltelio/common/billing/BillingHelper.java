// Stand-in for the store billing service (not reachable here): every purchase check answers
// unpaid unless a test itself sets the purchase state.
package name.raltelio.common.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import name.raltelio.common.LicenseChecker;
import name.raltelio.common.check.AppChecker;

public class BillingHelper extends AppChecker {
    private static final BillingHelper instance = new BillingHelper();
    private static boolean purchased = false;

    public static BillingHelper getInstance() {
        return instance;
    }

    /**
     * For tests only: the purchase state the next checks report.
     */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }

    public void checkPurchases(Activity activity, LicenseChecker.Callback callback, byte[] salt) {
        callback.onResult(purchased, purchased ? "purchased" : "unpaid");
    }

    public void dispose() {
    }

    public void openStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // no store on this device
        }
    }

    /**
     * The store's rating prompt is not available without the store.
     */
    public static void showCommentPrompt(Activity activity) {
    }
}
