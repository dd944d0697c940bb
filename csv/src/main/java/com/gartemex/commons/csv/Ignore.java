/*
 * Marker annotation for fields, kept at runtime so reflection can detect it; it carries no
 * attributes.
 */
package com.gartemex.commons.csv;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
// 仅可用在字段声明上
@Target({ ElementType.FIELD })
public @interface Ignore {

}
