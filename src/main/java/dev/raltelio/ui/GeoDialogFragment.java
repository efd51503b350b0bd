/*
 * Dialog that titles itself with the app name and version, hides the shared button row, and shows
 * the footer with a close button and fixed text. show creates the dialog and adds it at once under
 * the tag "GeoDialogFragment". It then places a new instance of the given fragment class into the
 * R.id.content container through the dialog's child fragment manager.
 */
package dev.raltelio.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import databinding.DialogBinding;
import dev.raltelio.BaseApplication;
import com.alrovik.moon.android.R;

public final class GeoDialogFragment extends BaseDialogFragment {

    public static final Companion Companion = new Companion();
    private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.debugState;

    private static final void onDismissClick(GeoDialogFragment fragment, View view) {
        fragment.dismiss();
    }

    public static final void show(AppCompatActivity activity, Class innerClass) {
        Companion.show(activity, innerClass);
    }

    @Override // dev.raltelio.ui.BaseDialogFragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super inflates and stores the binding, which setTitle and getBinding below need.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (debugFlags.enabled) {
            Log.d("GeoDialogFragment", "onCreateView");
        }
        // The title text comes from BaseAboutFragment.getAppNameAndVersion, so it matches that
        // helper's format.
        String title = BaseAboutFragment.getAppNameAndVersion(getActivity());
        setTitle(title);
        DialogBinding binding = getBinding();
        if (binding != null) {
            // The optional view takes no space in the footer.
            binding.buttons.getRoot().setVisibility(View.GONE);
            binding.footer.getRoot().setVisibility(View.VISIBLE);
            binding.footer.optionalView.setVisibility(View.GONE);
            final GeoDialogFragment geoDialogFragment = this;
            binding.footer.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onDismissClick(geoDialogFragment, view);
                }
            });
            binding.footer.footerText.setText(R.string.geo_footer_text);
        }
        return root;
    }

    public static final class Companion {
        private Companion() {
        }

        public final void show(AppCompatActivity activity, Class innerClass) {
            try {
                GeoDialogFragment fragment = new GeoDialogFragment();
                // showNow adds the fragment immediately rather than queueing the transaction. That
                // way the fragment is attached when getChildFragmentManager, which requires an
                // attached fragment, runs on the next line.
                fragment.showNow(activity.getSupportFragmentManager(), "GeoDialogFragment");
                // innerClass needs a public no-argument constructor and must be a Fragment;
                // otherwise the reflection or cast error goes to the catch. This child commit is
                // queued, not immediate.
                fragment.getChildFragmentManager().beginTransaction().replace(R.id.content, (Fragment) innerClass.newInstance()).commit();
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        // Passes checked exceptions from newInstance() on without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call site and the cast is erased, so the
            // original throwable leaves unchanged. The return type lets callers write throw
            // rethrow(e).
            throw (T) thrown;
        }
    }
}
