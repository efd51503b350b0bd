// Stand-in for the store licence/purchase check library: the result callback.
package name.raltelio.common;

public interface LicenseChecker {
    interface Callback {
        /**
         * @param tested true when the purchase or licence was confirmed
         */
        void onResult(boolean tested, String status);
    }
}
