package com.melvatro.bridge;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Newline-delimited JSON bridge that lets a client drive Java classes reflectively:
 * instantiate classes, call instance and static methods, read and write public fields,
 * implement interfaces with client-side callbacks, test instanceof and release objects.
 * The wire revision is {@link #PROTOCOL}.
 *
 * Arguments are converted by type: JSON numbers to the numeric parameter types,
 * strings to String/char/enum/URL/File, maps to object references, byte data,
 * output streams or a HashMap, and lists to arrays or lists. A value with no
 * conversion to the requested parameter type makes the overload inapplicable.
 *
 * TRANSPORT. With no arguments the bridge speaks over stdin/stdout. With
 * {@code --port N} it binds the loopback address on port N and each TCP connection
 * is one session on its own thread. Bridged objects live only for the lifetime of
 * the session that created them.
 */
public final class Bridge {

	/** Wire protocol revision, reported by the "hello" op. */
	static final int PROTOCOL = 2;

	private Bridge() {
	}

	public static void main(String[] args) throws IOException {
		int port = -1;
		for (int i = 0; i < args.length; i++) {
			if ("--port".equals(args[i]) && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			}
		}
		System.setProperty("java.awt.headless", "true");
		if (port >= 0) {
			serve(port);
			return;
		}
		// stdio transport: real stdout carries the protocol only; any stray
		// output is redirected to stderr so it can never corrupt a frame.
		PrintStream protocol = new PrintStream(System.out, true);
		System.setOut(System.err);
		new Session(System.in, protocol).run();
	}

	/** Accepts loopback connections and runs one session thread per connection. */
	private static void serve(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.err.println("melvatro bridge listening on 127.0.0.1:" + server.getLocalPort());
		System.setOut(System.err); // accept loop prints nothing on stdout from here on
		while (true) {
			final Socket socket = server.accept();
			Thread worker = new Thread(new Runnable() {
				public void run() {
					try {
						new Session(socket.getInputStream(), socket.getOutputStream()).run();
					} catch (IOException ignored) {
						// client vanished mid-session: the connection and every object it
						// created is gone with it.
					} finally {
						try { socket.close(); } catch (IOException ignored) { /* nothing */ }
					}
				}
			}, "melvatro-bridge-" + socket.getPort());
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * One client conversation: own line reader, own writer, own object table, own thread.
	 *
	 * While a request is being handled the bridge can issue a reverse request
	 * ({@code {"call":N,...}}, see {@link #awaitReply}) and keeps serving frames
	 * until the client answers with {@code {"op":"reply","call":N,...}}.
	 */
	static final class Session {
		private final BufferedReader in;
		private final Writer out;
		/** Also filled by callbacks that run on other threads, so both are thread-safe. */
		private final Map<Integer, Object> objects = new ConcurrentHashMap<Integer, Object>();
		private final AtomicInteger nextId = new AtomicInteger(1);
		/** The thread running this session — the only one allowed to wait for a callback reply. */
		private Thread sessionThread;

		Session(InputStream raw, OutputStream stream) {
			in = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8));
			out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
		}

		void run() throws IOException {
			sessionThread = Thread.currentThread();
			String line;
			while ((line = in.readLine()) != null) {
				if (!serveLine(line)) {
					return;
				}
			}
		}

		/**
		 * Serve ONE frame off the wire. Returns false only after a {@code close}.
		 * A stray {@code reply} frame (one with no pending callback to claim it) is
		 * swallowed here.
		 */
		private boolean serveLine(String line) throws IOException {
			if (line.trim().isEmpty()) {
				return true;
			}
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			Object id = null;
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> request = (Map<String, Object>) Json.parse(line);
				id = request.get("id");
				reply.put("id", id);
				if ("close".equals(request.get("op"))) {
					send(reply);
					return false;
				}
				if ("reply".equals(request.get("op"))) {
					return true;
				}
				// Side-effect channel: each {"$out":n} argument gets a fresh stream
				// whose bytes are returned base64-encoded under "out" at index n.
				List<ByteArrayOutputStream> outs = new ArrayList<ByteArrayOutputStream>();
				reply.put("result", handle(request, outs));
				if (!outs.isEmpty()) {
					List<Object> encoded = new ArrayList<Object>();
					for (ByteArrayOutputStream stream : outs) {
						encoded.add(stream == null ? null : Base64.getEncoder().encodeToString(stream.toByteArray()));
					}
					reply.put("out", encoded);
				}
			} catch (Throwable thrown) {
				reply.put("id", id);
				reply.put("error", error(thrown));
			}
			send(reply);
			return true;
		}

		/** Monotonic call ids so a callback reply can never be confused with a stale one. */
		private long nextCall = 1;

		/**
		 * Issue a reverse request and block until the client answers with the matching
		 * {@code "op":"reply"}, then convert the JSON result to the Java type the
		 * callback must return. Other frames arriving meanwhile are served in place,
		 * exactly as in {@link #run()}.
		 */
		@SuppressWarnings("unchecked")
		private Object awaitReply(Map<String, Object> callback, Class<?> wanted) throws Throwable {
			if (Thread.currentThread() != sessionThread) {
				// Only the session thread reads the input; another thread cannot wait for the reply.
				throw new IllegalStateException("a .NET callback returning a value can only be called on the request's thread");
			}
			long callId = nextCall++;
			callback.put("call", callId);
			send(callback);
			String line;
			while ((line = in.readLine()) != null) {
				Object frame = line.trim().isEmpty() ? null : Json.parse(line);
				if (frame instanceof Map && "reply".equals(((Map<String, Object>) frame).get("op"))
						&& (((Map<String, Object>) frame).get("call") instanceof Number)
						&& ((Number) ((Map<String, Object>) frame).get("call")).longValue() == callId) {
					Map<String, Object> reply = (Map<String, Object>) frame;
					if (reply.get("error") != null) {
						throw new IllegalStateException("the .NET callback failed: " + reply.get("error"));
					}
					Conversion converted = convert(reply.get("result"), wanted, new ArrayList<ByteArrayOutputStream>());
					if (converted == null) {
						throw new IllegalStateException("the .NET callback returned no " + wanted.getName());
					}
					return converted.value;
				}
				if (!serveLine(line)) {
					throw new IOException("the client closed the session during a callback");
				}
			}
			throw new IOException("the client went away during a callback");
		}

		private synchronized void send(Map<String, Object> reply) throws IOException {
			out.write(Json.write(reply));
			out.write('\n');
			out.flush();
		}

		@SuppressWarnings("unchecked")
		private Object handle(Map<String, Object> request, List<ByteArrayOutputStream> outs) throws Throwable {
			String op = (String) request.get("op");
			List<Object> rawArgs = request.get("args") instanceof List ? (List<Object>) request.get("args") : new ArrayList<Object>();

			if ("hello".equals(op)) {
				Map<String, Object> hello = new LinkedHashMap<String, Object>();
				hello.put("protocol", PROTOCOL);
				hello.put("java", System.getProperty("java.version"));
				return hello;
			}
			if ("new".equals(op)) {
				return encode(construct(findClass((String) request.get("class")), rawArgs, outs));
			}
			if ("call".equals(op)) {
				Object target = ref(request.get("ref"));
				return encode(invoke(target.getClass(), target, (String) request.get("method"), rawArgs, outs));
			}
			if ("static".equals(op)) {
				return encode(invoke(findClass((String) request.get("class")), null, (String) request.get("method"), rawArgs, outs));
			}
			if ("get".equals(op)) {
				Object target = request.get("ref") != null ? ref(request.get("ref")) : null;
				Class<?> type = target != null ? target.getClass() : findClass((String) request.get("class"));
				return encode(type.getField((String) request.get("field")).get(target));
			}
			if ("set".equals(op)) {
				Object target = request.get("ref") != null ? ref(request.get("ref")) : null;
				Class<?> type = target != null ? target.getClass() : findClass((String) request.get("class"));
				Field field = type.getField((String) request.get("field"));
				Object value = request.get("value");
				Conversion fit = convert(value, field.getType(), outs);
				if (fit == null) {
					throw new IllegalArgumentException("cannot assign " + value + " to " + field);
				}
				field.set(target, fit.value);
				return null;
			}
			if ("proxy".equals(op)) {
				final Class<?> iface = findClass((String) request.get("interface"));
				final Object callback = request.get("callback");
				InvocationHandler handler = new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getDeclaringClass() == Object.class) {
							if ("equals".equals(method.getName())) {
								return proxy == args[0];
							}
							if ("hashCode".equals(method.getName())) {
								return System.identityHashCode(proxy);
							}
							return "PHP callback " + callback;
						}
						Map<String, Object> callbackRequest = new LinkedHashMap<String, Object>();
						callbackRequest.put("callback", callback);
						callbackRequest.put("method", method.getName());
						List<Object> encoded = new ArrayList<Object>();
						if (args != null) {
							for (Object arg : args) {
								encoded.add(encode(arg));
							}
						}
						callbackRequest.put("args", encoded);
						if (method.getReturnType() != void.class) {
							// A value-returning callback waits for the client's reply.
							return awaitReply(callbackRequest, method.getReturnType());
						}
						send(callbackRequest);
						return defaultValue(method.getReturnType());
					}
				};
				return encode(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, handler));
			}
			if ("release".equals(op)) {
				for (Object ref : (List<Object>) request.get("refs")) {
					objects.remove(((Number) ref).intValue());
				}
				return null;
			}
			if ("instanceof".equals(op)) {
				return findClass((String) request.get("class")).isInstance(ref(request.get("ref")));
			}
			throw new IllegalArgumentException("unknown op " + op);
		}

		private Object ref(Object id) {
			if (!(id instanceof Number) || !objects.containsKey(((Number) id).intValue())) {
				throw new IllegalArgumentException("no bridge object " + id);
			}
			return objects.get(((Number) id).intValue());
		}

		private Object encode(Object value) {
			if (value == null || value instanceof String || value instanceof Boolean
					|| value instanceof Integer || value instanceof Long || value instanceof Short
					|| value instanceof Byte || value instanceof Double || value instanceof Float) {
				return value;
			}
			if (value instanceof Character) {
				return value.toString();
			}
			if (value instanceof byte[]) {
				Map<String, Object> bytes = new LinkedHashMap<String, Object>();
				bytes.put("$bytes", Base64.getEncoder().encodeToString((byte[]) value));
				return bytes;
			}
			if (value.getClass().isArray()) {
				List<Object> array = new ArrayList<Object>();
				int length = Array.getLength(value);
				for (int i = 0; i < length; i++) {
					array.add(encode(Array.get(value, i)));
				}
				return array;
			}
			// Anything else is kept in the object table and sent as a reference.
			int id = nextId.getAndIncrement();
			objects.put(id, value);
			Map<String, Object> ref = new LinkedHashMap<String, Object>();
			ref.put("$ref", id);
			ref.put("class", value.getClass().getName());
			if (value instanceof Enum) {
				ref.put("enum", ((Enum<?>) value).name());
			}
			return ref;
		}

		/**
		 * Pick the applicable public constructor with the lowest total conversion
		 * cost (the first one found wins a tie) and call it with the given arguments.
		 */
		private Object construct(Class<?> type, List<Object> rawArgs, List<ByteArrayOutputStream> outs) throws Throwable {
			Constructor<?> best = null;
			Object[] bestArgs = null;
			int bestCost = Integer.MAX_VALUE;
			for (Constructor<?> constructor : type.getConstructors()) {
				Object[] converted = new Object[rawArgs.size()];
				int cost = match(constructor.getParameterTypes(), rawArgs, converted, outs);
				if (cost < bestCost) {
					best = constructor;
					bestArgs = converted;
					bestCost = cost;
				}
			}
			if (best == null) {
				throw new NoSuchMethodException("no public constructor of " + type.getName()
						+ " for " + rawArgs.size() + " argument(s) of these types");
			}
			try {
				return best.newInstance(prepareOuts(bestArgs, outs));
			} catch (InvocationTargetException thrown) {
				throw thrown.getCause();
			}
		}

		private Object invoke(Class<?> type, Object target, String name, List<Object> rawArgs, List<ByteArrayOutputStream> outs) throws Throwable {
			Method best = null;
			Object[] bestArgs = null;
			int bestCost = Integer.MAX_VALUE;
			for (Method method : type.getMethods()) {
				if (!method.getName().equals(name)
						|| (target == null && !Modifier.isStatic(method.getModifiers()))) {
					continue;
				}
				Object[] converted = new Object[rawArgs.size()];
				int cost = match(method.getParameterTypes(), rawArgs, converted, outs);
				if (cost < bestCost) {
					best = method;
					bestArgs = converted;
					bestCost = cost;
				}
			}
			if (best == null) {
				throw new NoSuchMethodException("no public " + (target == null ? "static " : "") + "method "
						+ type.getName() + "." + name + " for " + rawArgs.size() + " argument(s) of these types");
			}
			if (!Modifier.isPublic(best.getDeclaringClass().getModifiers()) || !exported(best.getDeclaringClass())) {
				// A public method on a non-public or unexported class is invoked
				// through an accessible public declaration.
				best = publicDeclaration(best);
			}
			try {
				return best.invoke(target, prepareOuts(bestArgs, outs));
			} catch (InvocationTargetException thrown) {
				throw thrown.getCause();
			}
		}

		/** JDK9+ does real module access control: reflection into an un-exported package fails. */
		private static boolean exported(Class<?> type) {
			try {
				Object module = Class.class.getMethod("getModule").invoke(type);
				Package pkg = type.getPackage();
				if (pkg == null) {
					return true; // default package: nothing to export
				}
				return (Boolean) module.getClass().getMethod("isExported", String.class).invoke(module, pkg.getName());
			} catch (Exception jdk8) {
				return true; // no module system before JDK9
			}
		}

		/** Nearest accessible public declaration of the same signature, or the method itself after setAccessible. */
		private static Method publicDeclaration(Method method) {
			for (Class<?> owner = method.getDeclaringClass(); owner != null; owner = owner.getSuperclass()) {
				for (Class<?> iface : owner.getInterfaces()) {
					if (!exported(iface)) {
						continue;
					}
					try {
						return iface.getMethod(method.getName(), method.getParameterTypes());
					} catch (NoSuchMethodException ignored) {
						// try the next candidate
					}
				}
				if (Modifier.isPublic(owner.getModifiers()) && exported(owner)) {
					try {
						return owner.getMethod(method.getName(), method.getParameterTypes());
					} catch (NoSuchMethodException ignored) {
						// keep climbing
					}
				}
			}
			method.setAccessible(true);
			return method;
		}

		/**
		 * Replaces each {@code {"$out":n}} placeholder with a fresh stream and records
		 * that stream at index n of {@code outs}.
		 */
		private Object[] prepareOuts(Object[] converted, List<ByteArrayOutputStream> outs) {
			for (int i = 0; i < converted.length; i++) {
				if (converted[i] instanceof OutPlaceholder) {
					int slot = ((OutPlaceholder) converted[i]).index;
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					while (outs.size() <= slot) {
						outs.add(null);
					}
					outs.set(slot, stream);
					converted[i] = stream;
				}
			}
			return converted;
		}

		/** Total coercion cost of applying {@code values} to {@code parameters}; Integer.MAX_VALUE when inapplicable. */
		private int match(Class<?>[] parameters, List<Object> values, Object[] out, List<ByteArrayOutputStream> outs) {
			if (parameters.length != values.size()) {
				return Integer.MAX_VALUE;
			}
			int cost = 0;
			for (int i = 0; i < parameters.length; i++) {
				Conversion fit = convert(values.get(i), parameters[i], outs);
				if (fit == null) {
					return Integer.MAX_VALUE;
				}
				out[i] = fit.value;
				cost += fit.cost;
			}
			return cost;
		}

		private static final class Conversion {
			final Object value;
			final int cost;

			Conversion(Object value, int cost) {
				this.value = value;
				this.cost = cost;
			}
		}

		/** An {@code {"$out":n}} argument before its bridged stream exists. */
		private static final class OutPlaceholder {
			final int index;

			OutPlaceholder(int index) {
				this.index = index;
			}
		}

		/** The single type-directed conversion point. A lower cost is a closer match; null = not convertible. */
		private Conversion convert(Object value, Class<?> type, List<ByteArrayOutputStream> outs) {
			if (value == null) {
				return type.isPrimitive() ? null : new Conversion(null, 1);
			}
			if (value instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) value;
				if (map.containsKey("$ref")) {
					Object object = objects.get(((Number) map.get("$ref")).intValue());
					if (object == null) {
						return null;
					}
					if (type.isInstance(object)) {
						return new Conversion(object, object.getClass() == type ? 0 : 1);
					}
					return null;
				}
				if (map.containsKey("$bytes")) {
					byte[] bytes = Base64.getDecoder().decode((String) map.get("$bytes"));
					if (type == byte[].class) {
						return new Conversion(bytes, 0);
					}
					if (type.isAssignableFrom(ByteArrayInputStream.class)) {
						return new Conversion(new ByteArrayInputStream(bytes), 1);
					}
					if (type.isAssignableFrom(BufferedInputStream.class)) {
						return new Conversion(new BufferedInputStream(new ByteArrayInputStream(bytes)), 1);
					}
					return null;
				}
				if (map.containsKey("$out")) {
					return type.isAssignableFrom(ByteArrayOutputStream.class)
							? new Conversion(new OutPlaceholder(((Number) map.get("$out")).intValue()), 0)
							: null;
				}
				if (type.isAssignableFrom(HashMap.class)) {
					Map<Object, Object> converted = new HashMap<Object, Object>();
					for (Map.Entry<String, Object> entry : map.entrySet()) {
						Object field = entry.getValue();
						converted.put(entry.getKey(), field instanceof Map || field instanceof List ? field
								: field == null ? null : String.valueOf(field));
					}
					return new Conversion(converted, 2);
				}
				return null;
			}
			if (value instanceof Boolean) {
				return type == boolean.class || type == Boolean.class ? new Conversion(value, 0)
						: type == Object.class ? new Conversion(value, 3) : null;
			}
			if (value instanceof Long) {
				long number = (Long) value;
				if (type == int.class || type == Integer.class) {
					return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE
							? new Conversion((int) number, 0) : null;
				}
				if (type == long.class || type == Long.class) {
					return new Conversion(number, 1);
				}
				if (type == short.class || type == Short.class) {
					return number >= Short.MIN_VALUE && number <= Short.MAX_VALUE
							? new Conversion((short) number, 2) : null;
				}
				if (type == byte.class || type == Byte.class) {
					return number >= Byte.MIN_VALUE && number <= Byte.MAX_VALUE
							? new Conversion((byte) number, 3) : null;
				}
				if (type == float.class || type == Float.class) {
					return new Conversion((float) number, 3);
				}
				if (type == double.class || type == Double.class) {
					return new Conversion((double) number, 4);
				}
				return type == Object.class || type == Number.class
						? new Conversion(number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE
								? (Object) (int) number : (Object) number, 5) : null;
			}
			if (value instanceof Double) {
				double number = (Double) value;
				if (type == float.class || type == Float.class) {
					return new Conversion((float) number, 4); // narrowing: behind an exact double
				}
				if (type == double.class || type == Double.class) {
					return new Conversion(number, 0);
				}
				return type == Object.class || type == Number.class ? new Conversion(number, 5) : null;
			}
			if (value instanceof String) {
				String text = (String) value;
				if (type == String.class || type == CharSequence.class) {
					return new Conversion(text, 0);
				}
				if (type == Object.class) {
					return new Conversion(text, 2);
				}
				if ((type == char.class || type == Character.class) && text.length() == 1) {
					return new Conversion(text.charAt(0), 1);
				}
				if (type.isEnum()) {
					for (Object constant : type.getEnumConstants()) {
						if (((Enum<?>) constant).name().equals(text)) {
							return new Conversion(constant, 1);
						}
					}
					return null;
				}
				if (type == URL.class) {
					try {
						return new Conversion(new URL(text), 3);
					} catch (Exception e) {
						return null; // not a valid URL
					}
				}
				if (type == File.class) {
					return new Conversion(new File(text), 3);
				}
				return null;
			}
			if (value instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) value;
				if (type.isArray()) {
					Class<?> element = type.getComponentType();
					Object array = Array.newInstance(element, list.size());
					int cost = 1;
					for (int i = 0; i < list.size(); i++) {
						Conversion fit = convert(list.get(i), element, outs);
						if (fit == null) {
							return null;
						}
						Array.set(array, i, fit.value);
						cost += fit.cost;
					}
					return new Conversion(array, cost);
				}
				if (type.isAssignableFrom(ArrayList.class) || type == Collection.class) {
					List<Object> converted = new ArrayList<Object>();
					for (Object element : list) {
						Conversion fit = convert(element, Object.class, outs);
						converted.add(fit == null ? element : fit.value);
					}
					return new Conversion(converted, 2);
				}
				return null;
			}
			return null;
		}

		private static Object defaultValue(Class<?> type) {
			if (!type.isPrimitive() || type == void.class) {
				return null;
			}
			if (type == boolean.class) {
				return Boolean.FALSE;
			}
			if (type == char.class) {
				return '\0';
			}
			if (type == long.class) {
				return 0L;
			}
			if (type == float.class) {
				return 0.0F;
			}
			if (type == double.class) {
				return 0.0D;
			}
			if (type == short.class) {
				return (short) 0;
			}
			if (type == byte.class) {
				return (byte) 0;
			}
			return 0;
		}

		/**
		 * Structured failure for the client: the exception class, its superclass
		 * chain as JVM binary names, the message, up to eight causes and a stack
		 * trace cut to 8000 characters.
		 */
		private static Map<String, Object> error(Throwable thrown) {
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("class", thrown.getClass().getName());
			List<String> hierarchy = new ArrayList<String>();
			for (Class<?> type = thrown.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
				hierarchy.add(type.getName());
			}
			error.put("hierarchy", hierarchy);
			error.put("message", thrown.getMessage() == null ? thrown.toString() : thrown.getMessage());
			List<String> causes = new ArrayList<String>();
			for (Throwable cause = thrown.getCause(); cause != null && causes.size() < 8; cause = cause.getCause()) {
				causes.add(cause.getClass().getName() + ": " + cause.getMessage());
			}
			error.put("causes", causes);
			StringWriter trace = new StringWriter();
			thrown.printStackTrace(new PrintWriter(trace));
			String text = trace.toString();
			error.put("trace", text.length() > 8000 ? text.substring(0, 8000) : text);
			return error;
		}
	}

	static Class<?> findClass(String name) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = Bridge.class.getClassLoader();
		}
		String candidate = name;
		while (true) {
			try {
				return Class.forName(candidate, true, loader);
			} catch (ClassNotFoundException notYet) {
				// Nested classes spell their binary name with '$' ("X$Inner"); names
				// may arrive in canonical form, so turn the last '.' into '$' and retry.
				int dot = candidate.lastIndexOf('.');
				if (dot < 0) {
					throw new ClassNotFoundException(name);
				}
				candidate = candidate.substring(0, dot) + '$' + candidate.substring(dot + 1);
			}
		}
	}
}
