package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an example class for the grouped list: App reads it at run time and GroupRegistry files
 * the class under group(), ordered by index().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SortableItem {
    String group();

    int index() default 0;
}
