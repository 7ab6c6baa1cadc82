/*
 * Converts between JSON text and plain Java values: a recursive-descent reader that walks a string
 * with one cursor, and a recursive writer that appends to a builder. parse builds a reader and
 * calls value, which looks at the next character and hands off to the object, array, string,
 * literal or number branch. Each branch moves the shared cursor forward through skipSpace, skip
 * and expect. fail turns the cursor position into the exception message. write recurses through
 * maps and lists and sends every key and string through writeString for escaping.
 */
package com.melvatro.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bridge's JSON codec, one value per call. Objects read as insertion-ordered maps,
 * arrays as lists, integer literals as {@link Long}, other numbers as {@link Double}.
 * Written text is always a single line: every control character is escaped.
 */
final class Json {

	/**
	 * The input being read; it stays the same after construction.
	 */
	private final String text;
	/**
	 * Index of the next unread character, shared by every reading method and reported by fail, so
	 * an error message points where reading stopped.
	 */
	private int at;

	private Json(String text) {
		this.text = text;
	}

	/** Parses exactly one JSON value; malformed text or anything after the value throws. */
	static Object parse(String text) {
		Json reader = new Json(text);
		Object value = reader.value();
		reader.skipSpace();
		// Trailing white space is accepted, but in "1 2" the cursor stops at the 2, so the input
		// is refused.
		if (reader.at < text.length()) {
			throw reader.fail("unexpected text after the value");
		}
		return value;
	}

	/** Writes maps, lists, strings, booleans, numbers and null as one line of JSON. */
	static String write(Object value) {
		StringBuilder json = new StringBuilder();
		write(value, json);
		return json.toString();
	}

	private static void write(Object value, StringBuilder json) {
		if (value instanceof Map) {
			json.append('{');
			// Empty before the first entry and "," after it, so the output has no leading or
			// trailing separator.
			String comma = "";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				json.append(comma);
				// Keys go through String.valueOf, so a non-string key is written as its text and a
				// null key as "null".
				writeString(String.valueOf(entry.getKey()), json);
				json.append(':');
				write(entry.getValue(), json);
				comma = ",";
			}
			json.append('}');
		} else if (value instanceof List) {
			json.append('[');
			String comma = "";
			for (Object element : (List<?>) value) {
				json.append(comma);
				write(element, json);
				comma = ",";
			}
			json.append(']');
		} else if (value instanceof String) {
			writeString((String) value, json);
		} else {
			json.append(value); // Boolean, Number or null
		}
	}

	private static void writeString(String value, StringBuilder json) {
		json.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c == '\n') {
				json.append("\\n");
			} else if (c == '\r') {
				json.append("\\r");
			} else if (c == '\t') {
				json.append("\\t");
			} else if (c < 0x20) {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		json.append('"');
	}

	private Object value() {
		skipSpace();
		if (at >= text.length()) {
			throw fail("a value is missing");
		}
		char c = text.charAt(at);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			at++;
			// An empty object is handled before the loop. Otherwise pairs are read while a comma
			// follows, so a trailing comma fails with "a key is missing".
			if (!skip('}')) {
				do {
					skipSpace();
					if (at >= text.length() || text.charAt(at) != '"') {
						throw fail("a key is missing");
					}
					String key = string();
					expect(':');
					// With a duplicate key, the later value replaces the earlier one, and the key
					// keeps its first position in the LinkedHashMap.
					map.put(key, value());
				} while (skip(','));
				expect('}');
			}
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			at++;
			// For "[1,]" the element after the comma starts with ']', which falls through to
			// number; the empty literal fails its pattern.
			if (!skip(']')) {
				do {
					list.add(value());
				} while (skip(','));
				expect(']');
			}
			return list;
		}
		if (c == '"') {
			return string();
		}
		// Literals are matched only as a prefix, so "tru" falls through to number and is refused
		// there.
		if (text.startsWith("true", at)) {
			at += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", at)) {
			at += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", at)) {
			at += 4;
			return null;
		}
		return number();
	}

	private Object number() {
		int start = at;
		// Takes the longest run of characters that could belong to a number, then checks it
		// against the strict grammar: "01" fails the leading-zero rule and "-" fails for lack of
		// digits.
		while (at < text.length() && "0123456789+-.eE".indexOf(text.charAt(at)) >= 0) {
			at++;
		}
		String literal = text.substring(start, at);
		if (!literal.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
			throw fail("not a JSON value");
		}
		// Only plain integer literals become Long. "3e2" becomes the Double 300.0 and "-2.5" the
		// Double -2.5.
		return literal.matches("-?[0-9]+") ? (Object) Long.valueOf(literal) : (Object) Double.valueOf(literal);
	}

	private String string() {
		StringBuilder value = new StringBuilder();
		at++; // opening quote
		while (true) {
			if (at >= text.length()) {
				throw fail("unterminated string");
			}
			char c = text.charAt(at++);
			if (c == '"') {
				return value.toString();
			}
			if (c < 0x20) {
				throw fail("control character in a string");
			}
			if (c != '\\') {
				value.append(c);
				continue;
			}
			// A backslash at the very end gives ' ', which matches neither escape form, so the
			// result is "bad escape" rather than an index error.
			char escape = at < text.length() ? text.charAt(at++) : ' ';
			// The two strings run in parallel: an escape's position in the first picks the decoded
			// character from the second. For example 'n' sits at index 5 and maps to a newline.
			int simple = "\"\\/bfnrt".indexOf(escape);
			if (simple >= 0) {
				value.append("\"\\/\b\f\n\r\t".charAt(simple));
			} else if (escape == 'u' && at + 4 <= text.length()
					&& text.substring(at, at + 4).matches("[0-9a-fA-F]{4}")) {
				value.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
				at += 4;
			} else {
				throw fail("bad escape");
			}
		}
	}

	private void skipSpace() {
		while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) {
			at++;
		}
	}

	/** Skips white space, then consumes {@code c} if it is next. */
	private boolean skip(char c) {
		skipSpace();
		if (at < text.length() && text.charAt(at) == c) {
			at++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!skip(c)) {
			throw fail("expected '" + c + "'");
		}
	}

	/**
	 * Returns the exception instead of throwing it, so callers write "throw fail(...)" and the
	 * compiler sees that the branch ends there.
	 */
	private IllegalArgumentException fail(String problem) {
		return new IllegalArgumentException("malformed JSON, " + problem + " at " + at);
	}
}
