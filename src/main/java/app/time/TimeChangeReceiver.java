/*
 * Listens for system clock, tick and time-zone broadcasts and forwards them to one listener. The
 * constructor builds an IntentFilter from the flag bits, startListening registers this receiver
 * with that filter on a given Context, and stopListening unregisters it. onReceive passes the
 * three time actions on to the listener with an empty Bundle. Registration and unregistration
 * errors are swallowed, so callers get no signal when either step fails.
 */
package app.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import dev.raltelio.BaseApplication;

public class TimeChangeReceiver extends BroadcastReceiver {
    public static final Companion companion = new Companion(null);
    private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.debugState;
    private static String logTag = "TimeChangeReceiver";
    private final int filterFlags;
    private final IntentFilter intentFilter;
    private final TimeChangeListener listener;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    public interface TimeChangeListener {
        void onTimeChanged(String action, Bundle bundle);

        public static abstract class TimeChangeListenerDefaults {
            /**
             * Kotlin default-argument bridge: bit 2 in mask means the caller left out the bundle,
             * which is then replaced by Bundle.EMPTY. A non-null handler means a super call, which
             * this bridge refuses.
             */
            public static void onTimeChanged$default(TimeChangeListener timeChangeListener, String action, Bundle bundle, int mask, Object handler) {
                if (handler != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onTimeChanged");
                }
                if ((mask & 2) != 0) {
                    bundle = Bundle.EMPTY;
                    Intrinsics.checkNotNullExpressionValue(bundle, "EMPTY");
                }
                timeChangeListener.onTimeChanged(action, bundle);
            }
        }
    }

    public TimeChangeReceiver(TimeChangeListener timeChangeListener, int flags) {
        this.filterFlags = flags;
        IntentFilter intentFilter = new IntentFilter();
        this.intentFilter = intentFilter;
        // bit 1: clock changes, bit 2: time zone changes
        if ((flags & 1) > 0) {
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
        }
        if ((flags & 2) > 0) {
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        }
        this.listener = timeChangeListener;
    }

    public void startListening(Context context) {
        if (debugFlags.enabled) {
            Log.d(logTag, "startListening");
        }
        // Registers only when the filter holds at least one action and a Context was given; any
        // exception from registerReceiver is dropped and is logged only when debug logging is on.
        if (this.intentFilter.actionsIterator().hasNext() && context != null) {
            try {
                context.registerReceiver(this, this.intentFilter);
            } catch (Exception e) {
                if (debugFlags.enabled) {
                    Log.e(logTag, "startListening failed: ", e);
                }
            }
        }
    }

    public void stopListening(Context context) {
        if (debugFlags.enabled) {
            Log.d(logTag, "onStop");
        }
        // There is no check here on whether startListening actually registered, so an unregistered
        // receiver reaches the catch below; calling this twice ends the same way.
        if (context != null) {
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (debugFlags.enabled) {
            Log.d(logTag, "onReceive " + intent.getAction());
        }
        String action = intent.getAction();
        // Only these three actions reach the listener, whatever else the receiver may be
        // registered for; a null action matches none of them.
        if (Intrinsics.areEqual(Intent.ACTION_TIME_CHANGED, action) || Intrinsics.areEqual(Intent.ACTION_TIME_TICK, action) || Intrinsics.areEqual(Intent.ACTION_TIMEZONE_CHANGED, action)) {
            TimeChangeListener timeChangeListener = this.listener;
            if (timeChangeListener != null) {
                // Mask 2 stands for the omitted bundle, so the listener always gets Bundle.EMPTY
                // here rather than the intent's extras.
                TimeChangeListener.TimeChangeListenerDefaults.onTimeChanged$default(timeChangeListener, action, null, 2, null);
            }
        }
    }
}
