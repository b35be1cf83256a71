package com.pelvinex.checkout;

/**
 * Loads classes by name for the resource check.
 */
final class ReflectionHelper {

    private ReflectionHelper() {
    }

    static Class<?> forName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }
}
