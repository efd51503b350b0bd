/*
 * Counts a permission request and starts it: the counter for the given permission grows by one,
 * then the whole permission array is requested with that permission's request code. As a
 * one-argument Kotlin function, invoke does the same for a String argument.
 */
package name.raltelio.common;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PermissionRetryCallback extends Lambda implements Function1 {

    final ContextHolder settings;
    final Activity activity;
    final String[] permissions;


    PermissionRetryCallback(ContextHolder holder, Activity host, String[] permissionNames) {
        super(1);
        settings = holder;
        activity = host;
        permissions = permissionNames;
    }

    public final void recordAndRequest(final String permission) {
        settings.increment("permission_request_count_" + permission);
        activity.requestPermissions(permissions, PermissionRequestor.Companion.requestCodeFor(permission));
    }

    @Override
    public Object invoke(Object obj) {
        recordAndRequest((String) obj);
        return Unit.INSTANCE;
    }
}
