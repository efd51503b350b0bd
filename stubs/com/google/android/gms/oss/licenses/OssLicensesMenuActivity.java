// Stand-in for Google's play-services-oss-licenses screen (not served by Maven Central).
package com.google.android.gms.oss.licenses;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Names the licence screen for the About row; R.bool.show_oss_licenses is false, so it is never
 * started.
 */
public class OssLicensesMenuActivity extends AppCompatActivity {
}
