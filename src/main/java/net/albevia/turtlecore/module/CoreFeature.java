package net.albevia.turtlecore.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks API that needs a TurtleCore module. Kept in class files, where ModuleApiIndex reads it to
 * work out which modules a dependent mod uses; client marks a render-side requirement.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface CoreFeature {
    CoreModule value();

    boolean client() default false;
}
