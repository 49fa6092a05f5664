/*
 * Stand-in for the app's backend (test scope): one JDK HTTP server that answers both hosts the app calls,
 * http://api.service.example/<endpoint> (enveloped answers) and http://data.service.example/api/<document>
 * (raw JSON documents), plus the images it hands out at http://data.service.example/images/<name>.
 * The app reaches it through the JVM proxy properties (http.proxyHost = the loopback address, http.proxyPort=port()):
 * requests arrive in absolute form and the Host header names the host.
 * State lives in memory (State). The data directory (a run may pass its own) holds: documents served as they are
 * (data/<path>.json), seeds the areas load at start (data/state/*.json, never served) and images (data/images).
 */
package backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import backend.Model.Member;

public class BackendServer {
	public static final String API_HOST = "api.service.example", DATA_HOST = "data.service.example";
	public static final String IMAGE_BASE = "http://" + DATA_HOST + "/images/";

	/** The areas of the server, one line each. */
	static Area[] areas() {
		return new Area[] {
				new AccountArea(),
				new MeArea(),
				new NewsArea(),
				new CommentArea(),
				new SearchArea(),
				new SubscribeArea(),
				new WikiArea(),
				new FindArea(),
				new QaArea(),
				new ChatArea(),
				new ApplyArea(),
		};
	}

	/** Finds rows for `search` (each with "type", "id", "title" and a "time" for ordering). */
	public interface Searcher {
		List<JSONObject> find(String key, Call call) throws Exception;
	}

	static class Route {
		Handler handler;
		boolean open;
	}

	private final State state;
	private final Map<String, Route> api = new HashMap<String, Route>();
	private final Map<String, Handler> docs = new LinkedHashMap<String, Handler>();
	/** Registered by areas: `search` sources, and `me/findMeUnJoinInfo` counts (survey, vote, activity). */
	public final List<Searcher> searchers = new ArrayList<Searcher>();
	public final Map<String, ToIntFunction<Member>> unjoined = new LinkedHashMap<String, ToIntFunction<Member>>();
	/** Tests only: documents or API endpoints served in place of the server's own (path or endpoint -> handler; a null answer is a 404). Remove to restore. */
	public final Map<String, Handler> replaced = new ConcurrentHashMap<String, Handler>();
	private final AtomicInteger busy = new AtomicInteger();
	private HttpServer http;
	private ExecutorService pool;

	BackendServer(Path dataDir) {
		this.state = new State(dataDir);
	}

	public static BackendServer start(int port, Path dataDir) throws Exception {
		BackendServer s = new BackendServer(dataDir);
		s.state.loadMembers();
		for (Area a : areas()) {
			a.register(s);
		}
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.pool = Executors.newFixedThreadPool(4);
		s.http.setExecutor(s.pool);
		s.http.createContext("/", ex -> s.serve(ex));
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The server's state, for areas and for tests (e.g. state().captchaCode(id)). */
	public State state() {
		return state;
	}

	// ---- registration

	/** An API endpoint that needs a valid token (or `guest`); an unknown or expired token gets 403. */
	public void api(String endpoint, Handler h) {
		route(endpoint, h, false);
	}

	/** An API endpoint that ignores the Token header (sign-in, registration, captcha). */
	public void open(String endpoint, Handler h) {
		route(endpoint, h, true);
	}

	private void route(String endpoint, Handler h, boolean open) {
		Route r = new Route();
		r.handler = h;
		r.open = open;
		api.put(endpoint, r);
	}

	/** A computed data document: an exact path ("channel_list.json") or a prefix ending in "/" ("member/info/"). */
	public void doc(String path, Handler h) {
		docs.put(path, h);
	}

	/** A data document as the app gets it (computed, else the file data/<path>); null when there is none. */
	public Object document(String path, Call c) throws Exception {
		Handler h = replaced.getOrDefault(path, docs.get(path));
		if (h != null) {
			return h.handle(c);
		}
		for (Map.Entry<String, Handler> e : docs.entrySet()) {
			if (e.getKey().endsWith("/") && path.startsWith(e.getKey())) {
				String outer = c.rest;
				c.rest = path.substring(e.getKey().length());
				try {
					return e.getValue().handle(c);
				} finally {
					c.rest = outer;
				}
			}
		}
		Path file = state.dataDir.resolve(path).normalize();
		if (path.startsWith("state/") || !path.endsWith(".json") || !file.startsWith(state.dataDir.normalize()) || !Files.isRegularFile(file)) {
			return null;
		}
		return Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}

	/** A document as an array ([] when absent), for areas that read catalogue data (plant_list.json ...). */
	public JSONArray docArray(String path, Call c) throws Exception {
		Object o = document(path, c);
		return o instanceof JSONArray ? (JSONArray) o : new JSONArray();
	}

	/** A document as an object, null when absent. */
	public JSONObject docObject(String path, Call c) throws Exception {
		Object o = document(path, c);
		return o instanceof JSONObject ? (JSONObject) o : null;
	}

	// ---- dispatch

	/** Requests being answered now (tests wait for 0). */
	public int busy() {
		return busy.get();
	}

	void serve(HttpExchange ex) throws IOException {
		busy.incrementAndGet();
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/images/")) {
				image(ex, path.substring("/images/".length()));
				return;
			}
			Call c = new Call(this, ex, host);
			Object out;
			synchronized (state) {
				c.member = state.memberOf(c.token);
				if (DATA_HOST.equals(host)) {
					out = path.startsWith("/api/") ? document(path.substring("/api/".length()), c) : null;
				} else {
					String endpoint = path.startsWith("/") ? path.substring(1) : path;
					Route r = api.get(endpoint);
					if (r != null && !r.open && c.member == null && c.token != null && !"guest".equals(c.token)) {
						send(ex, 403, null, null);
						return;
					}
					Handler h = replaced.getOrDefault(endpoint, r == null ? null : r.handler);
					out = h == null ? null : call(h, c);
				}
			}
			if (out == null) {
				send(ex, 404, null, null);
			} else {
				send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, null);
		} finally {
			busy.decrementAndGet();
		}
	}

	private Object call(Handler h, Call c) throws Exception {
		try {
			return h.handle(c);
		} catch (Fail f) {
			return Json.obj("code", f.code, "msg", f.getMessage(), "time", state.now());
		}
	}

	/** images/upload/<name> = uploaded in this run; images/<name> = file data/images/<name>. */
	private void image(HttpExchange ex, String name) throws IOException {
		byte[] bytes;
		synchronized (state) {
			bytes = name.startsWith("upload/") ? state.uploads.get(name.substring("upload/".length())) : null;
		}
		Path file = state.dataDir.resolve("images").resolve(name).normalize();
		if (bytes == null && file.startsWith(state.dataDir.resolve("images").normalize()) && Files.isRegularFile(file)) {
			bytes = Files.readAllBytes(file);
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".amr") ? "audio/amr" : "image/jpeg";
		send(ex, bytes == null ? 404 : 200, type, bytes);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** Runs the server: args = [port (default 8089)] [data dir (default stubs/server/data)]; prints the port. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
		BackendServer s = start(port, data);
		System.out.println(s.port());
	}
}
