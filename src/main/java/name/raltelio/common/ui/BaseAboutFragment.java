/*
 * Runs an About screen built from a preference resource. onCreate loads the shared preferences,
 * and onCreatePreferences inflates the screen, fills the build id and removes entries that don't
 * apply. onStart then fills the device summaries while building supportInfo, the text that the
 * email and send-log actions attach. onPreferenceTreeClick dispatches by key to browser, HTML,
 * email or log actions, and the send-log path asks for a password once, remembering success in the
 * shared preferences. The changelog dialog and version label helpers are static, so they need only
 * an Activity or Context.
 */
package name.raltelio.common.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.util.Log;
import android.util.TimeUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import name.raltelio.common.AppSettings;
import name.raltelio.common.BuildInfo;
import name.raltelio.common.SendLogTask;

public abstract class BaseAboutFragment extends PreferenceFragmentCompat {

  private static String TAG = "BaseAboutFragment";

  static private final AppSettings.DebugFlags debugFlags = AppSettings.debugFlags;

  /**
   * Set only when the licenses entry is enabled and its activity class loads;
   * onPreferenceTreeClick checks it for null.
   */
  private Class ossLicensesActivity;

  /**
   * Rebuilt on each onStart, so the email and send-log actions use the text from the latest start.
   */
  protected StringBuilder supportInfo;

  /**
   * Stays null until onCreatePreferences reads the package info; onStart appends it as it stands.
   */
  protected String versionInfo = null;

  protected SharedPreferences preferences;
  protected String variant;
  /**
   * Keys listed here are removed from the screen in onCreatePreferences and left out of
   * supportInfo and the summaries in onStart.
   */
  protected List<String> hiddenKeys = new ArrayList<>();
  protected PackageInfo packageInfo;

  // The "send log" preference.
  protected Preference sendLogPreference;
  protected CheckBoxPreference loggingPreference;

