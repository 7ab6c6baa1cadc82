/*
 * Tests the bridge from the outside by sending request frames and checking the parsed reply
 * frames. Most tests go through serve, which runs Bridge.Session on in-memory streams with one
 * JSON line per request and reads each output line back through Json. Two tests start the bridge
 * in a separate JVM, one over stdin and stdout and one over TCP. The assertions depend on Json's
 * insertion-ordered maps and its Long and Double numbers, both for equals and for the exact
 * toString text. The requests expect each session to number its references 1, 2 and so on in
 * creation order.
 */
package com.melvatro.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** One test a job of the bridge, then the rules those jobs rest on. */
public class BridgeTest {

	/** Runs one session over the given lines and returns the frames it wrote. */
	private static List<Map<String, Object>> serve(String... lines) throws IOException {
		// Ends every request with a newline, so the session sees exactly one frame a line.
		StringBuilder input = new StringBuilder();
		for (String line : lines) {
			input.append(line).append('\n');
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// run is called on the test thread, so serve depends on it returning once input runs out
		// or a close arrives. The output is read only after that.
		new Bridge.Session(new ByteArrayInputStream(input.toString().getBytes(StandardCharsets.UTF_8)), output).run();
		List<Map<String, Object>> frames = new ArrayList<Map<String, Object>>();
		// Each output line must parse as a JSON object. If nothing is written, split yields one
		// empty string and Json.parse refuses it.
		for (String line : output.toString("UTF-8").split("\n")) {
			frames.add(frame(line));
		}
		return frames;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> frame(String line) {
		return (Map<String, Object>) Json.parse(line);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return (Map<String, Object>) value;
	}

	/**
	 * Expects an "error" object carrying a string "message". A frame without one throws a
	 * NullPointerException here.
	 */
	private static String errorMessage(Map<String, Object> frame) {
		return (String) map(frame.get("error")).get("message");
	}

	/**
	 * Starts Bridge as a main class in a new JVM from the same java.home and class path, so the
	 * child loads the same classes. Any args follow the class name.
	 */
	private static Process start(String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), Bridge.class.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).start();
	}

	private static BufferedReader reader(InputStream stream) {
		return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
	}

