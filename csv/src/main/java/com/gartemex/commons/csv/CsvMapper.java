/*
 * Maps CSV text to and from instances of T by reflection, with one column per field kept by the
 * constructor. fromCsv reads the first row as the header and matches each field's title against
 * it, and toCsv writes those titles and then one row per item. Both go through title(), so
 * mappings added by withMapping must be in place before either call. Every withMapping form writes
 * into the same map, so a later mapping for a field replaces an earlier one.
 */
package com.gartemex.commons.csv;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * Columns are the non-static fields of T, less @Ignore; titles come from withMapping, else @Csv, else
 * the field name.
 */
public class CsvMapper<T> implements ICsvMapper<T> {

	private final Class<T> type;

	/**
	 * Kept in the order getDeclaredFields returns them, which sets the column order of toCsv;
	 * inherited fields are not included.
	 */
	private final List<Field> fields = new ArrayList<>();

	/**
	 * key为字段名，值为列标题
	 */
	private final Map<String, String> columnMapping = new HashMap<>();

	public CsvMapper(Class<T> type) {
		this.type = type;
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Ignore.class)) {
				// Lets get and set reach private and package-private fields without
				// IllegalAccessException.
				field.setAccessible(true);
				fields.add(field);
			}
		}
	}

	@Override
	public ICsvMapper<T> withMapping(Map<String, String> columnMapping) {
		this.columnMapping.putAll(columnMapping);
		return this;
	}

	@Override
	public ICsvMapper<T> withMapping(ICsvColumnMapping columnMapping) {
		return withMapping(columnMapping.getColumnMapping());
	}

	@Override
	public ICsvMapper<T> withMapping(String fieldName, String columnName) {
		columnMapping.put(fieldName, columnName);
		return this;
	}

	private String title(Field field) {
		Csv csv = field.getAnnotation(Csv.class);
		// A mapping wins over @Csv, which wins over the field name: in the test, customerName has
		// @Csv, but a mapping to "name" makes its title "name".
		return columnMapping.getOrDefault(field.getName(), csv != null ? csv.value() : field.getName());
	}

	@Override
	public List<T> fromCsv(Reader reader) {
		List<T> list = new ArrayList<>();
		try {
			// setHeader() with no names takes the first row as the header, and setSkipHeaderRecord
			// keeps that row out of the records. Header columns that match no title, such as
			// "note" in the test, are read but not used.
			for (CSVRecord record : CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(reader)) {
				// Needs a no-argument constructor; if there is none, or any reflective step fails,
				// the caller gets an IllegalStateException.
				T item = type.getDeclaredConstructor().newInstance();
				for (Field field : fields) {
					String title = title(field);
					// A missing column or an empty cell leaves the field at its default, null for
					// objects and 0 for int, so an empty city cell stays null.
					if (record.isSet(title) && !record.get(title).isEmpty()) {
						field.set(item, convert(record.get(title), field.getType()));
					}
				}
				list.add(item);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	private static Object convert(String text, Class<?> fieldType) throws ReflectiveOperationException {
		if (fieldType == String.class) {
			return text;
		}
		if (fieldType == BigDecimal.class) {
			return new BigDecimal(text);
		}
		if (fieldType == char.class || fieldType == Character.class) {
			// Only the first character is kept; an empty cell never gets here because fromCsv
			// skips empty values.
			return text.charAt(0);
		}
		// 基本类型转为包装类型，再用其valueOf(String)
		Class<?> wrapper = MethodType.methodType(fieldType).wrap().returnType();
		// For int this calls Integer.valueOf("30"), and field.set unboxes the result; a type with
		// no static valueOf(String) throws NoSuchMethodException, and text such as "x" for an int
		// arrives wrapped in InvocationTargetException.
		return wrapper.getMethod("valueOf", String.class).invoke(null, text);
	}

	@Override
	public void toCsv(Writer writer, List<T> list) throws Exception {
		CSVPrinter printer = CSVFormat.DEFAULT.print(writer);
		for (Field field : fields) {
			printer.print(title(field));
		}
		printer.println();
		for (T item : list) {
			for (Field field : fields) {
				// A null value prints as an empty cell and any other value through toString; a
				// value holding a comma is quoted.
				printer.print(field.get(item));
			}
			printer.println();
		}
		// The printer is flushed but not closed, so the caller's writer stays open.
		printer.flush();
	}
}
