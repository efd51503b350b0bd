/*
 * Resolves the attribute against the context's theme. It returns the attribute id itself when the
 * attribute resolves to a resource, otherwise the given default.
 */
package app.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public abstract class ThemeUtils {
    public static int resolveThemeAttr(Context context, int attr, int def) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        return (typedValue.resourceId != 0) ? attr : def;
    }
}
