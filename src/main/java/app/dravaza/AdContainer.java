/*
 * Frame layout that, when inflated, builds one Mobile Ads banner inside itself, sizes it from a
 * styled attribute, initializes the SDK and requests an ad at once. The two shorter constructors
 * chain into the four-argument one with zero style values, so all setup happens there.
 */
package app.dravaza;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.alrovik.moon.android.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import dev.raltelio.BaseApplication;

public final class AdContainer extends FrameLayout {

    // constructors ------------------------------------------------------------------------------

    public AdContainer(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdContainer, defStyle, defStyleRes);
        // Index 0 of the AdContainer styleable; when the attribute is absent the size falls back
        // to "BANNER".
        String adSize = typedArray.getString(0);
        if (adSize == null) {
            adSize = "BANNER";
        }
        // Recycled as soon as the string is read; the TypedArray must not be touched after this.
        typedArray.recycle();
        if (debugFlags.enabled) Log.d("AdContainer","ctor, adSize = " + adSize);

        AdView banner = new AdView(context);
        banner.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
        // Any unrecognized value, for example "MEDIUM", ends in the standard BANNER size.
        banner.setAdSize(
                adSize.equals("SMART_BANNER") ? AdSize.SMART_BANNER :
                adSize.equals("LARGE_BANNER") ? AdSize.LARGE_BANNER :
                /* default */                   AdSize.BANNER);
        addView(banner);

        // The SDK is initialized on each construction, before the first loadAd call below.
        MobileAds.initialize(context);

        AdRequest request = new AdRequest.Builder()
                .build();
        banner.loadAd(request);
    }

    public AdContainer(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public AdContainer(Context context, AttributeSet attrs) {
        this(context, attrs,0 /*no style defined*/);
    }

    private static final BaseApplication.LoggingConfig debugFlags =
            PagerBase.Companion.getDebugFlags();
}
