/*
 * Supplies a map from camelCase field names to CSV column headers.
 */
package com.gartemex.commons.csv;

import java.util.Map;

public interface ICsvColumnMapping {

	/**
	 * key为驼峰命名法的字段名称，值为csv文件的列标题；如{customerName=客户姓名}
	 */
	Map<String, String> getColumnMapping();
}
