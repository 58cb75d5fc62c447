/*
 * Lists CombatPolicy values on a type or package; the list is kept in the class file but is not
 * visible through runtime reflection.
 */
package net.albevia.turtlecore.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface CombatPolicies {
    CombatPolicy[] value();
}
