// Stand-in for the app's own HTTPS back end (Constants.ADDR_host, …/v2), which can't be had here: a JDK
// HttpsServer on localhost at the port of kycar.host (31070 by default) serving every /v2 endpoint the app
// calls, with its state kept in memory by Backend and its fixed data read from stubs/server/seed.json.
// /v2/stub/* are control paths for tests.
package server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class BackendServer {
	/** The port of the kycar.host setting that the app reads, 31070 by default. */
	static final int PORT = java.net.URI.create(System.getProperty("kycar.host", "https://localhost:31070/v2")).getPort();
	static final String KEY_STORE = "stubs/server/kycar.p12";
	static final String PASSWORD = "kycarstub";

	private static boolean started;
	private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	/** One request: its path under /v2 and the query and form parameters merged (the token among them). */
	static class Req {
		final String path;
		final Map<String, String> params;

		Req(String path, Map<String, String> params) {
			this.path = path;
			this.params = params;
		}

		/** The trimmed value, or "" when absent. */
		String get(String key) {
			String v = params.get(key);
			return v == null ? "" : v.trim();
		}
	}

	/** A reply that is not the JSON envelope: plain text, HTML or an image. */
	static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply text(int code, String text) {
			return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply html(String html) {
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static synchronized void ensureStarted() {
		if (started) {
			return;
		}
		IpEchoServer.start();
		HttpsServer server;
		try {
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		} catch (BindException e) {
			// Another stand-in (or another class loader's copy of this one) already serves the port.
			started = true;
			return;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEY_STORE)) {
				ks.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (Exception e) {
			server.stop(0);
			throw new IllegalStateException("key store " + KEY_STORE, e);
		}
		Backend backend = new Backend();
		server.createContext("/v2", exchange -> handle(backend, exchange));
		server.start();
		started = true;
	}

	public static void main(String[] args) {
		ensureStarted();
		System.out.println("Back-end stand-in on https://localhost:" + PORT + "/v2");
		System.out.println("IP-echo stand-in on " + IpEchoServer.URL);
	}

	private static void handle(Backend backend, HttpExchange exchange) throws IOException {
		Object result;
		try {
			Map<String, String> params = new HashMap<>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			parseForm(body.toString(StandardCharsets.UTF_8), params);
			String path = exchange.getRequestURI().getPath().substring("/v2".length());
			Req req = new Req(path, params);
			synchronized (backend) {
				result = backend.call(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = new Reply(500, "application/json; charset=utf-8",
					gson.toJson(Backend.fail("500", "服务器错误")).getBytes(StandardCharsets.UTF_8));
		}
		Reply reply = result instanceof Reply ? (Reply) result
				: new Reply(200, "application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** Adds the pairs of a form-encoded (UTF-8) text to params; later values win. */
	private static void parseForm(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}
}
