/*
 * Builds reflective look-ups one step at a time. type wraps a class name that load resolves with
 * Class.forName. staticMethod starts a chain that takes a method name, then a return type, then
 * optional parameter types, and in(target) resolves the chain to a MethodInvoker. Each step
 * returns a new holder except withParameterTypes, which changes and returns the same object, so
 * the return type must come before the parameter types and in must come last.
 */
package com.syvorio.android.util.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Fluent reflective look-ups, e.g.
 * {@code Reflection.staticMethod("get").withReturnType(String.class).withParameterTypes(String.class).in(cls)}.
 * A class or method that can't be found throws an IllegalStateException.
 */
public final class Reflection {

    /**
     * Only the static factories below create holders, so this class is never instantiated.
     */
    private Reflection() {
    }

    public static TypeName type(String name) {
        return new TypeName(name);
    }

    public static StaticMethodName staticMethod(String name) {
        return new StaticMethodName(name);
    }

    public static final class TypeName {
        private final String mName;

        TypeName(String name) {
            mName = name;
        }

        public Class<?> load() {
            try {
                return Class.forName(mName);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unable to load class " + mName, e);
            }
        }
    }

    public static final class StaticMethodName {
        private final String mName;

        StaticMethodName(String name) {
            mName = name;
        }

        public <T> StaticMethodReturnType<T> withReturnType(Class<T> type) {
            return new StaticMethodReturnType<T>(mName, type);
        }
    }

    public static final class StaticMethodReturnType<T> {
        private final String mName;
        private final Class<T> mReturnType;
        /**
         * Starts as an empty array, so a chain without withParameterTypes looks for a method that
         * takes no arguments.
         */
        private Class<?>[] mParameterTypes = new Class<?>[0];

        StaticMethodReturnType(String name, Class<T> returnType) {
            mName = name;
            mReturnType = returnType;
        }

        public StaticMethodReturnType<T> withParameterTypes(Class<?>... types) {
            // The array is kept as given, and a second call replaces the earlier types rather than
            // adding to them.
            mParameterTypes = types;
            return this;
        }

        /**
         * The static method of that name, parameter types and return type declared by target.
         */
        public MethodInvoker<T> in(Class<?> target) {
            Method method;
            try {
                // getDeclaredMethod finds non-public methods too, but only those target declares
                // itself, not inherited ones.
                method = target.getDeclaredMethod(mName, mParameterTypes);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("Unable to find method " + mName + " in " + target.getName(), e);
            }
            // The return type must match exactly: asking for Object.class rejects a method
            // returning String, and an int method needs int.class, not Integer.class.
            if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != mReturnType) {
                throw new IllegalStateException("Method " + mName + " in " + target.getName()
                        + " is not static or does not return " + mReturnType.getName());
            }
            // Lets MethodInvoker call private or package-private methods.
            method.setAccessible(true);
            return new MethodInvoker<T>(method);
        }
    }
}
