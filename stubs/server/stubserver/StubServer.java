/*
 * Stand-in for the price bureau's server, which can't be had here: a small working replacement
 * over its own data, kept in memory (users with their monitoring points, products and today's
 * records, news categories and news, feedback, push registrations, uploads), and the files in
 * stubs/server/files (news image, offline packages).
 *
 * Run from the project root: java stubs/server/stubserver/StubServer.java 8080
 * and point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080: every request to
 * the app's .example hosts then reaches it. Tests start it in-process with StubServer.start(0).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each request by its path: names under /Public/Uploads/ are read from stubs/server/files,
 * with a single bytes=N-M range giving 206, multipart uploads and push registrations go to their
 * own handlers, /index.php goes to api, and any other path gets 404. Form bodies are URL-decoded
 * into a string map, and every JSON answer is a status/info/data map built by reply and written by
 * json. api finds the user from the PHPSESSID cookie that a successful login sets. It answers
 * login, update checks, news and news categories without a session, and gives status 0 for every
 * other action until one exists. api, push and upload are synchronized on the instance, so the
 * shared maps and lists they change are touched by one of these calls at a time.
 */
public class StubServer {

	static final File FILES = new File("stubs/server/files");
	static final String PRICE = "[0-9]+(\\.[0-9]*)?";

	public final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	public final Map<String, String> sessions = new HashMap<>();
	public final List<Map<String, Object>> products = new ArrayList<>();
	/** Today's records, keyed by cpid/pid. */
	public final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
	public final List<Map<String, Object>> newsCats = new ArrayList<>();
	public final List<Map<String, Object>> news = new ArrayList<>();
	public final List<Map<String, Object>> feedback = new ArrayList<>();
	/** Push client ids, keyed by device id. */
	public final Map<String, String> pushClients = new HashMap<>();
	/** Uploaded files, keyed by cpid/file name. */
	public final Map<String, byte[]> uploads = new LinkedHashMap<>();
	public int imgLastUpdateTime = 1700000200;
	public int dataLastUpdateTime = 1700000100;

	private HttpServer server;

	public StubServer() {
		user("1", "zhangsan", "123456", "张三", "大良监测点", "13800000001");
		user("2", "lisi", "654321", "李四", "容桂监测点", "13800000002");
		String[][] catalogue = { { "粮油", "大米:斤:2.50", "面粉:斤:2.20", "花生油:升:18.00" },
				{ "蔬菜", "白菜:斤:1.80", "西红柿:斤:3.50", "土豆:斤:2.00" }, { "肉类", "猪肉:斤:15.00", "牛肉:斤:38.00" } };
		int pid = 0;
		for (String[] cat : catalogue) {
			for (int i = 1; i < cat.length; i++) {
				String[] p = cat[i].split(":");
				products.add(row("pid", String.valueOf(++pid), "category", cat[0], "name", p[0], "unit", p[1],
						"prev_price", p[2]));
			}
		}
		newsCats.add(row("cat_id", "1", "parent_id", "0", "cat_name", "价格动态", "child", "1"));
		newsCats.add(row("cat_id", "2", "parent_id", "0", "cat_name", "通知公告", "child", "0"));
		newsCats.add(row("cat_id", "11", "parent_id", "1", "cat_name", "农产品价格", "child", "0"));
		newsCats.add(row("cat_id", "12", "parent_id", "1", "cat_name", "工业品价格", "child", "0"));
		String[] cats = { "11", "11", "12", "2" };
		for (int id = 1; id <= 24; id++) {
			String cat = id <= 12 ? "11" : cats[id % 4];
			news.add(row("id", String.valueOf(id), "cat_id", cat, "title", "价格信息第" + id + "期", "created",
					String.valueOf(1700000000 + id * 86400), "label", catName(cat), "image", id % 2 == 0 ? "news/photo.png" : "",
					"content", "<p>第" + id + "期价格信息。</p><img src=\"news/photo.png\"/>"));
		}
	}

	private void user(String cpid, String account, String password, String nickname, String cpName, String phone) {
		users.put(account, row("cpid", cpid, "account", account, "password", password, "nickname", nickname,
				"cpName", cpName, "phonenum", phone, "lastLoginTime", "", "loginCount", 0));
	}

	private String catName(String catId) {
		for (Map<String, Object> cat : newsCats) {
			if (cat.get("cat_id").equals(catId)) {
				return cat.get("cat_name").toString();
			}
		}
		return "";
	}