  public static AlertDialog.Builder createAboutDialog(final Activity activity) {
    AlertDialog.Builder builder = null;
    String[] lines = AppSettings.getAboutContent(activity).getFeatureLines();
    // With no feature lines no dialog is built and null is returned.
    if (lines.length > 0) {
      SpannableStringBuilder sb = new SpannableStringBuilder();
      int indent = activity.getResources().getDimensionPixelOffset(AboutDimenResIds.bulletIndent);
      int end = 0;
      for (String line : lines) {
        sb.append(line).append('\n');
        // Each span runs from the previous line's end to the new end, newline included; lines "A"
        // and "B" give spans 0 to 2 and 2 to 4.
        int start = end;
        end = sb.length();
        sb.setSpan(new BulletSpan(indent), start, end, 0);
      }

      builder = new AboutDialogBuilder(activity)
          .setTitle(getVersionLabel(activity))
          .setMessage(sb)
          .j(AboutStringResIds.aboutLabel, null);

      final String url = activity.getString(AboutStringResIds.changelogUrl);
      // The full changelog button needs an English locale and a non-empty URL.
      if (isEnglishLocale() && !TextUtils.isEmpty(url)) {
        builder.m(activity.getString(AboutStringResIds.fullChangelog),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
              }
            });
      }
    }

    return builder;
  }


  public static String getVersionLabel(Context context) {
    String changeLogVer = context.getString(AboutStringResIds.changelogVersion);
    // An empty resource falls back to the version name, so "2.3.1 beta" yields "2.3.1"; if the
    // package lookup fails, the label is formatted with the empty string.
    if (changeLogVer.isEmpty()) {
      // Use the version name up to the first space.
      try {
        changeLogVer = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0)
            .versionName.split(" ")[0];
      }
      catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    return context.getString(AboutStringResIds.versionLabelFormat, changeLogVer);
  }


  public static String getLauncherPackage(Context context) {
    // The home intent resolves to the default launcher activity, whose package is returned.
    Intent intent =
        new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME);
    ComponentName component =
        intent.resolveActivity(context.getPackageManager());
    return component.getPackageName();
  }

  private static boolean isEnglishLocale() {
    // Before API 24 only the default locale counts; from 24 on, any locale in the user's list with
    // language "en" does.
    if (AppSettings.sdkVersion < 24) {
      return Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage());
    } else {
      final LocaleList locales = LocaleList.getDefault();
      for (int i = 0; i < locales.size(); i++) {
        if ("en".equals(locales.get(i).getLanguage())) {
          return true;
        }
      }
      return false;
    }
  }

  static String getAppNameAndVersion(Context context) {
    final PackageManager pkgManager = context.getPackageManager();
    try {
      PackageInfo pkg = pkgManager.getPackageInfo(context.getPackageName(), 0);
      // Name and version are joined by a space; without package info only the name is returned.
      return String.format("%s %s",
          context.getString(AboutStringResIds.appName), pkg.versionName);
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return context.getString(AboutStringResIds.appName);
    }
  }

  @Override
  public void P0() {
    super.P0();

    // sendLogPreference is assigned only in onStart and only when logging is enabled, so it can be
    // null here; the summary resource depends on whether the password was already entered.
    if (sendLogPreference != null) {
      sendLogPreference.W0(preferences.getBoolean("sendlog_password_entered", false)
          ? AboutStringResIds.sendLogSummaryUnlocked
          : AboutStringResIds.sendLogSummaryLocked);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (debugFlags.enabled)
      Log.d(TAG, "Fragment.onStart");

    String newLine = "\n";

    supportInfo = new StringBuilder()
        .append(newLine)
        .append(newLine)
        .append("________________________")
        .append(newLine)
        .append("SUPPORT INFORMATION")
        .append(newLine)
        .append("App version:\t\t")
        .append(versionInfo)
        .append(newLine);

    // Each item is appended to supportInfo and, when its preference exists, passed to X0; a hidden
    // key skips both.
    if (!hiddenKeys.contains("os_version")) {
      String osVer = Build.VERSION.RELEASE + " (SDK " + AppSettings.sdkVersion + ")";
      supportInfo.append("OS version:\t\t").append(osVer).append(newLine);
      Preference pref = findPreference("os_version");
      if (pref != null)
        pref.X0(osVer);
    }

    if (!hiddenKeys.contains("device_name")) {
      supportInfo.append("Device:\t\t\t\t").append(Build.MODEL).append(newLine);
      Preference pref = findPreference("device_name");
      if (pref != null)
        pref.X0(Build.MODEL);
    }

    // The launcher is looked up even when its item is hidden.
    String launcher = getLauncherPackage(r());
    if (!hiddenKeys.contains("launcher_pkg")) {
      supportInfo.append("Launcher:\t\t\t").append(launcher).append(newLine);
      Preference pref = findPreference("launcher_pkg");
      if (pref != null)
        pref.X0(launcher);
    }

    if (!hiddenKeys.contains("heap")) {
      // 1048576 is bytes per megabyte, so a 268435456-byte limit shows as 256MB.
      long memory = Runtime.getRuntime().maxMemory() / 1048576L;
      supportInfo.append("VM heap:\t\t\t").append(memory).append("MB").append(newLine);
      Preference pref = findPreference("heap");
      if (pref != null)
        pref.X0(Long.toString(memory)+"MB");
    }

    if (!hiddenKeys.contains("system_tz_version")) {
      String tzVer = TimeUtils.getTimeZoneDatabaseVersion();
      supportInfo.append("tz version:\t\t").append(tzVer).append(newLine);
      Preference pref = findPreference("system_tz_version");
      if (pref != null)
        pref.X0(tzVer);
    }

    if (!hiddenKeys.contains("system_tz")) {
      String tz = TimeZone.getDefault().getID();
      supportInfo.append("OS zone:\t\t\t").append(tz).append(newLine);
      Preference pref = findPreference("system_tz");
      if (pref != null)
        pref.X0(tz);
    }

    if (!hiddenKeys.contains("cpu")) {
      supportInfo.append("CPU:\t\t\t\t").append(Build.CPU_ABI).append(newLine);
      Preference pref = findPreference("cpu");
      if (pref != null)
        pref.X0(Build.CPU_ABI);
    }

    // The package name is shown but not added to supportInfo.
    if (!hiddenKeys.contains("package_name")) {
      Preference pref = findPreference("package_name");
      if (pref != null)
        pref.X0(r().getPackageName());
    }

    if (!AppSettings.loggingDisabled) {
      sendLogPreference = findPreference("send_log");
      loggingPreference = findPreference("enable_logging");
      // The checkbox mirrors the current logging flag each time the screen starts.
      loggingPreference.setChecked(debugFlags.enabled);
    }
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(AboutStyleableResIds.aboutPreferences, rootKey);

    final Activity activity = r();

    final Resources resources = getResources();

    // The back button and toolbar title exist only in some host layouts, so this null check
    // decides whether to wire them.
    View v = activity.findViewById(AboutViewIds.backButton);
    if (v != null) {
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          activity.finish();
        }
      });
      TextView toolbarTitle = activity.findViewById(AboutViewIds.toolbarTitle);
      toolbarTitle.setText(AboutStringResIds.aboutLabel);
    }

    View appLabel = activity.findViewById(AboutViewIds.appLabel);
    if (appLabel != null)
      appLabel.setVisibility(View.GONE);

    final boolean isEnglishLocale = isEnglishLocale();

    variant = getString(AboutStringResIds.variantName).toLowerCase();

    PackageManager packageManager = activity.getPackageManager();
    try {
      packageInfo =
          packageManager.getPackageInfo(
              activity.getPackageName(), 0);
      // Example: versionCode 57 and variant "Free" give "57/free/" followed by the build label,
      // with " DEBUG" added in debug builds.
      versionInfo = String.valueOf(packageInfo.versionCode) + '/' + variant + '/' + BuildInfo.buildLabel;
      if (AppSettings.isDebug)
        versionInfo += " DEBUG";
      findPreference("build_id").X0(versionInfo);
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    final Preference changeLog = findPreference("changelog");
    changeLog.a1(getVersionLabel(activity));
    // With changelog items the entry opens the dialog; otherwise it links to the changelog URL or
    // is removed.
    if (resources.getStringArray(AboutArrayResIds.changelogItems).length > 0) {
      // Show a changelog dialog
      changeLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          AlertDialog.Builder dialog = createAboutDialog(activity);
          dialog.create().show();

          return false;
        }
      });
    } else {
      String url = getString(AboutStringResIds.changelogUrl);
      if (!TextUtils.isEmpty(url) && !url.contains("#")) {
        // The anchor is the version name up to the first space, so "2.3.1 beta" adds "#2.3.1"; a
        // URL that already has '#' keeps its own anchor.
        String changeLogVer = packageInfo.versionName.split(" ")[0];
        url += "#" + changeLogVer;
      }

      if (isEnglishLocale && !TextUtils.isEmpty(url)) {
        changeLog.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } else {
        getPreferenceScreen().removePreference(changeLog);
      }
    }

    // Remove "Permissions" if hidden or file is missing.
    try {
      // The throw sends the hidden, flavor-hidden and non-English cases to the same removal path
      // as a missing asset.
      if (AppSettings.isPermissionsHidden
          || AppSettings.isPermissionsHiddenFlavor
          || !isEnglishLocale)
        throw new Exception();
      //noinspection ResultOfMethodCallIgnored
      resources.getAssets().open("permissions.html").close();
    } catch (Exception ignore) {
      getPreferenceScreen().removePreference(findPreference("permissions"));
    }

    // Remove "Copyrights" if file is missing.
    try {
      if (!isEnglishLocale)
        throw new Exception();
      //noinspection ResultOfMethodCallIgnored
      resources.getAssets().open("copyrights.html").close();
    } catch (Exception ignore) {
      getPreferenceScreen().removePreference(findPreference("copyrights"));
    }

    // Remove items that were hidden earlier.
    PreferenceGroup prefCat = getPreferenceScreen();
    // Each hidden key is passed to s1 on the screen, after the fixed removals above.
    for (String key : hiddenKeys) {
      prefCat.s1(key);
    }

    try {
      // The resource switch and the class lookup share one removal path, so the entry stays only
      // when both allow it.
      if (!resources.getBoolean(AboutBoolResIds.showOssLicenses))
        throw new ClassNotFoundException();
      ossLicensesActivity = Class.forName("com.google.android.gms.oss.licenses.OssLicensesMenuActivity");
    }
    catch (ClassNotFoundException e) {
      getPreferenceScreen().removePreference(findPreference("oss_licenses"));
    }
  }

  protected void sendSupportLog() {
    // Sends supportInfo with the package name, so the log carries whatever onStart last built.
    new SendLogTask(r())
        .execute(supportInfo, r().getPackageName());
  }

  @Override
  public boolean onPreferenceTreeClick(final Preference preference) {
    if (debugFlags.enabled)
      Log.d(TAG, "Fragment.onPreferenceTreeClick");

    Intent intent = null;
    String url;
    final Activity activity = r();
    if ("website".equals(preference.getKey())) {
      url = getString(AboutStringResIds.websiteDomain);
      // Domains ending in ".app" get https and others http; the package name is then added as the
      // utm_source parameter.
      if (url.endsWith(".app"))
        url = "https://" + url;
      else
        url = "http://" + url;
      intent = new Intent(Intent.ACTION_VIEW)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .setData(Uri.parse(url
              + "?utm_source=" + r().getPackageName()
              + "&utm_campaign=about"));
    } else if ("privacy_policy".equals(preference.getKey())) {
      intent = new Intent(Intent.ACTION_VIEW)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .setData(Uri.parse("http://appmaker.example/privacy_policy.html"));
    } else if ("email".equals(preference.getKey())) {
      intent = SendLogTask.EmailIntents.createEmailIntent(
          activity
          , getString(AboutStringResIds.supportEmail)
          , getString(AboutStringResIds.supportSubject) + " query"
          , supportInfo
      );
    } else if ("permissions".equals(preference.getKey())) {
      intent = new Intent(activity, HtmlActivity.class)
          .putExtra("url", "file:///android_asset/permissions.html");
    } else if ("copyrights".equals(preference.getKey())) {
      intent = new Intent(activity, HtmlActivity.class)
          .putExtra("url", "file:///android_asset/copyrights.html");
    } else if ("oss_licenses".equals(preference.getKey()) && ossLicensesActivity != null) {
      intent = new Intent(activity, ossLicensesActivity);
    } else if (preference == loggingPreference) {
      AppSettings.debugFlags.enabled = loggingPreference.isChecked();
    }
    else if (preference == sendLogPreference) {
      requestSendLog();
    }
    else {
      return false;
    }

    if (intent != null) {
      try {
        startActivity(intent);
      }
      catch (ActivityNotFoundException anf) {
        AppSettings.makeToast(activity,
            getString(AboutStringResIds.activityNotFound, preference.Y()), Toast.LENGTH_LONG).show();
      }
      return true;
    } else {
      return false;
    }
  }

  protected void requestSendLog() {
    final Activity activity = r();

    // Debug builds and a remembered password skip the dialog.
    if (AppSettings.isDebug || preferences.getBoolean("sendlog_password_entered", false)) {
      sendSupportLog();
    }
    else {
      final View view = LayoutInflater.from(activity)
          .inflate(AboutLayoutResIds.passwordDialog, null);

      new AboutDialogBuilder(activity).setView(view)
          .p(AboutStringResIds.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int wichButton) {
              EditText password = view.findViewById(AboutViewIds.passwordField);
              // Spaces are removed before comparing, so "ab cd" matches a password "abcd".
              if (password.getText().toString().replace(" ", "").equals(getString(AboutStringResIds.sendLogPassword))) {
                sendSupportLog();
                dlg.dismiss();
                // Only ask once.
                preferences.edit().putBoolean("sendlog_password_entered", true).apply();
              } else {
                Toast toast = AppSettings.makeToast(activity,
                    AboutStringResIds.wrongPassword,
                    Toast.LENGTH_SHORT);
                // A wrong entry only shows the toast, 30 pixels above the bottom, and stores
                // nothing.
                toast.setGravity(Gravity.BOTTOM, 0, 30);
                toast.show();
              }
              password.requestFocus();
            }
          })
          .j(AboutStringResIds.cancel, null)
          .show();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (debugFlags.enabled)
      Log.d(TAG, "Fragment.onCreate");

    getPreferenceManager().q(AppSettings.preferencesResId);
    // Read from the application context; it holds the send-log password flag that P0 and
    // requestSendLog check.
    preferences = AppSettings.getPreferences(r().getApplicationContext());

    if (AppSettings.isDebug && getClass().getSimpleName().equals("BaseAboutFragment")) {
      throw new AssertionError("Instantiating BaseAboutFragment directly. Did you forget to create an about_fragment.xml?");
    }
  }
}
