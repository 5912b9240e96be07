// Stand-in for the app's own backend, which can't be had: a small working replacement on the JDK's
// HttpServer, bound to 127.0.0.1 on a free port, with its data in memory. Sessions go by the
// JSESSIONID cookie. Each area's paths are registered by a *Routes class (see ROUTES below).
package com.torvilio.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	/** The system property that HttpUtil reads to send every request here. */
	public static final String PROPERTY = "torvilio.server";

	/** The classes whose static register(StubServer) adds their paths. */
	private static final String[] ROUTES = { "AccountRoutes", "TaskRoutes", "RecordRoutes", "ReferenceRoutes",
			"TrackRoutes", "SocialRoutes", "FriendRoutes", "VisionRoutes" };

	public interface Route {
		/** Returns a JSONObject, JSONArray, String (sent as text) or byte[] (sent as an image). */
		Object handle(Request req) throws Exception;
	}

	public static class Upload {
		public String field, fileName;
		public byte[] data;
	}

	public class Request {
		public String method, path;
		/** The query as sent, for names that repeat (for example imgIds=1&imgIds=2). */
		public String rawQuery;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final List<Upload> files = new ArrayList<Upload>();
		/** The session's user row, or null without a valid session. */
		public JSONObject user;
		String newSession;

		public String param(String name) {
			return params.get(name);
		}

		public String param(String name, String def) {
			String v = params.get(name);
			return v == null ? def : v;
		}

		public int intParam(String name, int def) {
			String v = params.get(name);
			try {
				return v == null || v.trim().equals("") ? def : Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public int userId() {
			return user == null ? 0 : user.optInt("id");
		}

		/** Starts a session for the user; its id goes back as the JSESSIONID cookie. */
		public String login(JSONObject u) {
			newSession = UUID.randomUUID().toString().replace("-", "");
			sessions.put(newSession, u.optInt("id"));
			user = u;
			return newSession;
		}

		public void logout() {
			sessions.values().remove(userId());
			user = null;
		}
	}

	private static StubServer instance;

	public final Db db = new Db();
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, Route> prefixRoutes = new LinkedHashMap<String, Route>();
	private HttpServer server;

	/** Starts the one server of this JVM (once) and points HttpUtil at it. */
	public static synchronized StubServer start() throws Exception {
		if (instance == null) {
			StubServer s = new StubServer();
			// Uploaded images (records, posts, photos) are served by the id that db.addImage gave.
			s.prefixRoute("/img/get/", req -> s.db.images.get(Integer.parseInt(req.path.substring(9).replaceAll("\\D.*", ""))));
			for (String r : ROUTES)
				Class.forName("com.torvilio.server." + r).getMethod("register", StubServer.class).invoke(null, s);
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.server.createContext("/", s::serve);
			s.server.setExecutor(Executors.newCachedThreadPool());
			s.server.start();
			instance = s;
		}
		System.setProperty(PROPERTY, instance.baseUrl());
		return instance;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void route(String path, Route r) {
		routes.put(path, r);
	}

	/** A route for every path that starts with the prefix (for example /img/get/). */
	public void prefixRoute(String prefix, Route r) {
		prefixRoutes.put(prefix, r);
	}

	public static JSONObject state(int state) throws Exception {
		return new JSONObject().put("state", state);
	}

	private void serve(HttpExchange ex) {
		try {
			Request req = new Request();
			req.method = ex.getRequestMethod();
			req.path = ex.getRequestURI().getPath();
			req.rawQuery = ex.getRequestURI().getRawQuery();
			parseQuery(req.rawQuery, req.params);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), req);
			else if (body.length > 0)
				parseQuery(new String(body, StandardCharsets.UTF_8), req.params);
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null)
				for (String c : cookie.split(";\\s*"))
					if (c.startsWith("JSESSIONID=")) {
						Integer uid;
						synchronized (db) {
							uid = sessions.get(c.substring(11));
						}
						if (uid != null)
							req.user = db.get("users", uid);
					}
			Route r = routes.get(req.path);
			if (r == null)
				for (Map.Entry<String, Route> e : prefixRoutes.entrySet())
					if (req.path.startsWith(e.getKey()))
						r = e.getValue();
			Object out;
			if (r == null) {
				send(ex, 404, "text/plain", ("no route " + req.path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			synchronized (db) {
				out = r.handle(req);
			}
			if (req.newSession != null)
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + req.newSession + "; Path=/");
			if (out instanceof byte[])
				send(ex, 200, "image/png", (byte[]) out);
			else if (out == null)
				send(ex, 404, "text/plain", new byte[0]);
			else
				send(ex, 200, out instanceof String ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8",
						out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(data);
			os.close();
		}
		ex.close();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void parseQuery(String q, Map<String, String> into) throws Exception {
		if (q == null)
			return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request req) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			if (next < 0 || start >= body.length)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attr(head, "name"), fileName = attr(head, "filename");
			if (fileName != null) {
				Upload u = new Upload();
				u.field = name;
				u.fileName = fileName;
				u.data = data;
				req.files.add(u);
			} else if (name != null)
				req.params.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String attr(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0)
			i = head.indexOf(";" + name + "=\"");
		if (i < 0)
			return null;
		i += name.length() + 3;
		return head.substring(i, head.indexOf('"', i));
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** The data: named tables of JSONObject rows with ids from 1, and stored images. */
	public static class Db {
		private final Map<String, Map<Integer, JSONObject>> tables = new HashMap<String, Map<Integer, JSONObject>>();
		private final Map<String, Integer> seq = new HashMap<String, Integer>();
		public final Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
		private int imageSeq;

		public Map<Integer, JSONObject> table(String name) {
			Map<Integer, JSONObject> t = tables.get(name);
			if (t == null)
				tables.put(name, t = new LinkedHashMap<Integer, JSONObject>());
			return t;
		}

		/** Gives the row the table's next id (as "id") and stores it. */
		public JSONObject insert(String table, JSONObject row) throws Exception {
			int id = (seq.containsKey(table) ? seq.get(table) : 0) + 1;
			seq.put(table, id);
			row.put("id", id);
			table(table).put(id, row);
			return row;
		}

		public JSONObject get(String table, int id) {
			return table(table).get(id);
		}

		public List<JSONObject> rows(String table) {
			return new ArrayList<JSONObject>(table(table).values());
		}

		public int addImage(byte[] data) {
			images.put(++imageSeq, data);
			return imageSeq;
		}
	}

	/** Copies a JSON array of rows, for answers. */
	public static JSONArray array(List<JSONObject> rows) {
		JSONArray a = new JSONArray();
		for (JSONObject o : rows)
			a.put(o);
		return a;
	}
}
