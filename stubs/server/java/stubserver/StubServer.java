// 益农宝 app 的 web API 的小型可用替代实现（供测试和启动命令使用）：数据在内存中，从 seed.json 载入。
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	/** 必须与 res/values 的 app_web_url 一致 */
	public static final String URL = "http://127.0.0.1:18086/api/";
	/** 所有分页列表共用的每页条数 */
	public static final int PAGE_SIZE = 10;

	/** 一个接口函数：返回 data（JSONObject、JSONArray 或 String）；null、空 JSONArray 或 NotFound 都回复 "500" */
	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** 没有找到数据：回复 code "500"，message 为这里的消息 */
	public static class NotFound extends Exception {
		private static final long serialVersionUID = 1L;

		public NotFound(String message) {
			super(message);
		}
	}

	/** 一次请求：参数、上传文件的 URL、内存数据 */
	public static class Req {
		private final StubServer server;
		private final Map<String, String> params = new HashMap<String, String>();
		private final List<String> files = new ArrayList<String>();
		private String message = "成功";
		private final JSONObject reply = new JSONObject();

		Req(StubServer server) {
			this.server = server;
		}

		public String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		/** 上传文件保存后的 URL，按上传顺序 */
		public List<String> files() {
			return files;
		}

		public JSONArray table(String name) {
			return server.table(name);
		}

		public StubServer server() {
			return server;
		}

		/** 参数 userId 的会员，没有则回复 "500" 请先登录 */
		public JSONObject member() throws NotFound {
			JSONObject m = find(server.table("member"), "uid", param("userId").trim());
			if (m == null)
				throw new NotFound("请先登录");
			return m;
		}

		/** 成功时的 message（默认 "成功"） */
		public void setMessage(String message) {
			this.message = message;
		}

		/** 回复里 code、message、data 之外的顶层字段 */
		public void put(String key, Object value) throws JSONException {
			reply.put(key, value);
		}
	}

	/** 模块列表：加一个模块只需在这里加一行，如 PersonApi.register(s); */
	private static void registerModules(StubServer s) {
		StartApi.register(s);
		PersonApi.register(s);
		KnowledgeApi.register(s);
		ExpertApi.register(s);
		PestVideoApi.register(s);
		CompanyApi.register(s);
		GroupApi.register(s);
		CollectApi.register(s);
	}

	private static final String SEED_ROOT = "http://127.0.0.1:18086/";
	private static final String API_PATH = URI.create(URL).getPath();
	private static final String STOP_PATH = "/__stop";
	private static StubServer running;
	private static String seedText;

	private final HttpServer http;
	private final String root;
	private final Path uploads;
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();
	private JSONObject data;
	private int uploadCount;

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		root = "http://127.0.0.1:" + port + "/";
		uploads = Files.createTempDirectory("stubserver");
		loadSeed();
		registerModules(this);
		http.createContext(API_PATH, this::api);
		http.createContext("/files/", this::file);
		http.createContext(STOP_PATH, ex -> {
			send(ex, 200, "text/plain", new byte[0]);
			new Thread(this::stop).start();
		});
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
		// 在守护线程里启动，分发线程随之成为守护线程，测试的 JVM 不会因它不退出
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		http.stop(0);
		synchronized (StubServer.class) {
			if (running == this)
				running = null;
		}
	}

	/** 每个 JVM 一个实例，端口取自 URL。端口被另一个类加载器（另一个 Robolectric sandbox）里的实例占着时，请它停下再接手 */
	public static synchronized StubServer ensureStarted() {
		if (running != null)
			return running;
		int port = URI.create(URL).getPort();
		for (int i = 0; running == null; i++) {
			try {
				running = new StubServer(port);
			} catch (BindException e) {
				if (i == 0)
					askToStop();
				else if (i > 40)
					throw new UncheckedIOException(e);
				sleep(50);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return running;
	}

	/** 把内存数据恢复为种子数据（测试在 @Before 里调用） */
	public static void reset() {
		ensureStarted().loadSeed();
	}

	public void register(String function, Handler handler) {
		handlers.put(function, handler);
	}

	/** 另挂一个路径（如返回 HTML 的网页） */
	public void context(String path, com.sun.net.httpserver.HttpHandler handler) {
		http.createContext(path, handler);
	}

	/** 已注册的处理，没有则 null */
	public Handler handler(String function) {
		return handlers.get(function);
	}

	/** 某个表（不存在则新建空表） */
	public synchronized JSONArray table(String name) {
		JSONArray t = data.optJSONArray(name);
		if (t == null) {
			t = new JSONArray();
			putQuiet(data, name, t);
		}
		return t;
	}

	/** 新 id：大于该表中所有 *id 字段的数值，且不与之前发出的重复 */
	public synchronized String nextId(String table) {
		Integer last = lastIds.get(table);
		int max = last == null ? 0 : last;
		JSONArray rows = table(table);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row == null)
				continue;
			for (Iterator<String> it = row.keys(); it.hasNext();) {
				String k = it.next();
				if (k.toLowerCase().endsWith("id"))
					max = Math.max(max, toInt(row.optString(k)));
			}
		}
		lastIds.put(table, max + 1);
		return String.valueOf(max + 1);
	}

	/** 用户 uid 是否收藏了某种（kind）的某一项 */
	public synchronized boolean isFav(String uid, String kind, String id) {
		return favIndex(uid, kind, id) >= 0;
	}

	/** 收藏或取消收藏，存于表 fav：{uid, kind, id, addtime}；id 可为逗号分隔的多个（批量取消） */
	public synchronized void setFav(String uid, String kind, String ids, boolean on) {
		for (String id : ids.split(",")) {
			if (id.isEmpty())
				continue;
			int i = favIndex(uid, kind, id);
			if (on && i < 0) {
				JSONObject row = new JSONObject();
				putQuiet(row, "uid", uid);
				putQuiet(row, "kind", kind);
				putQuiet(row, "id", id);
				putQuiet(row, "addtime", now());
				table("fav").put(row);
			} else if (!on && i >= 0) {
				table("fav").remove(i);
			}
		}
	}

	/** 用户收藏的某种项目的 id，最近收藏的在前 */
	public synchronized List<String> favIds(String uid, String kind) {
		List<String> ids = new ArrayList<String>();
		JSONArray fav = table("fav");
		for (int i = fav.length() - 1; i >= 0; i--) {
			JSONObject row = fav.optJSONObject(i);
			if (row.optString("uid").equals(uid) && row.optString("kind").equals(kind))
				ids.add(row.optString("id"));
		}
		return ids;
	}

	private int favIndex(String uid, String kind, String id) {
		JSONArray fav = table("fav");
		for (int i = 0; i < fav.length(); i++) {
			JSONObject row = fav.optJSONObject(i);
			if (row.optString("uid").equals(uid) && row.optString("kind").equals(kind) && row.optString("id").equals(id))
				return i;
		}
		return -1;
	}

	/** 文件的访问地址 */
	public String fileUrl(String name) {
		return root + "files/" + name;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** 按参数 page（从 1 开始，默认 1）取一页；空页由服务器回复 "500" */
	public static JSONArray page(JSONArray all, Req r) {
		long from = (Math.max(1, toInt(r.param("page"))) - 1L) * PAGE_SIZE;
		JSONArray out = new JSONArray();
		for (long i = from; i < all.length() && i < from + PAGE_SIZE; i++)
			out.put(all.opt((int) i));
		return out;
	}

	/** key 的值等于 value 的所有行 */
	public static JSONArray filter(JSONArray rows, String key, String value) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row != null && row.optString(key).equals(value))
				out.put(row);
		}
		return out;
	}

	/** key 的值等于 value 的第一行，没有则 null */
	public static JSONObject find(JSONArray rows, String key, String value) {
		JSONArray found = filter(rows, key, value);
		return found.length() == 0 ? null : found.optJSONObject(0);
	}

	/** 表的各行，按原有顺序 */
	public static List<JSONObject> rows(JSONArray a) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			if (a.optJSONObject(i) != null)
				out.add(a.optJSONObject(i));
		return out;
	}

	/** 只取几个键的副本（没有的键为 ""），回复不改动数据 */
	public static JSONObject pick(JSONObject row, String... keys) throws Exception {
		JSONObject out = new JSONObject();
		for (String k : keys)
			out.put(k, row.opt(k) == null ? "" : row.opt(k));
		return out;
	}

	public static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private synchronized void loadSeed() {
		try {
			data = new JSONObject(seed().replace(SEED_ROOT, root));
		} catch (Exception e) {
			throw new IllegalStateException("seed.json: " + e.getMessage(), e);
		}
		lastIds.clear();
	}

	private static synchronized String seed() throws IOException {
		if (seedText == null) {
			byte[] b = resource("seed.json");
			if (b == null)
				throw new IOException("seed.json not found");
			seedText = new String(b, StandardCharsets.UTF_8);
		}
		return seedText;
	}

	/** 类路径资源 /name，或工作目录下的 stubs/server/data/name */
	private static byte[] resource(String name) throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream("/" + name)) {
			if (in != null)
				return in.readAllBytes();
		}
		Path p = Paths.get("stubs/server/data", name);
		return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
	}

	private void api(HttpExchange ex) throws IOException {
		JSONObject reply = new JSONObject();
		try {
			String fn = ex.getRequestURI().getPath().substring(API_PATH.length());
			while (fn.endsWith("?") || fn.endsWith("/"))
				fn = fn.substring(0, fn.length() - 1);
			Req r = new Req(this);
			reply = r.reply;
			parseForm(ex.getRequestURI().getRawQuery(), r.params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
			if (type != null && type.toLowerCase().startsWith("multipart/") && m.find())
				parseMultipart(body, m.group(1), r);
			else
				parseForm(new String(body, StandardCharsets.UTF_8), r.params);
			Handler h = handlers.get(fn);
			if (h == null)
				throw new NotFound("未知的接口: " + fn);
			Object out;
			synchronized (this) {
				out = h.handle(r);
			}
			if (out == null || (out instanceof JSONArray && ((JSONArray) out).length() == 0))
				throw new NotFound("暂无数据");
			reply.put("code", "200").put("message", r.message).put("data", out);
		} catch (Exception e) {
			if (!(e instanceof NotFound))
				e.printStackTrace();
			String msg = e.getMessage() == null ? e.toString() : e.getMessage();
			reply = new JSONObject();
			putQuiet(reply, "code", "500");
			putQuiet(reply, "message", msg);
			putQuiet(reply, "data", "");
		}
		send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		byte[] b = null;
		if (!name.isEmpty() && !name.contains("/") && !name.contains("..")) {
			Path p = uploads.resolve(name);
			b = Files.isRegularFile(p) ? Files.readAllBytes(p) : resource("files/" + name);
		}
		if (b == null)
			send(ex, 404, "text/plain", new byte[0]);
		else
			send(ex, 200, contentType(name), b);
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "mp4": return "video/mp4";
		case "apk": return "application/vnd.android.package-archive";
		default: return "application/octet-stream";
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** multipart/form-data：无 filename 的部分是文本参数，有 filename 的部分保存为文件 */
	private void parseMultipart(byte[] body, String boundary, Req r) throws IOException {
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// 把开头的 "--boundary" 也当成 "\r\n--boundary" 处理
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		int pos = indexOf(all, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-')
				break;
			int next = indexOf(all, delim, start);
			int head = indexOf(all, blank, start);
			if (next < 0 || head < 0 || head > next)
				break;
			String headers = new String(all, start, head - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(all, head + blank.length, next);
			String name = headerParam(headers, "name");
			String filename = headerParam(headers, "filename");
			if (filename == null && name != null)
				r.params.put(name, new String(content, StandardCharsets.UTF_8));
			else if (filename != null && (content.length > 0 || !filename.isEmpty()))
				r.files.add(store(filename, content));
			pos = next;
		}
	}

	private static String headerParam(String headers, String key) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(headers);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	private synchronized String store(String filename, byte[] content) throws IOException {
		String safe = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1)
				.replaceAll("[^A-Za-z0-9._-]", "_").replace("..", "_");
		String name = (++uploadCount) + "_" + (safe.isEmpty() ? "file" : safe);
		Files.write(uploads.resolve(name), content);
		return fileUrl(name);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void askToStop() {
		try {
			HttpURLConnection c = (HttpURLConnection) URI.create(URL).resolve(STOP_PATH).toURL().openConnection();
			c.getResponseCode();
			c.disconnect();
		} catch (IOException ignored) {
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void putQuiet(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
