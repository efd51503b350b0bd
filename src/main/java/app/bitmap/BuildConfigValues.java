/*
 * Reads constants from the BuildConfig class by reflection, once, when this class is initialized,
 * and exposes them as static finals. Every lookup goes through readField, which gives null on any
 * failure. The boolean and int loaders turn null or a value of the wrong type into false or
 * Integer.MIN_VALUE.
 */
package app.bitmap;

import com.alrovik.moon.android.BuildConfig;

import java.lang.reflect.Field;

public abstract class BuildConfigValues {
    private static Object readField(String fieldName) {
        try {
            Field field = BuildConfig.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            // The field is static, so no instance is passed. A missing field reaches the catch and
            // yields null.
            return field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean loadDebugFlag() {
        Object debugFlag = readField("DEBUG");
        return debugFlag instanceof Boolean && (Boolean) debugFlag;
    }

    private static int loadVersionCode() {
        Object versionCode = readField("VERSION_CODE");
        return (versionCode instanceof Integer) ? (Integer) versionCode : Integer.MIN_VALUE;
    }

    public static final boolean debug = loadDebugFlag();
    public static final String applicationId = (String) readField("APPLICATION_ID");
    public static final String buildType = (String) readField("BUILD_TYPE");
    public static final String flavor = (String) readField("FLAVOR");
    public static final int versionCode = loadVersionCode();
    public static final String versionName = (String) readField("VERSION_NAME");
}
