/*
 * Declares the CLIENT_TELEMETRY feature at version 1 and exposes it as a one-element array.
 */
package ipc.binder;

import com.google.android.gms.common.Feature;

public abstract class TelemetryFeatures {

    public static final Feature CLIENT_TELEMETRY_FEATURE = new Feature(
            "CLIENT_TELEMETRY", 1L);

    public static final Feature[] FEATURES = {
        CLIENT_TELEMETRY_FEATURE
    };
}
