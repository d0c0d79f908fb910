package com.fr.invoke;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

/**
 * Calls methods by name on an object, or static methods on a class.
 */
public class Reflect {

    /**
     * The object, or the class for static calls.
     */
    private final Object object;
    private final boolean isClass;

    private Reflect(Object object, boolean isClass) {
        this.object = object;
        this.isClass = isClass;
    }

    /**
     * Wraps an object for calls of its instance methods.
     */
    public static Reflect on(Object object) {
        return new Reflect(object, false);
    }

    /**
     * Wraps a class for calls of its static methods.
     */
    public static Reflect on(Class<?> clazz) {
        return new Reflect(clazz, true);
    }

    /**
     * Calls the public method of that name whose parameters take the arguments (a null argument
     * fits any reference parameter).
     *
     * @return the result wrapped, null inside for a void method
     * @throws ReflectException when there is no such method or it fails
     */
    public Reflect call(String name, Object... args) {
        Class<?> type = isClass ? (Class<?>) object : object.getClass();
        try {
            Method method = findMethod(type, name, args);
            return on(method.invoke(isClass ? null : object, args));
        } catch (InvocationTargetException e) {
            throw new ReflectException(e.getTargetException());
        } catch (Exception e) {
            throw new ReflectException(e);
        }
    }

    /**
     * @return the wrapped object
     */
    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }

    /**
     * Looks for the method in the type and its supertypes, taking it from the first type that can be
     * reached from here (public and exported), so that a method of a hidden implementation class is
     * called through its public declaration.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        Deque<Class<?>> queue = new ArrayDeque<Class<?>>();
        queue.add(type);
        while (!queue.isEmpty()) {
            Class<?> c = queue.poll();
            if (Modifier.isPublic(c.getModifiers()) && c.getModule().isExported(c.getPackageName())) {
                for (Method m : c.getDeclaredMethods()) {
                    if (Modifier.isPublic(m.getModifiers()) && m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                        return m;
                    }
                }
            }
            if (c.getSuperclass() != null) {
                queue.add(c.getSuperclass());
            }
            Collections.addAll(queue, c.getInterfaces());
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
