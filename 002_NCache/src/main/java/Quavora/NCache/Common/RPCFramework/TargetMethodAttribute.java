package Quavora.NCache.Common.RPCFramework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that a remote client may call, under its name and overload number.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TargetMethodAttribute {

    String privateMethod();

    int privateOverload() default 1;
}
