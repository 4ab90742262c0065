package com.dalrario.jsonlib.json;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class JSONObjectTest {

	@Test
	public void writesEscapedStringsNestedValuesAndNullsInInsertionOrder() {
		Map<String, Object> nested = new LinkedHashMap<String, Object>();
		nested.put("list", Arrays.asList(1L, "x", null));
		nested.put("flag", true);

		JSONObject object = new JSONObject();
		object.put("z", "say \"hi\"\\\n\u0001");
		object.put("a", nested);
		object.put("empty", null);
		object.put("array", new int[] { 1, 2 });
		object.put("other", new StringBuilder("text"));

		assertEquals("{\"z\":\"say \\\"hi\\\"\\\\\\n\\u0001\",\"a\":{\"list\":[1,\"x\",null],\"flag\":true},"
				+ "\"empty\":null,\"array\":[1,2],\"other\":\"text\"}", object.toString());
	}
}
