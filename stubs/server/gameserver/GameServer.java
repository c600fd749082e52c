/*
 * STAND-IN for the game server, which is not rebuilt here: a small HTTP server on this machine for
 * the tests and the start. Every server of the app's list is a path below it ("/bahamut_c/",
 * "/ba_c_dev1/", ...). POST {server}session creates a session for the posted user_id; a request
 * without one, or any request while the system property "gameserver.refuse" holds a code, is
 * answered with that JSON error code and a description. GET {server}top?session_id= serves the top
 * page of a known session, {server}menu/NAME the menu pages and {server}tutorial the tutorial.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	public static final int PORT = 18251;

	/** "METHOD path" of every request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final HttpServer http;

	public GameServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(ex.getRequestMethod() + " " + path);
		int slash = path.indexOf('/', 1);
		String server = slash < 0 ? path : path.substring(0, slash + 1);
		String page = slash < 0 ? "" : path.substring(slash + 1);
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + server;
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		if (page.equals("session")) {
			Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String refuse = System.getProperty("gameserver.refuse");
			String user = body.get("user_id");
			if (refuse != null || user == null || body.get("device_id") == null) {
				int code = refuse != null ? Integer.parseInt(refuse) : 101;
				reply(ex, 200, "{\"code\":" + code + ",\"description\":\"服务器拒绝了登录请求 (" + code + ")\"}");
			} else {
				String id = UUID.randomUUID().toString();
				sessions.put(id, user);
				reply(ex, 200, "{\"code\":0,\"session_id\":\"" + id + "\"}");
			}
		} else if (page.equals("top") && sessions.containsKey(String.valueOf(query.get("session_id")))) {
			reply(ex, 200, "<html><body><h1>" + server + " top: " + sessions.get(query.get("session_id")) + "</h1>"
					+ "<img src=\"" + base + "img/banner.png\">"
					+ "<img src=\"" + base + "img/event.png\">"
					+ "<a href=\"bahamut://menu\">Menu</a>"
					+ "<a href=\"http://service.weibo.com/share/mobile?url=" + base + "\">Share</a>"
					+ "<a href=\"" + base + "tutorial\">Tutorial</a></body></html>");
		} else if (page.startsWith("menu/") || page.equals("tutorial")) {
			reply(ex, 200, "<html><body><h1>" + server + page + "</h1></body></html>");
		} else {
			reply(ex, 404, "<html><body>not found</body></html>");
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : s == null ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/html") + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
