/*
 * Declares a mapper that converts CSV text to and from lists of T.
 */
package com.gartemex.commons.csv;

import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public interface ICsvMapper<T> {
	/**
	 * Each withMapping overload returns an ICsvMapper<T>, so configuration calls can be chained.
	 */
	ICsvMapper<T> withMapping(Map<String, String> columnMapping);

	ICsvMapper<T> withMapping(ICsvColumnMapping columnMapping);

	ICsvMapper<T> withMapping(String fieldName, String columnName);

	List<T> fromCsv(Reader reader);

	void toCsv(Writer writer, List<T> list) throws Exception;
}
