package io.dalvinia.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Indicates that a field should be excluded from the JSON sent in requests made to the API.</p>
 *
 * <p>Annotated fields will still be serialized and persisted when writing or retrieving data from the device.</p>
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface ExcludeFromJson {
}
