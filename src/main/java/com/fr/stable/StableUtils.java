package com.fr.stable;

import java.lang.reflect.Method;

/**
 * Path and reflection helpers.
 */
public class StableUtils {

    /**
     * Joins path parts with single slashes.
     */
    public static String pathJoin(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/' && !part.startsWith("/")) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Calls a static method without arguments of the named class; null when it cannot be called.
     */
    public static Object invokeMethod(String className, String methodName) {
        try {
            Method method = Class.forName(className).getMethod(methodName);
            return method.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
