/*
 * Carries a method call (service name, method name, parameter types and arguments) in serializable
 * form.
 */
package com.fr.rpc;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A call of a method of a service, sent to another node to run there.
 */
public class Invocation implements Serializable {

    /**
     * A fixed id keeps serialized calls readable by the other node as long as the field layout
     * stays the same.
     */
    private static final long serialVersionUID = -7146374263017352218L;

    private final String serviceType;
    private final String methodName;
    private final Class<?>[] parameterTypes;
    private final Object[] arguments;

    /**
     * The arguments must be Serializable.
     */
    public Invocation(Class<?> serviceType, String methodName, Class<?>[] parameterTypes, Object... arguments) {
        // Only the class name is kept; the receiving side needs a class of that name to resolve
        // it.
        this.serviceType = serviceType.getName();
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.arguments = arguments;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        String args = Arrays.toString(arguments);
        // Arrays.toString gives "[1, a]"; dropping the brackets makes the call read as "Svc.run(1,
        // a)".
        return serviceType + "." + methodName + "(" + args.substring(1, args.length() - 1) + ")";
    }
}
