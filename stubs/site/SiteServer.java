/*
 * Stand-in for the music site behind Lists.url: an HTTP server on loopback over a folder of audio
 * files. "/" serves a page with a hidden fckh token that this server made; "/search_db.php?q=..&fckh=.."
 * refuses any other token and lists each file whose name holds every query word; "/songs/<file>"
 * serves that file's bytes.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SiteServer {
	private final File folder;
	private final String token = UUID.randomUUID().toString();
	private final HttpServer server;

	public SiteServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to set as Lists.url. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/")) {
			send(exchange, 200, "text/html; charset=utf-8", ("<html><body><form action=\"/search_db.php\">"
					+ "<input type=\"hidden\" name=\"fckh\" value=\"" + token + "\"><input name=\"q\"></form></body></html>")
					.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/search_db.php")) {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (!token.equals(query.get("fckh"))) {
				send(exchange, 403, "text/plain", "bad token".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
			StringBuilder html = new StringBuilder("<html><body>");
			File[] files = folder.listFiles(File::isFile);
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
				if (Arrays.stream(words).allMatch(title.toLowerCase(Locale.ROOT)::contains)) {
					html.append("<div id=\"song_html\"><div class=\"mp3_title\">").append(title)
						.append("</div><div class=\"download_button\"><a href=\"").append(link(name))
						.append("\">Download</a></div></div>");
				}
			}
			send(exchange, 200, "text/html; charset=utf-8",
					html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		} else {
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (path.startsWith("/songs/") && file.isFile())
				send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
			else
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private String link(String name) {
		try {
			return new URI("http", null, "127.0.0.1", server.getAddress().getPort(), "/songs/" + name, null, null)
					.toASCIIString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
