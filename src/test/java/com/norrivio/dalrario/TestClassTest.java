/*
 * Calls the private TestClass method extractVariablesFromSlotJSON on one parsed JSON line and a
 * field map of plain paths, an indexed array path, a quoted literal and a path that does not
 * exist. The test expects the result to hold each mapped field plus the computed keys cm11 and
 * cas_pkey.
 */
package com.norrivio.dalrario;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

public class TestClassTest {

	@Test
	public void convertsOneLineIntoOneJsonObject() throws Exception {
		String line = "{\"IS\":{\"LACCT19\":\"4123456789012345678\"},\"CW\":{\"TRNSDTTM\":\"20261217093000\","
				+ "\"LSEQ_NO\":42,\"AMOUNTS\":[10.5,20.25]},\"DX\":{\"JULIAN\":45},\"STATUS\":\"OPEN\"}";
		Map<String, Any> dataMap = JsonIterator.deserialize(line).asMap();
		Map<String, String> fieldsMap = new HashMap<String, String>();
		fieldsMap.put("account", "IS.LACCT19");
		fieldsMap.put("second_amount", "CW.AMOUNTS[1]");
		fieldsMap.put("filler", "''");
		fieldsMap.put("missing", "NOT_THERE");

		// The method is private, so the test reaches it through reflection.
		Method extract = TestClass.class.getDeclaredMethod("extractVariablesFromSlotJSON", Map.class, Map.class);
		extract.setAccessible(true);
		Map<String, Any> result = JsonIterator.deserialize((String) extract.invoke(new TestClass("0"), dataMap, fieldsMap)).asMap();

		assertEquals(1234567890L, result.get("cm11").toLong());
		assertEquals(260450000000042L, result.get("cas_pkey").toLong());
		assertEquals("4123456789012345678", result.get("account").toString());
		assertEquals(20.25, result.get("second_amount").toDouble(), 0);
		assertEquals("''", result.get("filler").toString());
		// A path that is not in the input comes back as JSON null, not as a missing key.
		assertEquals(com.jsoniter.ValueType.NULL, result.get("missing").valueType());
		// The six keys are the four mapped fields plus cm11 and cas_pkey.
		assertEquals(6, result.size());
	}
}
