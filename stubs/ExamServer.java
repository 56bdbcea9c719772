/*
 * Stand-in for the exam server (not the real one): a small plain-JDK HTTP server for trying the
 * exam program on this machine. Run from the project folder:
 *     java stubs/ExamServer.java [port] [examinees file] [folder for received files]
 * (defaults 18080, stubs/examinees.csv, stubs/received). It checks logins against its examinees
 * file, issues access tokens at random, keeps the exam statuses and end-of-exam notifications it
 * is sent, and saves the SR check uploads, which need an issued token.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ExamServer {

	static final Map<String, String[]> examinees = new HashMap<>();
	static final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
	static final Map<String, Map<String, Object>> statuses = new HashMap<>();
	static final Map<String, Map<String, Object>> examEnds = new HashMap<>();
	static final Map<String, Map<String, Object>> srChecks = new HashMap<>();
	static Path received;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/examinees.csv"))) {
			if (!line.isBlank() && !line.startsWith("#")) examinees.put(line.split(",")[0], line.split(",", -1));
		}
		received = Files.createDirectories(Paths.get(args.length > 2 ? args[2] : "stubs/received"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/login", ex -> answer(ex, login(form(ex))));
		server.createContext("/api/token", ex -> {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			answer(ex, Map.of("result", 1, "accessToken", token));
		});
		server.createContext("/api/examStatus", ex -> answer(ex, keep(ex, statuses, "loginId", "bookletName")));
		server.createContext("/api/examEnd", ex -> answer(ex, keep(ex, examEnds, "examId", "bookletName")));
		server.createContext("/api/srcheck", ex -> {
			if (ex.getRequestMethod().equals("GET")) {
				answer(ex, srChecks.getOrDefault(form(ex).get("macId"), Map.of()));
			} else if (!tokens.contains(ex.getRequestHeaders().getFirst("accessToken"))) {
				answer(ex, 401, Map.of("result", 0, "result_message", "invalid access token"));
			} else {
				answer(ex, srCheck(ex));
			}
		});
		server.start();
		System.out.println("exam server stand-in on http://localhost:" + port + "/api/, " + examinees.size() + " examinees");
	}

	/** KIND 1 checks the id and password, KIND 2 (the end-of-exam check) the id alone. */
	static Map<String, Object> login(Map<String, String> req) {
		String[] e = examinees.get(req.get("examId"));
		String kind = req.get("kind");
		if (e == null) return Map.of("result", 0, "loginCode", "E02", "result_message_code", "E02",
				"result_message", "No examinee has this exam id.");
		if (!"2".equals(kind) && !e[1].equals(req.get("password"))) return Map.of("result", 0, "loginCode", "E01",
				"result_message_code", "E01", "result_message", "The password is not correct.");
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("result", 1);
		String[] keys = { "loginCode", "apply_id", "exam_year", "exam_kaiji", "exam_set_id", "exam_end_date", "grade" };
		for (int i = 0; i < keys.length; i++) m.put(keys[i], e[i + 2]);
		return m;
	}

	/** POST keeps the form under its two key fields (and counts it); GET answers the last one kept. */
	static synchronized Map<String, Object> keep(HttpExchange ex, Map<String, Map<String, Object>> store, String k1, String k2)
			throws IOException {
		Map<String, String> req = form(ex);
		String key = req.get(k1) + "/" + req.get(k2);
		if (ex.getRequestMethod().equals("GET")) return store.getOrDefault(key, Map.of());
		Map<String, Object> m = new LinkedHashMap<>(req);
		m.put("count", (Integer) store.getOrDefault(key, Map.of("count", 0)).get("count") + 1);
		store.put(key, m);
		return Map.of("result", 1);
	}

	/** The multipart upload: its text fields, and the file part saved under its own name; a body must end its parts. */
	static synchronized Map<String, Object> srCheck(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
		if (!body.contains(delimiter + "--")) return Map.of("result", 0, "result_message", "The multipart body has no closing boundary.");
		Map<String, Object> m = new LinkedHashMap<>();
		for (String part : body.split(delimiter)) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) continue;
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=\"")) {
				String fileName = Paths.get(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")).getFileName().toString();
				Files.write(received.resolve(fileName), content.getBytes(StandardCharsets.ISO_8859_1));
				m.put(name, fileName);
				m.put("fileSize", content.length());
			} else {
				m.put(name, content);
			}
		}
		srChecks.put((String) m.get("macId"), m);
		return Map.of("result", 1);
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		String q = ex.getRequestMethod().equals("GET") ? ex.getRequestURI().getRawQuery()
				: new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : q == null ? new String[0] : q.split("&")) {
			String[] kv = pair.split("=", 2);
			m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	static void answer(HttpExchange ex, Map<String, Object> m) throws IOException {
		answer(ex, 200, m);
	}

	static void answer(HttpExchange ex, int code, Map<String, Object> m) throws IOException {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, Object> e : m.entrySet()) {
			if (json.length() > 1) json.append(',');
			json.append(quote(e.getKey())).append(':').append(e.getValue() instanceof Integer ? e.getValue() : quote(String.valueOf(e.getValue())));
		}
		byte[] out = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code + " " + json);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}
}
