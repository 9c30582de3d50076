/*
 * STAND-IN, not the real services: one small HTTP server on 127.0.0.1 for running the upload
 * programs on this machine.
 * - POST /accounts/ClientLogin stands in for the sign-in service (ClientLogin): a form with a
 *   non-empty Email and Passwd gets "SID=", "LSID=" and "Auth=" lines with a fresh token (no account
 *   is checked); missing credentials get 403 and "Error=BadAuthentication".
 * - POST /profiler/sessionInit stands in for the profiler server: it refuses (401) a request whose
 *   Authorization header carries no token issued here, reads the call dictionary from the multipart
 *   "profiler" file part (CallDictionary's format: an int count, then three UTF strings per entry)
 *   and answers with a new session id and the number of entries.
 * Start: java stubs/src/com/privelor/stubs/ProfilerServerStandIn.java [port]   (port 4284 by default)
 */
package com.privelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class ProfilerServerStandIn {

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final AtomicInteger sessions = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4284;
		start(port);
		System.out.println("Stand-in sign-in and profiler server at http://127.0.0.1:" + port);
	}

	/**
	 * Starts the server on the loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(int port) throws IOException {
		final ProfilerServerStandIn standIn = new ProfilerServerStandIn();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/accounts/ClientLogin", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				standIn.login(exchange);
			}
		});
		server.createContext("/profiler/sessionInit", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				standIn.session(exchange);
			}
		});
		server.start();
		return server;
	}

	void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(read(exchange.getRequestBody()), "UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		if (isEmpty(form.get("Email")) || isEmpty(form.get("Passwd"))) {
			answer(exchange, 403, "Error=BadAuthentication\n");
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		answer(exchange, 200, "SID=sid" + token + "\nLSID=lsid" + token + "\nAuth=" + token + "\n");
	}

	void session(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		int at = authorization == null ? -1 : authorization.indexOf("auth=");
		if (at < 0 || !tokens.contains(authorization.substring(at + 5).trim())) {
			answer(exchange, 401, "Error=NotAuthorized\n");
			return;
		}
		byte[] part = part(exchange.getRequestHeaders().getFirst("Content-Type"),
				read(exchange.getRequestBody()), "profiler");
		if (part == null) {
			answer(exchange, 400, "Error=NoProfilerPart\n");
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(part));
		int entries;
		try {
			entries = in.readInt();
			for (int i = 0; i < entries * 3; i++) {
				in.readUTF();
			}
		} catch (IOException e) {
			answer(exchange, 400, "Error=BadCallDictionary\n");
			return;
		}
		answer(exchange, 200, "session=" + sessions.incrementAndGet() + "\nentries=" + entries + "\n");
	}

	// The content of the named part of a multipart/form-data body, or null.
	static byte[] part(String contentType, byte[] body, String name) throws IOException {
		if (contentType == null || !contentType.contains("boundary=")) {
			return null;
		}
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		// ISO-8859-1 keeps every byte as one char, so binary content survives.
		for (String chunk : new String(body, "ISO-8859-1").split(Pattern.quote(boundary))) {
			int headersEnd = chunk.indexOf("\r\n\r\n");
			if (headersEnd >= 0 && chunk.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
				return chunk.substring(headersEnd + 4, chunk.lastIndexOf("\r\n")).getBytes("ISO-8859-1");
			}
		}
		return null;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
