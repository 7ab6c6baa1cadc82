package com.melvatro.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The bridge's JSON codec: what it reads, what it writes, what it refuses. */
public class JsonTest {

	@Test
	public void parsesNestedValuesWithTheirTypes() {
		Map<?, ?> parsed = (Map<?, ?>) Json.parse(" {\"z\": [1, -2.5, 3e2, true, null], \"a\": {\"s\": \"q\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e9\"}} ");
		assertEquals("[z, a]", parsed.keySet().toString());
		List<?> list = (List<?>) parsed.get("z");
		assertEquals(Arrays.<Object>asList(1L, -2.5, 300.0, Boolean.TRUE, null), list);
		assertEquals(Long.class, list.get(0).getClass());
		assertEquals("q\"\\/\b\f\n\r\t\u00e9", ((Map<?, ?>) parsed.get("a")).get("s"));
	}

	@Test
	public void writesOneEscapedLine() {
		Map<String, Object> frame = new LinkedHashMap<String, Object>();
		frame.put("id", null);
		frame.put("s", "a\"b\\c\nd\u0001");
		frame.put("n", Arrays.<Object>asList(1, 2L, 2.5, 1.5f, (short) 3, (byte) 4, false));
		String line = Json.write(frame);
		assertEquals("{\"id\":null,\"s\":\"a\\\"b\\\\c\\nd\\u0001\",\"n\":[1,2,2.5,1.5,3,4,false]}", line);
		assertEquals(frame.get("s"), ((Map<?, ?>) Json.parse(line)).get("s"));
	}

	@Test
	public void refusesMalformedText() {
		for (String text : new String[] {"", "{", "[1,]", "{\"a\" 1}", "{1:2}", "1 2", "\"\\x\"", "\"open", "tru", "01", "-"}) {
			try {
				Json.parse(text);
				fail("parsed " + text);
			} catch (IllegalArgumentException expected) {
				// refused as it must be
			}
		}
	}
}
