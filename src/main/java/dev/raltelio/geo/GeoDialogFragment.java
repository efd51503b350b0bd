/*
 * Shows a location settings fragment inside a dialog that cannot be cancelled and has positive and
 * negative buttons. Companion.show may first request fine-location permission. It then shows the
 * dialog synchronously and places a new instance of the given fragment class in the content area.
 * If that child is a GeoSettingsFragment, onAttachFragment keeps it, and onClick uses it to cancel
 * its background work. On positive, onClick also saves the fragment's preferences before
 * dismissing.
 */
package dev.raltelio.geo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.CancellationException;

import databinding.DialogBinding;
import dev.raltelio.BaseApplication;
import dev.raltelio.PermissionRequestor;
import dev.raltelio.ui.BaseDialogFragment;
import kotlinx.coroutines.Job;
import com.alrovik.moon.android.R;
import app.bitmap.MiscUtils;

/**
 * Show a dialog containing a Fragment.
 */
public final class GeoDialogFragment
        extends BaseDialogFragment
        implements View.OnClickListener {

    private static final BaseApplication.LoggingConfig debug = BaseApplication.debugState;

    /**
     * Stays null until a GeoSettingsFragment child attaches. Without it, onClick only dismisses.
     */
    @Nullable
    private GeoSettingsFragment settingsFragment;

    public GeoDialogFragment() {
        super();
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Children of other types attach without being tracked.
        if (childFragment instanceof GeoSettingsFragment) {
            settingsFragment = (GeoSettingsFragment)childFragment;
            if (settingsFragment != null)
                settingsFragment.setEmbedded(true);
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if (debug.enabled)
            Log.d("GeoDialogFragment", "onCreateView");

        // Back press and outside touches do not close the dialog, so the buttons are the only way
        // out.
        setCancelable(false);
        setTitleRes(R.string.geo_dialog_title);

        final DialogBinding binding = getBinding();
        if (binding != null) {
            binding.buttons.neutralButton.setVisibility(View.GONE);
            binding.buttons.positiveButton.setOnClickListener(this);
            binding.buttons.negativeButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(@Nullable View view) {
        // Every click first cancels a pending geocode. Positive saves and stops the preferences.
        // Negative also cancels the place job. A null view or any other id only cancels the
        // geocode. dismiss() runs in every case, even without a settings fragment.
        final GeoSettingsFragment settings = settingsFragment;
        if (settings != null) {
            final MiscUtils.BackgroundTask task = settings.getGeocodeTask();
            if (task != null)
                task.cancel(true);

            // Boxing lets a null view be told apart from every real id.
            final Integer id = view != null ? view.getId() : null;
            if (id == null || id != R.id.positive_button) {
                if (id != null && id == R.id.negative_button) {
                    final Job placeJob = settings.getPlaceJob();
                    if (placeJob != null)
                        placeJob.cancel((CancellationException) null);
                }
            } else {
                settings.savePreferenceData();
                settings.onPreferencesStopped();
            }
        }
        dismiss();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * innerClass must be a Fragment with a public no-argument constructor. Otherwise
         * newInstance or the cast throws after the dialog is already shown, and the error is
         * rethrown unchanged.
         */
        public final void show(@NotNull FragmentActivity activity,
                               @NotNull Class<?> innerClass) {
            try {
                // Permission is requested only when it is not granted and no rationale is due. The
                // dialog is shown in every case.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                        !PermissionRequestor.helper.shouldShowRationaleForContext(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Ask for fine location permission.
                    DeviceLocation.requestPermission(activity);
                }

                final GeoDialogFragment dlg = new GeoDialogFragment();
                // showNow commits at once, so the dialog's child fragment manager is usable on the
                // next line.
                dlg.showNow(activity.getSupportFragmentManager(), "GeoDialogFragment");
                dlg.getChildFragmentManager().beginTransaction()
                        .replace(R.id.content, (Fragment) innerClass.newInstance())
                        .commit();
            } catch (Throwable thrown) {
                // rethrow never returns. Writing throw marks that the catch block cannot complete
                // normally.
                throw rethrow(thrown);
            }
        }

        // Rethrows checked exceptions from newInstance() without declaring them.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // At the call site T is inferred as RuntimeException. The cast therefore does nothing
            // at run time, and the original Throwable, checked or not, propagates unwrapped.
            throw (T) thrown;
        }
    }

    public static final Companion companion = new Companion();
}
