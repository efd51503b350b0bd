package testing;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Play services read the manifest's version once per JVM and keep it in a static cache. The
 * application's first-run thread of an earlier test can outlive that test; its read then fails and
 * leaves 0 cached, after which every location lookup throws. Tests that reach the location code
 * put the manifest's value back first.
 */
public final class PlayServices {
    public static void readManifest(Context context) throws Exception {
        int version = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getInt("com.google.android.gms.version");
        Class<?> cache = Class.forName("com.google.android.gms.common.internal.zzah");
        ReflectionHelpers.setStaticField(cache, "zzd", version);
        ReflectionHelpers.setStaticField(cache, "zzb", true);
    }
}
