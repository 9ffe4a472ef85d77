/*
 * Stand-in for the Agileone web server, for local runs and tests only: it is not the real
 * application. It answers the pages that the programs in src/main/java call, on port 80 of
 * localhost, and keeps its users and proposals in the MariaDB database of stubs/agileone.sql.
 * Start it with stubs/start-agileone.sh.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgileoneServer {
	static final String DB = "jdbc:mysql://localhost:3306/agileone?user=root&password=&useUnicode=true&characterEncoding=UTF8";
	static final String LOGIN_NEEDED = "please log in first";
	static final String[] FIELDS = { "type", "importance", "headline", "content", "processresult" };
	static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	static final File uploads = new File(System.getProperty("java.io.tmpdir"), "agileone-uploads");

	interface Page {
		void serve(HttpExchange ex) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		uploads.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
		page(server, "/agileone/index.php/common/login", AgileoneServer::login);
		page(server, "/agileone/index.php/proposal/add", AgileoneServer::add);
		page(server, "/agileone/index.php/proposal/query", AgileoneServer::query);
		page(server, "/secure/defect.php", AgileoneServer::upload);
		page(server, "/secure/uploads/", AgileoneServer::download);
		server.start();
		System.out.println("Agileone stand-in listening on http://localhost:80/");
	}

	static void page(HttpServer server, String path, Page page) {
		server.createContext(path, ex -> {
			try {
				page.serve(ex);
			} catch (Exception e) {
				e.printStackTrace();
				reply(ex, 500, e.toString().getBytes(UTF_8));
			} finally {
				ex.close();
			}
		});
	}

	static void login(HttpExchange ex) throws Exception {
		Map<String, String> form = form(ex);
		String username = form.getOrDefault("username", "");
		if (username.isEmpty()) {
			reply(ex, "username is empty");
			return;
		}
		try (Connection conn = DriverManager.getConnection(DB);
				PreparedStatement ps = conn.prepareStatement("select password from user where username = ?")) {
			ps.setString(1, username);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				reply(ex, "user does not exist");
			} else if (!rs.getString(1).equals(form.getOrDefault("password", ""))) {
				reply(ex, "password is wrong");
			} else {
				String id = UUID.randomUUID().toString().replace("-", "");
				sessions.add(id);
				ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; Path=/");
				reply(ex, "login successful");
			}
		}
	}

	static boolean loggedIn(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new java.util.ArrayList<>())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("sessionid") && sessions.contains(pair[1])) {
					return true;
				}
			}
		}
		return false;
	}

	static void add(HttpExchange ex) throws Exception {
		Map<String, String> form = form(ex);
		if (!loggedIn(ex)) {
			reply(ex, LOGIN_NEEDED);
			return;
		}
		try (Connection conn = DriverManager.getConnection(DB); PreparedStatement ps = conn.prepareStatement(
				"insert into proposal (type, importance, headline, content, processresult) values (?, ?, ?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < FIELDS.length; i++) {
				ps.setString(i + 1, form.getOrDefault(FIELDS[i], ""));
			}
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			reply(ex, String.valueOf(keys.getLong(1)));
		}
	}

	static void query(HttpExchange ex) throws Exception {
		Map<String, String> form = form(ex);
		if (!loggedIn(ex)) {
			reply(ex, LOGIN_NEEDED);
			return;
		}
		int page = Math.max(1, Integer.parseInt(form.getOrDefault("currentpage", "1")));
		try (Connection conn = DriverManager.getConnection(DB); PreparedStatement ps = conn.prepareStatement(
				"select id, type, importance, headline, content, processresult from proposal order by id desc limit ? offset ?")) {
			ps.setInt(1, 10);
			ps.setInt(2, (page - 1) * 10);
			ResultSet rs = ps.executeQuery();
			StringBuilder json = new StringBuilder("[");
			while (rs.next()) {
				json.append(json.length() > 1 ? ",{\"id\":" : "{\"id\":").append(rs.getLong(1));
				for (int i = 0; i < FIELDS.length; i++) {
					json.append(",\"").append(FIELDS[i]).append("\":").append(json(rs.getString(i + 2)));
				}
				json.append('}');
			}
			reply(ex, json.append(']').toString());
		}
	}

	// A JSON string whose characters outside printable ASCII are written as backslash-u escapes.
	static String json(String value) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : (value == null ? "" : value).toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	static void upload(HttpExchange ex) throws Exception {
		// ISO-8859-1 keeps one char a byte, so indexes in text are indexes in body.
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = new String(body, ISO_8859_1);
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
				String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		String delimiter = boundary.find() ? "--" + boundary.group(1) : null;
		int start = delimiter == null ? -1 : text.indexOf(delimiter);
		while (start >= 0) {
			int headEnd = text.indexOf("\r\n\r\n", start);
			int end = headEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headEnd);
			if (end < 0) {
				break;
			}
			String head = text.substring(start, headEnd);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (head.contains("name=\"fileToUpload\"") && filename.find()) {
				String name = new String(filename.group(1).getBytes(ISO_8859_1), UTF_8);
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
				Files.write(new File(uploads, name).toPath(), data);
				reply(ex, "saved " + name + " (" + data.length + " bytes)");
				return;
			}
			start = end + 2;
		}
		reply(ex, 400, "no fileToUpload part".getBytes(UTF_8));
	}

	static void download(HttpExchange ex) throws Exception {
		File file = new File(uploads, ex.getRequestURI().getPath().substring("/secure/uploads/".length()));
		if (file.isFile()) {
			reply(ex, 200, Files.readAllBytes(file.toPath()));
		} else {
			reply(ex, 404, "not found".getBytes(UTF_8));
		}
	}

	// The fields of a form body, which arrives as UTF-8 text.
	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	static void reply(HttpExchange ex, String text) throws IOException {
		reply(ex, 200, text.getBytes(UTF_8));
	}

	static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
