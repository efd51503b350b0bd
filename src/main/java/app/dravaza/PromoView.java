/*
 * Layout that decides each time it is attached whether to show a promotion for another app. It
 * hides itself when either of two packages is installed, on screens not marked tall, in a Korean
 * locale, or when the store channel builds no intent. Otherwise it becomes a click target that
 * opens the store listing.
 */
package app.dravaza;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alrovik.moon.android.R;

import dev.raltelio.BaseApplication;

import java.util.Locale;

import kotlin.collections.ArraysKt;

import app.store.StoreChannel;

public final class PromoView extends RelativeLayout {

    public PromoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        String[] installers = new String[]{"google","amazon"};

        // hide if the clock app or its license is installed, show otherwise
        final String dcLicense = "com.daylightclock.android.license";
        final String dcPackage = "com.daylightclock.android";

        // getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
        // next line means it is installed.
        try {
            getContext().getPackageManager().getPackageInfo(dcPackage, 0);
            setVisibility(GONE); // it IS installed, remove this
            return;
        } catch (PackageManager.NameNotFoundException notFound) {
            /* ignore */
        }
        try {
            getContext().getPackageManager().getPackageInfo(dcLicense, 0);
            setVisibility(GONE); // it IS installed, remove this
            return;
        } catch (PackageManager.NameNotFoundException notFound) {
            /* ignore */
        }
        // "ko" is the Korean language code of the default locale.
        if (!getResources().getBoolean(R.bool.is_tall)
                || "ko".equals(Locale.getDefault().getLanguage())) {
            setVisibility(GONE);
            return;
        }

        StoreChannel channel = StoreChannel.factory.createChannel(getContext());
        // On the paid package, or when the channel name is not in installers, the license package
        // is targeted; for example the free app on the "google" channel targets dcPackage.
        Intent storeIntent = channel.buildStoreIntent(
                getContext().getPackageName().equals("com.alrovik.moon.pro.android")
                        || !ArraysKt.contains(installers, channel.getChannelName())
                        ? dcLicense
                        : dcPackage
        );

        if (storeIntent == null) {
            setVisibility(GONE);
        } else {
            PromoView promoView = this;
            // The listener captures storeIntent, and adding the same flag on every click leaves
            // the intent's flags unchanged after the first.
            setOnClickListener(v -> {
                storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                try {
                    promoView.getContext().startActivity(storeIntent);
                } catch (Exception ex) {
                    BaseApplication.makeToast(promoView.getContext(), R.string.no_market, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    public PromoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
