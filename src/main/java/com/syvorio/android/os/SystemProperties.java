/*
 * Reads Android system properties by calling the platform's android.os.SystemProperties class
 * through reflection. Each public getter forwards to a private helper that builds a MethodInvoker
 * for the matching static method on first use and keeps it in a static field. As a result, class
 * loading and method resolution happen on the first call for each signature, and later calls only
 * invoke.
 */
package com.syvorio.android.os;

import com.syvorio.android.util.reflect.MethodInvoker;
import com.syvorio.android.util.reflect.Reflection;

public class SystemProperties {
    public static String get(String key) {
        return systemPropertiesGet(key);
    }

    public static String get(String key, String defValue) {
        return systemPropertiesGet(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return systemPropertiesGetBoolean(key, defValue);
    }

    // /////////// use reflection
    private static Class<?> loadSystemPropertiesClass() {
        return Reflection.type("android.os.SystemProperties").load();
    }

    /**
     * Cached invoker for get(String); stays null until the first lookup.
     */
    static MethodInvoker<String> mSystemPropertiesGet;

    private static String systemPropertiesGet(String key) {
        if (mSystemPropertiesGet == null) {
            Class<?> cls = loadSystemPropertiesClass();
            mSystemPropertiesGet = Reflection.staticMethod("get").withReturnType(String.class).withParameterTypes(String.class).in(cls);
        }
        return mSystemPropertiesGet.invoke(key);
    }

    static MethodInvoker<String> mSystemPropertiesGetDef;

    private static String systemPropertiesGet(String key, String def) {
        if (mSystemPropertiesGetDef == null) {
            Class<?> cls = loadSystemPropertiesClass();
            mSystemPropertiesGetDef = Reflection.staticMethod("get").withReturnType(String.class).withParameterTypes(String.class, String.class).in(cls);
        }
        return mSystemPropertiesGetDef.invoke(key, def);
    }

    static MethodInvoker<Boolean> mSystemPropertiesGetBoolean;

    private static boolean systemPropertiesGetBoolean(String key, boolean def) {
        if (mSystemPropertiesGetBoolean == null) {
            Class<?> cls = loadSystemPropertiesClass();
            // The primitive boolean.class parameter and return type match the platform signature
            // getBoolean(String, boolean); the boxed result is unboxed on return.
            mSystemPropertiesGetBoolean = Reflection.staticMethod("getBoolean").withReturnType(boolean.class).withParameterTypes(String.class, boolean.class)
                    .in(cls);
        }
        return mSystemPropertiesGetBoolean.invoke(key, def).booleanValue();
    }
}
