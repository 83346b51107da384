package com.pelvera.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the members that scripts may call. Runtime objects find them by reflection
 * (WrapReflection.SafeGetAnnotatedMethods), so the annotation is kept at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ScriptAllowed {
}
