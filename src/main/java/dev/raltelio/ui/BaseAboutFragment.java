/*
 * Builds an about screen from the about preference XML and is meant to be subclassed.
 * onCreatePreferences loads the entries, fills the build id as versionCode/install channel/build
 * type, and removes entries whose content is unavailable, disabled by resources, outside an
 * English locale, or listed in hiddenPreferenceKeys. onStart then rebuilds supportInfo, a plain
 * text block of app and device details that also fills the matching entry summaries; that block
 * goes into the support email and into the log sent by LogSender. onPreferenceTreeClick maps entry
 * keys to activities, to the logging toggle, or to the password-guarded log upload.
 */
package dev.raltelio.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import dev.raltelio.BaseApplication;
import dev.raltelio.Loggable;

import com.alrovik.moon.android.R;
import app.store.StoreChannel;
import app.ui.MessageDialogBuilder;
import app.bitmap.BuildConfigValues;
import app.bitmap.LogSender;
import app.bitmap.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class BaseAboutFragment extends PreferenceFragmentCompat {

	private static String logTag = BaseAboutFragment.class.getSimpleName();
	private static final BaseApplication.LoggingConfig debugConfig = BaseApplication.debugState;

	protected SharedPreferences prefs;
	private Class ossLicensesActivity;
	protected CheckBoxPreference loggingPreference;
	protected Preference sendLogPreference;
	/**
	 * Rebuilt on every onStart and null until the first one; passed as-is into the support email
	 * intent and the log upload.
	 */
	protected StringBuilder supportInfo;
	protected String installSource;
	protected PackageInfo packageInfo;
	/**
	 * Preference keys a subclass wants left out: each is removed from the screen in
	 * onCreatePreferences and its line is skipped in supportInfo in onStart. It is a raw List that
	 * onCreatePreferences casts to List<String>.
	 */
	protected List hiddenPreferenceKeys = new ArrayList();
	/**
	 * Stays null if the package lookup in onCreatePreferences fails, in which case supportInfo
	 * prints "null" as the app version.
	 */
	protected String versionInfo = null;

	private static boolean isEnglishLocale() {
		if (BaseApplication.sdkVersion < Build.VERSION_CODES.N) {
			return Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage());
		} else {
			LocaleList locales = LocaleList.getDefault();
			for (int i = 0; i < locales.size(); i++) {
				if ("en".equals(locales.get(i).getLanguage())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Joins the app name and versionName with a space, so a name X and version 2.1 give "X 2.1";
	 * if the package lookup fails it returns the name alone.
	 */
	static String getAppNameAndVersion(Context ctx) {
		PackageManager manager = ctx.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(ctx.getPackageName(), 0);
			String formatter = "%s %s";
			return String.format(formatter, ctx.getString(R.string.app_name), info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return ctx.getString(R.string.app_name);
		}
	}

	/**
	 * Starts LogSender with the current supportInfo and the package name, so supportInfo must
	 * already have been built by onStart.
	 */
	protected void sendSupportLog() {
		LogSender logSender = new LogSender(getActivity());
		logSender.execute(supportInfo, getActivity().getPackageName());
	}

	/**
	 * The dialog is skipped when logging is on for this build or when the correct password was
	 * entered once before, because that success is stored in prefs under sendlog_password_entered
	 * and survives restarts.
	 */
	protected void promptPasswordAndSend() {
		final Activity activity = getActivity();
		if (!BaseApplication.loggingEnabled && !prefs.getBoolean("sendlog_password_entered", false)) {
			final View view = LayoutInflater.from(activity).inflate(R.layout.password_dialog, null);
			new MessageDialogBuilder(activity)
				.setView(view)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText editPassword = (EditText) view.findViewById(R.id.password);
						String password = editPassword.getText().toString();
						// Spaces are stripped before comparing, so a password typed with spaces
						// still matches.
						password = password.replace(" ", "");

						if (password.equals(getString(R.string.send_log_password))) {
							sendSupportLog();
							dialog.dismiss();
							// Persisting the flag unlocks later sends without the dialog and
							// switches the send_log summary on the next onResume.
							prefs.edit().putBoolean("sendlog_password_entered", true).apply();
						} else {
							Toast toast = BaseApplication.makeToast(activity, R.string.wrong_password, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.BOTTOM, 0, 30);
							toast.show();
						}
						editPassword.requestFocus();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			return;
		}
		sendSupportLog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debugConfig.enabled) { Log.d(logTag, "Fragment.onCreate"); }
		getPreferenceManager().setSharedPreferencesMode(BaseApplication.preferencesMode);
		// prefs is assigned only here, after super.onCreate, so onCreatePreferences, which
		// super.onCreate runs, cannot use it.
		prefs = BaseApplication.getPreferences(getActivity().getApplicationContext());

		// Only in logging builds, a runtime class whose simple name is BaseAboutFragment fails
		// fast with an AssertionError.
		if (BaseApplication.loggingEnabled) {
			if (this.getClass().getSimpleName().equals("BaseAboutFragment")) {
				throw new AssertionError("Instantiating BaseAboutFragment directly. Did you forget to create an about_fragment.xml?");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// sendLogPreference is set in onStart, which runs before onResume; on ARC devices it is
		// not assigned there and this step is skipped.
		if (sendLogPreference != null) {
			sendLogPreference.setSummary((prefs.getBoolean("sendlog_password_entered", false)) ?
				R.string.send_log_summary_unlocked : R.string.send_log_summary_locked);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (debugConfig.enabled) { Log.d(logTag, "Fragment.onStart"); }

		// Rebuilt from scratch on each start so values such as the launcher or time zone are
		// current; tabs pad each label so the values line up in plain text.
		supportInfo = new StringBuilder("\n\n________________________\n")
		.append("SUPPORT INFORMATION")
		.append('\n')
		.append("App version:").append("\t\t").append(versionInfo).append('\n');

		// Each block below adds a line to supportInfo and sets the same value as the summary of
		// the entry with that key, if the entry exists; a key in hiddenPreferenceKeys skips both.
		if (!hiddenPreferenceKeys.contains("os_version")) {
			String s = Build.VERSION.RELEASE + " (SDK " + BaseApplication.sdkVersion + ")";
			supportInfo.append("OS version:").append("\t\t").append(s).append('\n');
			Preference p = findPreference("os_version");
			if (p != null) {
				p.setSummary(s);
			}
		}

		if (!hiddenPreferenceKeys.contains("device_name")) {
			supportInfo.append("Device:").append("\t\t\t\t").append(Build.MODEL).append('\n');
			Preference p = findPreference("device_name");
			if (p != null) {
				p.setSummary(Build.MODEL);
			}
		}

		String launcherPackage = PrefUtils.getHomePackage(requireContext());

		if (!hiddenPreferenceKeys.contains("launcher_pkg")) {
			supportInfo.append("Launcher:").append("\t\t\t").append(launcherPackage).append('\n');
			Preference p = findPreference("launcher_pkg");
			if (p != null) {
				p.setSummary(launcherPackage);
			}
		}

		if (!hiddenPreferenceKeys.contains("heap")) {
			// maxMemory is in bytes, and dividing by 0x100000 (1,048,576) truncates to whole
			// megabytes, so 268,435,456 bytes gives "256MB".
			long heapSize = Runtime.getRuntime().maxMemory() / 0x100000;
			String s = heapSize + "MB";

			supportInfo.append("VM heap:").append("\t\t\t").append(s).append('\n');
			Preference p = findPreference("heap");
			if (p != null) {
				p.setSummary(s);
			}
		}

		if (!hiddenPreferenceKeys.contains("system_tz_version")) {
			supportInfo.append("tz version:").append("\t\t").append(TimeUtils.getTimeZoneDatabaseVersion()).append('\n');
			Preference p = findPreference("system_tz_version");
			if (p != null) {
				p.setSummary(TimeUtils.getTimeZoneDatabaseVersion());
			}
		}

		if (!hiddenPreferenceKeys.contains("system_tz")) {
			supportInfo.append("OS zone:").append("\t\t\t").append(TimeZone.getDefault().getID()).append('\n');
			Preference p = findPreference("system_tz");
			if (p != null) {
				p.setSummary(TimeZone.getDefault().getID());
			}
		}

		if (!hiddenPreferenceKeys.contains("cpu")) {
			supportInfo.append("CPU:").append("\t\t\t\t").append(Build.CPU_ABI).append('\n');
			Preference p = findPreference("cpu");
			if (p != null) {
				p.setSummary(Build.CPU_ABI);
			}
		}

		// The package name only goes to the summary; it is not added to supportInfo.
		if (!hiddenPreferenceKeys.contains("package_name")) {
			Preference p1 = findPreference("package_name");
			if (p1 != null) {
				p1.setSummary(getActivity().getPackageName());
			}
		}

		// On ARC devices the logging entries are not looked up here, so their fields are not
		// assigned and the send_log summary update in onResume is skipped.
		if (!BaseApplication.isArcDevice) {
			sendLogPreference = findPreference("send_log");
			loggingPreference = (CheckBoxPreference) findPreference("enable_logging");
			// The checkbox mirrors the shared debug state each time the screen starts.
			loggingPreference.setChecked(debugConfig.enabled);
		}
	}

	/**
	 * Returns true only when an intent was built, whether it launched or failed with a toast; the
	 * logging toggle and send-log branches build no intent and return false.
	 */
	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		if (debugConfig.enabled) { Log.d(logTag, "Fragment.onPreferenceTreeClick"); }
		final FragmentActivity activity = getActivity();
		Intent intent = null;

		if ("website".equals(preference.getKey())) {
			String s = getString(R.string.website_host);
			if (!s.endsWith(".app")) {
				s = "http://" + s;
			} else {
				s = "https://" + s;
			}
			s += "?utm_source=" + getActivity().getPackageName() + "&utm_campaign=about";
			intent = new Intent(Intent.ACTION_VIEW)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setData(Uri.parse(s));
		} else if ("privacy_policy".equals(preference.getKey())) {
			intent = new Intent(activity, HtmlActivity.class)
				.setData(Uri.parse("file:///android_asset/privacy_policy.html"));
		} else if ("email".equals(preference.getKey())) {
			// The email body carries supportInfo as built in the last onStart.
			intent = LogSender.companion.buildEmailIntent(activity,
				getString(R.string.support_email),
				getString(R.string.support_subject) + " query",
				supportInfo
			);
		} else if ("permissions".equals(preference.getKey())) {
			intent = new Intent(activity, HtmlActivity.class)
				.setData(Uri.parse("file:///android_asset/permissions.html"));
		} else if ("copyrights".equals(preference.getKey())) {
			intent = new Intent(activity, HtmlActivity.class)
				.setData(Uri.parse("file:///android_asset/copyrights.html"));
		} else if ("oss_licenses".equals(preference.getKey()) && ossLicensesActivity != null) {
			// ossLicensesActivity is non-null only when onCreatePreferences kept the oss_licenses
			// entry.
			intent = new Intent(activity, ossLicensesActivity);
		} else if (preference == loggingPreference) {
			// The checkbox has already toggled when this runs, so isChecked is the new state; it
			// is written to both Loggable.debugLogging and BaseApplication.debugState.enabled.
			Loggable.debugLogging = BaseApplication.debugState.enabled = loggingPreference.isChecked();
		} else if (preference == sendLogPreference) {
			promptPasswordAndSend();
		}
		if (intent != null) {
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				BaseApplication.makeToastText(activity
					, getString(R.string.no_activity_found, preference.getTitle())
					, Toast.LENGTH_LONG).show();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Runs from super.onCreate, before this class's own onCreate body and before onStart, so
		// versionInfo is set and the hidden keys are removed before supportInfo is first built.
		setPreferencesFromResource(R.xml.about, rootKey);

		// Close button in the header, if the layout has one
		final Activity activity = getActivity();
		final Resources resources = getResources();
		final View toolbar = activity.findViewById(R.id.close_button);
		if (toolbar != null) {
			toolbar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
			((TextView) activity.findViewById(R.id.close_text)).setText(R.string.close);
		}

		final View buttonsBottom = activity.findViewById(R.id.buttons_bottom);
		if (buttonsBottom != null) {
			// The host layout's bottom button bar is hidden while this screen shows.
			buttonsBottom.setVisibility(View.GONE);
		}

		boolean showTranslatedContent = isEnglishLocale();

		StoreChannel storeChannel = StoreChannel.getInstance(activity);
		// The install channel name feeds versionInfo.
		installSource = storeChannel.getChannelName();

		PackageManager pm = activity.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
			// For versionCode 42, a channel named store and build type release, versionInfo is
			// "42/store/release", with " DEBUG" appended in logging builds.
			versionInfo = String.valueOf(packageInfo.versionCode) +
					"/" + installSource +
					"/" + BuildConfigValues.buildType;
			if (BaseApplication.loggingEnabled) {
				versionInfo += " DEBUG";
			}
			findPreference("build_id").setSummary(versionInfo);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Preference changelogPref = findPreference("changelog");
		changelogPref.setTitle(getAppVersionLabel(activity));
		// An empty defaultStrings array makes the changelog entry link to the web changelog;
		// otherwise tapping it opens the dialog from createLicensesDialog.
		if (resources.getStringArray(R.array.defaultStrings).length == 0) {
			String url = getString(R.string.changelog_url);
			if (!url.isEmpty() && !url.contains("#")) {
				// Appends the first word of versionName as an anchor unless the URL is empty or
				// already has one, so ".../changes" with version "3.4 beta" becomes
				// ".../changes#3.4".
				url = url + "#" + packageInfo.versionName.split(" ")[0];
			}
			// Outside an English locale, or with no URL, the entry is removed rather than left
			// without an action.
			if (showTranslatedContent && !TextUtils.isEmpty(url)) {
				changelogPref.setIntent(
					new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				);
			} else {
				getPreferenceScreen().removePreference(changelogPref);
			}
		} else {
			changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					createLicensesDialog(activity).create().show();
					return false;
				}
			});
		}

		try {
			// Throwing here routes the Nook, BlackBerry and non-English cases into the same
			// removal as a missing permissions.html asset; opening and closing the asset only
			// checks that it exists.
			if (BaseApplication.isNookDevice
			|| BaseApplication.isBlackBerry
			|| !showTranslatedContent) {
				throw new Exception();
			}
			resources.getAssets().open("permissions.html").close();
		} catch (Exception e) {
			getPreferenceScreen().removePreference(findPreference("permissions"));
		}

		try {
			if (!showTranslatedContent) {
				throw new Exception();
			}
			resources.getAssets().open("copyrights.html").close();
		} catch (Exception e) {
			getPreferenceScreen().removePreference(findPreference("copyrights"));
		}

		PreferenceGroup root = getPreferenceScreen();
		// Removal is recursive, so hidden keys inside nested groups go too; it runs after the
		// fixed removals above.
		for (String key : (List<String>) hiddenPreferenceKeys) {
			root.removePreferenceRecursively(key);
		}

		try {
			// A false show_oss_licenses resource is turned into ClassNotFoundException so it
			// shares the removal path; when the entry is kept, the class is stored for
			// onPreferenceTreeClick.
			if (!resources.getBoolean(R.bool.show_oss_licenses)) {
				throw new ClassNotFoundException();
			}
			ossLicensesActivity = OssLicensesMenuActivity.class;
		}
		catch (ClassNotFoundException e) {
			getPreferenceScreen().removePreference(findPreference("oss_licenses"));
		}
	}

	// Returns the builder, not yet shown, or null when there are no entries.
	public static AlertDialog.Builder createLicensesDialog(final Activity activity) {
		// url is final so the neutral button's listener can capture it.
		final String url;
		String[] licenses = BaseApplication.from(activity).getDefaultStrings();

		if (licenses.length > 0) {
			SpannableStringBuilder licensesList = new SpannableStringBuilder();

			int gap = activity.getResources().getDimensionPixelOffset(R.dimen.bullet_gap);
			int bulletStartIndex = 0;
			// Each entry plus its newline gets its own BulletSpan starting where the previous one
			// ended, so entries "a" and "b" give "a\nb\n" with spans 0 to 2 and 2 to 4.
			for (String license : licenses) {
				licensesList.append(license).append('\n');
				int bulletEndIndex = licensesList.length();
				licensesList.setSpan(new BulletSpan(gap), bulletStartIndex, bulletEndIndex, 0);
				bulletStartIndex = bulletEndIndex;
			}
			String title = getAppVersionLabel(activity);
			AlertDialog.Builder builder = new MessageDialogBuilder(activity)
				.setTitle(title)
				.setMessage(licensesList)
				.setNegativeButton(R.string.close, null);
			url = activity.getString(R.string.changelog_url);
			// The full-changelog button appears only in an English locale with a non-empty
			// changelog_url, and it opens the URL without a version anchor.
			if (isEnglishLocale() && !TextUtils.isEmpty(url)) {
				builder.setNeutralButton(activity.getString(R.string.full_changelog)
					, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					});
			}
			return builder;
		}
		return null;
	}

	// Falls back to the installed version name when no override string is set.
	public static String getAppVersionLabel(Context context) {
		// A non-empty version_override wins; otherwise the first space-separated word of
		// versionName is used, so "3.4 beta" gives "3.4", and a failed lookup leaves the empty
		// string to be formatted.
		String version = context.getString(R.string.version_override);
		if (version.isEmpty()) {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				version = packageInfo.versionName.split(" ")[0];
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return context.getString(R.string.version_label, version);
	}
}
