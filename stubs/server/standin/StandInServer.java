/*
 * Stand-in for the lecture service's servers (API, LMS, player info, certificate, media and web pages).
 * It listens on 127.0.0.1 port 80 (http) and 443 (https, with the self-made certificate in stubs/standin.p12);
 * the JVM maps every host name the app names to 127.0.0.1 through -Djdk.net.hosts.file=stubs/hosts.
 * Every reply is computed from stubs/standin-data.json, the request and what earlier requests stored (progress,
 * coupon usage, downloads, questions). Tests call StandInServer.start(); main() runs it alone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	/** Folder of the data file, the media files and the keystore. */
	public static final String DIR = System.getProperty("standin.dir", "stubs");
	public static final String KEYSTORE_PASSWORD = "standin";

	/** Set while the server runs. Robolectric loads this class once more in each sandbox, so the mark is JVM-wide. */
	private static final String RUNNING = "standin.server.running";

	private final HttpServer http;
	private final HttpsServer https;
	private final StandInRoutes routes;

	private StandInServer(StandInRoutes routes) throws Exception {
		this.routes = routes;
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		http = HttpServer.create();
		https = HttpsServer.create();
		http.bind(new InetSocketAddress(loopback, 80), 50);
		https.bind(new InetSocketAddress(loopback, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		};
		http.createContext("/", handler);
		https.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool(daemonThreads()));
		https.setExecutor(Executors.newCachedThreadPool(daemonThreads()));
		http.start();
		https.start();
	}

	/**
	 * Starts the server once per JVM; later calls return at once.
	 */
	public static void start() {
		// An interned string is one object for every class loader of the JVM.
		synchronized (RUNNING.intern()) {
			if (System.getProperty(RUNNING) != null) {
				return;
			}
			try {
				new StandInServer(new StandInRoutes(StandInData.load(new File(DIR, "standin-data.json"))));
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server did not start", e);
			}
			System.setProperty(RUNNING, "127.0.0.1:80,443");
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("Stand-in server on 127.0.0.1:80 (http) and :443 (https), data " + new File(DIR, "standin-data.json"));
	}

	private static java.util.concurrent.ThreadFactory daemonThreads() {
		return new java.util.concurrent.ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(true);
				return t;
			}
		};
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(DIR, "standin.p12"))) {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext context;
		try {
			// Robolectric puts Conscrypt first among the JVM's providers, and the JDK's own TLS engine then fails
			// to start; Conscrypt's engine serves both Conscrypt and JDK clients.
			context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
		} catch (Throwable noConscrypt) {
			context = SSLContext.getInstance("TLS", "SunJSSE");
		}
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			Request request = Request.read(exchange);
			request.range = exchange.getRequestHeaders().getFirst("Range");
			Reply reply = routes.route(request);
			for (String cookie : reply.cookies) {
				exchange.getResponseHeaders().add("Set-Cookie", cookie);
			}
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			for (Map.Entry<String, String> header : reply.headers.entrySet()) {
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			}
			byte[] body = reply.body;
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(reply.status, -1);
			} else {
				exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			byte[] body = ("error: " + e).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}

	/** One request: host, path, the GET query and POST form parameters (UTF-8), and the cookies. */
	public static class Request {
		public String method;
		public String scheme;
		public String host;
		public String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, String> cookies = new LinkedHashMap<String, String>();
		/** The Range header of a file request, or null. */
		public String range;

		static Request read(HttpExchange exchange) throws IOException {
			Request r = new Request();
			r.method = exchange.getRequestMethod();
			r.scheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
			String host = exchange.getRequestHeaders().getFirst("Host");
			r.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			r.path = exchange.getRequestURI().getPath();
			parseForm(exchange.getRequestURI().getRawQuery(), r.params);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					body.write(buf, 0, n);
				}
			}
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (body.size() > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
				parseForm(new String(body.toByteArray(), StandardCharsets.ISO_8859_1), r.params);
			}
			for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList())) {
				parseCookies(header, r.cookies);
			}
			return r;
		}

		/** Reads "name=value; name=value" (the Cookie header, or the cookie string the player passes on). */
		static void parseCookies(String header, Map<String, String> into) {
			for (String pair : header.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					into.put(pair.substring(0, eq).trim(), decode(pair.substring(eq + 1).trim()));
				}
			}
		}

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value.trim();
		}

		public boolean has(String name) {
			return params.containsKey(name);
		}

		private static void parseForm(String raw, Map<String, String> into) {
			if (raw == null || raw.isEmpty()) {
				return;
			}
			for (String pair : raw.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				into.put(name, value);
			}
		}

		static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}
	}

	/** One reply: status, type, body and the cookies to set. */
	public static class Reply {
		int status = 200;
		String contentType;
		byte[] body;
		final java.util.List<String> cookies = new java.util.ArrayList<String>();
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		Reply cookie(String setCookie) {
			cookies.add(setCookie);
			return this;
		}
	}
}