	private static String readAll(InputStream stream) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = reader(stream);
		// Reads to end of stream, so it blocks until the child closes the stream.
		for (String line; (line = reader.readLine()) != null;) {
			text.append(line).append('\n');
		}
		return text.toString();
	}

	@Test(timeout = 20000)
	public void stdioServesFramesAndKeepsStrayOutputOffStdout() throws Exception {
		Process bridge = start();
		PrintWriter in = new PrintWriter(bridge.getOutputStream(), true);
		// Gets the static System.out as reference 1, then calls println on it. The expected stdout
		// holds only the three reply frames, while "stray" must show up on stderr.
		in.println("{\"id\":1,\"op\":\"get\",\"class\":\"java.lang.System\",\"field\":\"out\"}");
		in.println("{\"id\":2,\"op\":\"call\",\"ref\":1,\"method\":\"println\",\"args\":[\"stray\"]}");
		in.println("{\"id\":3,\"op\":\"close\"}");
		// An exact text comparison, so key order, number form and any extra line all matter.
		assertEquals("{\"id\":1,\"result\":{\"$ref\":1,\"class\":\"java.io.PrintStream\"}}\n"
				+ "{\"id\":2,\"result\":null}\n{\"id\":3}\n", readAll(bridge.getInputStream()));
		assertTrue(bridge.waitFor(10, TimeUnit.SECONDS));
		assertTrue(readAll(bridge.getErrorStream()).contains("stray"));
	}

	@Test(timeout = 20000)
	public void tcpGivesEachConnectionItsOwnSession() throws Exception {
		// Port 0 leaves the choice of port to the system. The port actually used is read from the
		// stderr banner, after its last colon.
		Process bridge = start("--port", "0");
		try {
			String banner = reader(bridge.getErrorStream()).readLine();
			assertTrue(banner, banner.startsWith("melvatro bridge listening on 127.0.0.1:"));
			int port = Integer.parseInt(banner.substring(banner.lastIndexOf(':') + 1));
			Socket first = new Socket("127.0.0.1", port);
			// Both connections are open before any request. Reference 1, made on the first, must
			// be unknown on the second, so each connection needs its own reference table.
			Socket second = new Socket("127.0.0.1", port);
			assertEquals(1L, map(exchange(first, "{\"id\":1,\"op\":\"new\",\"class\":\"java.awt.Point\",\"args\":[]}")
					.get("result")).get("$ref"));
			assertEquals("no bridge object 1", errorMessage(exchange(second, "{\"id\":1,\"op\":\"call\",\"ref\":1,\"method\":\"toString\"}")));
			assertEquals("java.awt.Point[x=0,y=0]", exchange(first, "{\"id\":2,\"op\":\"call\",\"ref\":1,\"method\":\"toString\"}").get("result"));
			first.close();
			second.close();
		} finally {
			// Kills the child even when an assertion fails.
			bridge.destroy();
		}
	}

	private static Map<String, Object> exchange(Socket socket, String line) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		// Writes one request and reads back exactly one reply line.
		return frame(reader(socket.getInputStream()).readLine());
	}

	@Test
	public void helloReportsProtocolAndJava() throws Exception {
		Map<String, Object> hello = serve("{\"id\":1,\"op\":\"hello\"}").get(0);
		assertEquals(1L, hello.get("id"));
		// Integers come back as Long, so the expected values are long literals.
		assertEquals(2L, map(hello.get("result")).get("protocol"));
		assertEquals(System.getProperty("java.version"), map(hello.get("result")).get("java"));
	}

	@Test
	public void newReturnsAReference() throws Exception {
		List<Map<String, Object>> frames = serve("{\"id\":2,\"op\":\"new\",\"class\":\"java.awt.Point\",\"args\":[1,2]}",
				"{\"id\":3,\"op\":\"call\",\"ref\":1,\"method\":\"toString\",\"args\":[]}");
		// A reference result is an object with "$ref" and "class", checked through the map's
		// ordered toString.
		assertEquals("{$ref=1, class=java.awt.Point}", frames.get(0).get("result").toString());
		assertEquals("java.awt.Point[x=1,y=2]", frames.get(1).get("result"));
	}

	@Test
	public void callReachesAPublicMethodOfANonPublicClass() throws Exception {
		// Ref 2 is the list's iterator, whose class is not public. hasNext must still be reachable
		// and answer true.
		List<Map<String, Object>> frames = serve("{\"op\":\"new\",\"class\":\"java.util.ArrayList\",\"args\":[]}",
				"{\"op\":\"call\",\"ref\":1,\"method\":\"add\",\"args\":[\"a\"]}",
				"{\"op\":\"call\",\"ref\":1,\"method\":\"iterator\",\"args\":[]}",
				"{\"op\":\"call\",\"ref\":2,\"method\":\"hasNext\",\"args\":[]}");
		assertEquals(Boolean.TRUE, frames.get(3).get("result"));
	}

	@Test
	public void staticCallsAndNestedClassesByCanonicalName() throws Exception {
		// Math.max(3, 4.5) must use the double overload. The nested enum is named with a dot, and
		// the reply gives the binary name with '$' plus an "enum" key.
		List<Map<String, Object>> frames = serve("{\"op\":\"static\",\"class\":\"java.lang.Math\",\"method\":\"max\",\"args\":[3,4.5]}",
				"{\"op\":\"static\",\"class\":\"java.lang.Thread.State\",\"method\":\"valueOf\",\"args\":[\"NEW\"]}");
		assertEquals(4.5, frames.get(0).get("result"));
		assertEquals("{$ref=1, class=java.lang.Thread$State, enum=NEW}", frames.get(1).get("result").toString());
	}

	@Test
	public void getAndSetPublicFields() throws Exception {
		List<Map<String, Object>> frames = serve("{\"op\":\"get\",\"class\":\"java.lang.Integer\",\"field\":\"MAX_VALUE\"}",
				"{\"op\":\"new\",\"class\":\"java.awt.Point\",\"args\":[]}",
				"{\"op\":\"set\",\"ref\":1,\"field\":\"x\",\"value\":7}",
				"{\"op\":\"set\",\"ref\":1,\"field\":\"y\",\"value\":\"abc\"}",
				"{\"op\":\"get\",\"ref\":1,\"field\":\"x\"}");
		// An int field value comes back as Long.
		assertEquals((long) Integer.MAX_VALUE, frames.get(0).get("result"));
		// Frame 3 is the refused set of a string into an int field. The later get still shows x as
		// 7.
		assertTrue(errorMessage(frames.get(3)).startsWith("cannot assign abc"));
		assertEquals(7L, frames.get(4).get("result"));
	}

	@Test
	public void proxyCallsBackTheClient() throws Exception {
		// Frames 1 and 4 are callbacks sent to the client. The Runnable callback carries no "call"
		// number. The Comparator one carries call 1, and the reply line supplies -1, which becomes
		// the result of request 4 in frame 5.
		List<Map<String, Object>> frames = serve("{\"op\":\"proxy\",\"interface\":\"java.lang.Runnable\",\"callback\":\"r\"}",
				"{\"id\":2,\"op\":\"call\",\"ref\":1,\"method\":\"run\",\"args\":[]}",
				"{\"op\":\"proxy\",\"interface\":\"java.util.Comparator\",\"callback\":\"c\"}",
				"{\"id\":4,\"op\":\"call\",\"ref\":2,\"method\":\"compare\",\"args\":[1,\"b\"]}",
				"{\"op\":\"reply\",\"call\":1,\"result\":-1}");
		assertEquals("{callback=r, method=run, args=[]}", frames.get(1).toString());
		assertEquals("{callback=c, method=compare, args=[1, b], call=1}", frames.get(4).toString());
		assertEquals(-1L, frames.get(5).get("result"));
	}

	@Test
	public void releasedObjectsAreGone() throws Exception {
		List<Map<String, Object>> frames = serve("{\"op\":\"new\",\"class\":\"java.awt.Point\",\"args\":[]}",
				"{\"op\":\"release\",\"refs\":[1]}",
				"{\"op\":\"call\",\"ref\":1,\"method\":\"toString\",\"args\":[]}");
		// release takes a list of references. Afterwards, using the number gives the same error as
		// a number that was never issued.
		assertEquals("no bridge object 1", errorMessage(frames.get(2)));
	}

	@Test
	public void instanceofTestsTheObject() throws Exception {
		List<Map<String, Object>> frames = serve("{\"op\":\"new\",\"class\":\"java.util.ArrayList\",\"args\":[]}",
				"{\"op\":\"instanceof\",\"ref\":1,\"class\":\"java.util.List\"}",
				"{\"op\":\"instanceof\",\"ref\":1,\"class\":\"java.util.Map\"}");
		assertEquals(Boolean.TRUE, frames.get(1).get("result"));
		assertEquals(Boolean.FALSE, frames.get(2).get("result"));
	}

	@Test
	public void closeAnswersAndEndsTheSession() throws Exception {
		// Close is answered with only the id, and the hello after it gets no reply.
		List<Map<String, Object>> frames = serve("{\"id\":9,\"op\":\"close\"}", "{\"id\":10,\"op\":\"hello\"}");
		assertEquals(1, frames.size());
		assertEquals("{id=9}", frames.get(0).toString());
	}

	@Test
	public void bytesStreamsAndArrays() throws Exception {
		// {"$bytes": base64} passes a byte array, and {"$out":0} stands for an output stream whose
		// written bytes come back in the frame's "out" list. A byte array result returns as $bytes
		// with the same text that went in, while an int array returns as a plain JSON list.
		List<Map<String, Object>> frames = serve("{\"op\":\"new\",\"class\":\"java.io.BufferedInputStream\",\"args\":[{\"$bytes\":\"aGk=\"}]}",
				"{\"op\":\"call\",\"ref\":1,\"method\":\"transferTo\",\"args\":[{\"$out\":0}]}",
				"{\"op\":\"static\",\"class\":\"java.util.Arrays\",\"method\":\"copyOf\",\"args\":[{\"$bytes\":\"YSxi\"},3]}",
				"{\"op\":\"static\",\"class\":\"java.util.Arrays\",\"method\":\"copyOf\",\"args\":[[1,2],2]}");
		assertEquals("[aGk=]", frames.get(1).get("out").toString());
		assertEquals("{$bytes=YSxi}", frames.get(2).get("result").toString());
		assertEquals("[1, 2]", frames.get(3).get("result").toString());
	}

	@Test
	public void errorsAnswerAndTheSessionGoesOn() throws Exception {
		// A line that is not JSON is still answered, with "id" present but null. The session then
		// goes on to answer the unknown op and the hello.
		List<Map<String, Object>> frames = serve("not json", "{\"id\":5,\"op\":\"bogus\"}", "{\"id\":6,\"op\":\"hello\"}");
		assertTrue(frames.get(0).containsKey("id"));
		assertNull(frames.get(0).get("id"));
		assertEquals("[class, hierarchy, message, causes, trace]", map(frames.get(0).get("error")).keySet().toString());
		assertEquals(5L, frames.get(1).get("id"));
		assertEquals("unknown op bogus", errorMessage(frames.get(1)));
		assertTrue(frames.get(2).containsKey("result"));
	}

	@Test
	public void overloadsAreChosenByConversionCost() throws Exception {
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so only the long overload fits.
		// -1.00000001 would round to -1.0 as a float, so the result 1.00000001 shows the double
		// overload was chosen. "x" fits no overload and is refused.
		List<Map<String, Object>> frames = serve("{\"op\":\"static\",\"class\":\"java.lang.Math\",\"method\":\"abs\",\"args\":[-3]}",
				"{\"op\":\"static\",\"class\":\"java.lang.Math\",\"method\":\"abs\",\"args\":[-1.00000001]}",
				"{\"op\":\"static\",\"class\":\"java.lang.Math\",\"method\":\"abs\",\"args\":[-3000000000]}",
				"{\"op\":\"static\",\"class\":\"java.lang.Math\",\"method\":\"abs\",\"args\":[\"x\"]}");
		assertEquals(3L, frames.get(0).get("result"));
		assertEquals(1.00000001, frames.get(1).get("result"));
		assertEquals(3000000000L, frames.get(2).get("result"));
		assertTrue(errorMessage(frames.get(3)).startsWith("no public static method java.lang.Math.abs"));
	}

	@Test
	public void callbackRepliesThatFailTheCall() throws Exception {
		// While callback 1 waits for its reply, hello (id 3) is still answered as frame 2. The
		// error reply fails request 2 in frame 3. The second callback is numbered 2, and its
		// string reply fails because compare needs an int.
		List<Map<String, Object>> frames = serve("{\"op\":\"proxy\",\"interface\":\"java.util.Comparator\",\"callback\":\"c\"}",
				"{\"id\":2,\"op\":\"call\",\"ref\":1,\"method\":\"compare\",\"args\":[1,2]}",
				"{\"id\":3,\"op\":\"hello\"}",
				"{\"op\":\"reply\",\"call\":1,\"error\":\"boom\"}",
				"{\"id\":4,\"op\":\"call\",\"ref\":1,\"method\":\"compare\",\"args\":[1,2]}",
				"{\"op\":\"reply\",\"call\":2,\"result\":\"x\"}");
		assertEquals(3L, frames.get(2).get("id"));
		assertTrue(errorMessage(frames.get(3)).endsWith("failed: boom"));
		assertTrue(errorMessage(frames.get(5)).endsWith("returned no int"));
	}
}
