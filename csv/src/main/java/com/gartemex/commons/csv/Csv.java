/*
 * Marks a field with the CSV column header it maps to, kept at runtime so reflection can read it.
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
public @interface Csv {

	/**
	 * 在CSV文件中，该字段对应的列名
	 */
	String value();
}
