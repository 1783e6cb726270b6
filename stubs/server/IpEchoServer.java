// Stand-in for the public IP-echo service that PayConfirmActivity asks for the phone's address
// (Constants.ADDR_getIp), which can't be had here: a plain-HTTP JDK HttpServer on localhost at the port of
// kycar.ip (31071 by default), answering that setting's path with the address the request came from, as
// plain text. BackendServer.ensureStarted() starts it beside the back end.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

class IpEchoServer {
	/** The kycar.ip setting that the app reads. */
	static final URI URL = URI.create(System.getProperty("kycar.ip", "http://localhost:31071/txt"));

	static void start() {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URL.getPort()), 0);
		} catch (BindException e) {
			// Another stand-in (or another class loader's copy of this one) already serves the port.
			return;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext(URL.getPath(), exchange -> {
			// Bound to loopback, this server only ever sees local clients, so unlike a public
			// IP-echo service it answers with a loopback address, never the client's public one.
			byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
