package com.syvorio.android.util.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a static method found through Reflection.staticMethod. An unchecked exception thrown by
 * the method comes through as it is; anything else is wrapped in an IllegalStateException.
 */
public final class MethodInvoker<T> {
    private final Method mMethod;

    MethodInvoker(Method method) {
        mMethod = method;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object... args) {
        try {
            // The receiver is null because the method is static. The args must fit the parameter
            // types; if they don't, the IllegalArgumentException passes through unwrapped.
            return (T) mMethod.invoke(null, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to invoke " + mMethod.getName(), e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Rethrown unwrapped so callers see the method's own RuntimeException rather than an
            // InvocationTargetException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("Unable to invoke " + mMethod.getName(), cause);
        }
    }
}