	public static StubServer start(int port) throws IOException {
		StubServer stub = new StubServer();
		stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start(Integer.parseInt(args[0]));
		System.out.println("stand-in server on 127.0.0.1:" + stub.port());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, Object> reply;
			if (path.startsWith("/Public/Uploads/")) {
				serveFile(ex, path);
				return;
			} else if (path.startsWith("/Api/File/upload/cpid/")) {
				reply = upload(path.substring("/Api/File/upload/cpid/".length()),
						ex.getRequestHeaders().getFirst("Content-Type"), body);
			} else if (path.equals("/push.php")) {
				reply = push(form(body));
			} else if (path.equals("/index.php")) {
				reply = api(ex, form(body));
			} else {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] out = json(reply).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}

	private synchronized Map<String, Object> api(HttpExchange ex, Map<String, String> f) {
		Map<String, Object> user = null;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("PHPSESSID=([\\w-]+)").matcher(cookie == null ? "" : cookie);
		if (m.find() && sessions.containsKey(m.group(1))) {
			user = users.get(sessions.get(m.group(1)));
		}
		String action = f.get("m") + "/" + f.getOrDefault("a", "");
		if (action.equals("Public/checkLogin")) {
			Map<String, Object> found = users.get(f.get("account"));
			if (found == null || !found.get("password").equals(f.get("password"))) {
				return reply(0, "用户名或密码错误", null);
			}
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, f.get("account"));
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
			found.put("loginCount", (Integer) found.get("loginCount") + 1);
			found.put("lastLoginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			Map<String, Object> out = new LinkedHashMap<>(found);
			out.remove("password");
			return reply(1, "登录成功", List.of(out));
		} else if (action.equals("Public/checkAll")) {
			int status = Integer.parseInt(f.get("dataLastUpdateTime")) < dataLastUpdateTime ? 1
					: Integer.parseInt(f.get("imgLastUpdateTime")) < imgLastUpdateTime ? 2 : 0;
			Map<String, Object> out = reply(status, status > 0 ? "有新的离线包" : "已是最新数据", null);
			out.put("imgLastUpdateTime", imgLastUpdateTime);
			out.put("dataLastUpdateTime", dataLastUpdateTime);
			return out;
		} else if (action.startsWith("News/")) {
			return f.get("id") != null ? newsItem(f.get("id")) : newsPage(f);
		} else if (action.startsWith("NewsCat/")) {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> cat : newsCats) {
				if (cat.get("parent_id").equals(f.getOrDefault("parent_id", "0"))) {
					rows.add(cat);
				}
			}
			return reply(1, "", rows);
		}
		if (user == null) {
			return reply(0, "请先登录", null);
		}
		String cpid = user.get("cpid").toString();
		switch (action) {
		case "Public/changePwd":
			if (!user.get("password").equals(f.get("oldpassword"))) {
				return reply(0, "旧密码错误", null);
			}
			if (f.getOrDefault("password", "").isEmpty()) {
				return reply(0, "新密码不能为空", null);
			}
			user.put("password", f.get("password"));
			return reply(1, "密码修改成功", null);
		case "Product/index2":
			return reply(1, "", productRows(cpid));
		case "Records/insert":
		case "Records/update":
			return record(f.get("cpid"), f, action.endsWith("insert"));
		case "Records/submit":
			int stored = 0;
			for (Object item : (List<?>) new Json(f.get("data")).value()) {
				@SuppressWarnings("unchecked")
				Map<String, String> r = (Map<String, String>) (item instanceof String ? new Json((String) item).value() : item);
				if ((Integer) record(f.get("cpid"), r, false).get("status") == 1) {
					stored++;
				}
			}
			return reply(1, "成功提交" + stored + "条记录", null);
		case "Feedback/insert":
			if (f.getOrDefault("content", "").trim().isEmpty()) {
				return reply(0, "意见内容不能为空", null);
			}
			feedback.add(row("account", user.get("account"), "content", f.get("content")));
			return reply(1, "感谢您的宝贵意见", null);
		default:
			return reply(0, "未知请求: " + action, null);
		}
	}

	/**
	 * Stores today's record of a product; insert refuses one that exists.
	 * A bulk submit stores each row as an update would, whether or not it exists.
	 */
	private Map<String, Object> record(String cpid, Map<String, String> f, boolean insert) {
		if (!f.getOrDefault("price", "").matches(PRICE)) {
			return reply(0, "价格格式错误", null);
		}
		if (products.stream().noneMatch(p -> p.get("pid").equals(f.get("pid")))) {
			return reply(0, "产品不存在", null);
		}
		String key = cpid + "/" + f.get("pid");
		if (insert && records.containsKey(key)) {
			return reply(0, "该产品今日已录入", null);
		}
		records.put(key, row("price", f.get("price"), "sales", f.getOrDefault("sales", ""), "remark",
				f.getOrDefault("remark", "")));
		return reply(1, "保存成功", null);
	}

	private List<Map<String, Object>> productRows(String cpid) {
		List<Map<String, Object>> rows = new ArrayList<>();
		String category = null;
		for (Map<String, Object> p : products) {
			if (!p.get("category").equals(category)) {
				category = p.get("category").toString();
				rows.add(row("name", category));
			}
			Map<String, Object> rec = records.get(cpid + "/" + p.get("pid"));
			rows.add(row("pid", p.get("pid"), "name", p.get("name"), "unit", p.get("unit"), "prev_price",
					p.get("prev_price"), "price", rec == null ? "" : rec.get("price"), "sales",
					rec == null ? "" : rec.get("sales"), "remark", rec == null ? "" : rec.get("remark"), "hasRecord",
					rec == null ? "0" : "1"));
		}
		return rows;
	}

	private Map<String, Object> newsItem(String id) {
		for (Map<String, Object> item : news) {
			if (item.get("id").equals(id)) {
				return reply(1, "", List.of(item));
			}
		}
		return reply(0, "该新闻不存在", null);
	}

	private Map<String, Object> newsPage(Map<String, String> f) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = news.size() - 1; i >= 0; i--) {
			String catId = f.getOrDefault("cat_id", "");
			if (catId.isEmpty() || news.get(i).get("cat_id").equals(catId)) {
				rows.add(news.get(i));
			}
		}
		int size = Integer.parseInt(f.getOrDefault("listRows", "10"));
		int from = (Integer.parseInt(f.getOrDefault("p", "1")) - 1) * size;
		return reply(1, "", rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())));
	}

	private synchronized Map<String, Object> push(Map<String, String> f) {
		if (!"Public/pushLogin".equals(f.get("m") + "/" + f.get("a"))) {
			return reply(0, "未知请求", null);
		}
		String device = f.get("device_id");
		if ("update".equals(f.get("act")) != pushClients.containsKey(device)) {
			return reply(0, pushClients.containsKey(device) ? "设备已登记" : "设备未登记", null);
		}
		pushClients.put(device, f.get("devicetoken"));
		return reply(1, "登记成功", null);
	}

	private synchronized Map<String, Object> upload(String cpid, String type, byte[] body) {
		if (users.values().stream().noneMatch(u -> u.get("cpid").equals(cpid))) {
			return reply(0, "监测点不存在", null);
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("filename=\"([^\"]+)\"[^\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n").matcher(text);
		int end = type == null || !m.find() ? -1 : text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), m.end());
		if (end <= m.end()) {
			return reply(0, "没有上传文件", null);
		}
		uploads.put(cpid + "/" + m.group(1), Arrays.copyOfRange(body, m.end(), end));
		return reply(1, "上传成功", null);
	}

	/** A file of stubs/server/files by its name; an image's size suffix ("!640") is ignored. */
	private void serveFile(HttpExchange ex, String path) throws IOException {
		File file = new File(FILES, path.substring(path.lastIndexOf('/') + 1).replaceAll("!.*$", ""));
		if (!file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int from = 0, to = data.length - 1, code = 200;
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (m.find()) {
			from = Integer.parseInt(m.group(1));
			to = Math.min(Integer.parseInt(m.group(2)), to);
			code = 206;
		}
		ex.sendResponseHeaders(code, to - from + 1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data, from, to - from + 1);
		} catch (IOException e) {
			// the client read only the length
		}
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> f = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return f;
	}

	static Map<String, Object> row(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i].toString(), kv[i + 1]);
		}
		return map;
	}

	static Map<String, Object> reply(int status, String info, List<Map<String, Object>> data) {
		return row("status", status, "info", info, "data", data == null ? List.of() : data);
	}

	static String json(Object o) {
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		} else if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) o) {
				sb.append(sb.length() > 1 ? "," : "").append(json(item));
			}
			return sb.append(']').toString();
		} else if (o instanceof Number) {
			return o.toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(o).toCharArray()) {
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return sb.append('"').toString();
	}

	/** Reads the JSON that the app sends: objects, arrays, strings and bare numbers or words. */
	static class Json {
		private final String s;
		private int i = 0;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				i++;
				Map<String, Object> map = new LinkedHashMap<>();
				List<Object> list = new ArrayList<>();
				while (s.charAt(i) != (c == '{' ? '}' : ']')) {
					if (s.charAt(i) == ',') {
						i++;
					}
					if (c == '{') {
						String key = (String) value();
						i++;
						map.put(key, value());
					} else {
						list.add(value());
					}
				}
				i++;
				return c == '{' ? map : list;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (ch == 'n') {
							ch = '\n';
						}
					}
					sb.append(ch);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}]".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			return s.substring(start, i).trim();
		}
	}
}
