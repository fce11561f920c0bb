/*
 * Calls a method by name on an object through reflection, building the parameter types and values
 * from MethodArg pairs. Any failure during lookup or invocation is swallowed, so the caller gets
 * no sign of success.
 */
package com.prilelia.android.foundation;

import java.lang.reflect.Method;

public class ReflectionHelper {
    /**
     * Invoke a method via reflection, method may be private
     */
    public static void invokeMethod(Object obj, String methodName, MethodArg... methodArgs) {
        // A null target returns silently without trying the lookup.
        if(obj == null) {
            return;
        }

        try {
            // A null varargs array is treated as a call with no arguments.
            Class[] classes = methodArgs == null ? new Class[0] : new Class[methodArgs.length];
            Object[] args = methodArgs == null ? new Object[0] : new Object[methodArgs.length];
            if(methodArgs != null) {
                for(int i=0; i<classes.length; i++) {
                    // The declared type, not the value's runtime class, selects the overload, so a
                    // primitive parameter needs int.class rather than Integer.class.
                    classes[i] = methodArgs[i].getType();
                    args[i] = methodArgs[i].getValue();
                }
            }
            // getDeclaredMethod searches only the object's own runtime class, not its
            // superclasses.
            Method method = obj.getClass().getDeclaredMethod(methodName, classes);
            // Needed so private methods can be invoked.
            method.setAccessible(true);
            method.invoke(obj, args);
        } catch (Throwable e) { /* errors are ignored */ }
    }
    
    public static final class MethodArg {
        private final Object value;
        private final Class type;

        public MethodArg(Object value, Class type) {
            super();
            this.value = value;
            this.type = type;
        }

        Object getValue() {
            return value;
        }

        Class getType() {
            return type;
        }
        
    }
}
