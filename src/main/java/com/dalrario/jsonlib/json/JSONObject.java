package com.dalrario.jsonlib.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object that keeps its keys in insertion order. A null value stays as an explicit entry
 * and is written as null.
 */
public class JSONObject {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public JSONObject put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		writeValue(sb, values);
		return sb.toString();
	}

	/**
	 * Strings are quoted, numbers and booleans written bare, maps as objects, collections and
	 * arrays as arrays; any other value is written as the JSON string of its toString().
	 */
	private static void writeValue(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<?, ?> entry = entries.next();
				writeString(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				writeValue(sb, entry.getValue());
				if (entries.hasNext()) {
					sb.append(',');
				}
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			writeArray(sb, ((Collection<?>) value).toArray());
		} else if (value.getClass().isArray()) {
			Object[] items = new Object[Array.getLength(value)];
			for (int i = 0; i < items.length; i++) {
				items[i] = Array.get(value, i);
			}
			writeArray(sb, items);
		} else {
			writeString(sb, value.toString());
		}
	}

	private static void writeArray(StringBuilder sb, Object[] items) {
		sb.append('[');
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			writeValue(sb, items[i]);
		}
		sb.append(']');
	}

	private static void writeString(StringBuilder sb, String text) {
		sb.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
