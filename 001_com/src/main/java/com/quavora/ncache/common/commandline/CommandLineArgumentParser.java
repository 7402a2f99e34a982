package com.quavora.ncache.common.commandline;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Sets the properties of an arguments object from the command line, through its setters that
 * carry ArgumentAttributeAnnotation. A Boolean option is a switch that sets the opposite of its
 * default value; any other option takes the next argument as its value. An argument that is not
 * an option goes to the setter whose short notation is empty.
 */
public class CommandLineArgumentParser {

    public static void Parse(Object target, String[] args) throws IllegalAccessException, InvocationTargetException {
        for (int i = 0; i < args.length; i++) {
            Method setter = findSetter(target.getClass(), args[i]);
            if (setter == null && !args[i].startsWith("-") && findSetter(target.getClass(), "") != null) {
                findSetter(target.getClass(), "").invoke(target, args[i]);
                continue;
            }
            if (setter == null) {
                throw new IllegalArgumentException("Invalid argument: " + args[i]);
            }
            ArgumentAttributeAnnotation attribute = setter.getAnnotation(ArgumentAttributeAnnotation.class);
            Class<?> type = setter.getParameterTypes()[0];
            if (type == Boolean.class || type == boolean.class) {
                setter.invoke(target, !Boolean.parseBoolean(attribute.defaultValue()));
            } else if (i + 1 < args.length) {
                setter.invoke(target, args[++i]);
            } else {
                throw new IllegalArgumentException("Missing value for argument: " + args[i]);
            }
        }
    }

    private static Method findSetter(Class<?> type, String option) {
        for (Method method : type.getMethods()) {
            ArgumentAttributeAnnotation attribute = method.getAnnotation(ArgumentAttributeAnnotation.class);
            if (attribute != null && method.getParameterCount() == 1
                    && (option.equals(attribute.shortNotation()) || !option.isEmpty() && option.equals(attribute.fullNotation()))) {
                return method;
            }
        }
        return null;
    }
}
