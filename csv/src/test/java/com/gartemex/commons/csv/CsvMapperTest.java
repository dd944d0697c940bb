/*
 * Checks CsvMapper by reading a CSV with a header row into Customer and writing it back, once with
 * titles from @Csv and once with titles from all three withMapping forms.
 */
package com.gartemex.commons.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CsvMapperTest {

	public static class Customer {
		@Csv("客户姓名")
		String customerName;
		@Ignore
		String password;
		String city;
		int age;
	}

	@Test
	public void readsAndWritesBack() throws Exception {
		ICsvMapper<Customer> mapper = new CsvMapper<>(Customer.class);
		// The header has a column that no field uses and a password column whose field carries
		// @Ignore, so neither is read; the quoted cell keeps its comma.
		List<Customer> list = mapper.fromCsv(new StringReader(
				"age,note,客户姓名,city,password\r\n30,x,\"Zhang, San\",,secret\r\n"));
		assertEquals(1, list.size());
		Customer customer = list.get(0);
		assertEquals("Zhang, San", customer.customerName);
		assertEquals(30, customer.age);
		assertNull(customer.city);
		assertNull(customer.password);

		StringWriter out = new StringWriter();
		mapper.toCsv(out, list);
		// The output keeps field order, drops password, leaves the null city empty and quotes the
		// name again; each row ends in \r\n.
		assertEquals("客户姓名,city,age\r\n\"Zhang, San\",,30\r\n", out.toString());
	}

	@Test
	public void titlesFromTheThreeWithMappingForms() throws Exception {
		ICsvMapper<Customer> mapper = new CsvMapper<Customer>(Customer.class)
				.withMapping(Collections.singletonMap("customerName", "name"))
				.withMapping(() -> Collections.singletonMap("city", "城市"))
				.withMapping("age", "年龄");
		// The input ends lines with \n, but the written text uses \r\n, the printer's own record
		// separator.
		Customer customer = mapper.fromCsv(new StringReader("name,城市,年龄\nLi,北京,25\n")).get(0);
		assertEquals("Li", customer.customerName);
		assertEquals("北京", customer.city);
		assertEquals(25, customer.age);
		StringWriter out = new StringWriter();
		mapper.toCsv(out, Collections.singletonList(customer));
		assertEquals("name,城市,年龄\r\nLi,北京,25\r\n", out.toString());
	}
}
