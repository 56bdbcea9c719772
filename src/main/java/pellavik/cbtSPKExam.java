/*
 * Builds the exam's WebView and puts one SPKExamManage bridge on every page it loads; the pages
 * call back into this class through that bridge. Settings are read once from
 * cbt/conf/config.properties. Every server call goes through callApi as a form request that gets a
 * JSON object back. A successful login sets the current exam, test set and end date, which later
 * calls rely on. Per-login progress is a JSON file under stateDir, read and written whole by the
 * synchronized loadTestState and saveTestState. Answer and data files are sealed with AES-GCM
 * under the configured key.
 */
package pellavik;

import cbtutil.CommonConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.concurrent.Worker;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import netscape.javascript.JSObject;

/**
 * The speaking exam: its folders and settings, the exam server's APIs, the test sets, the state
 * files and the cipher of the data and answer files. The pages reach it through SPKExamManage,
 * which is put on every loaded page's window as "spkExamManage".
 */
public class cbtSPKExam extends cbtExamBase {

	public String appDir = CommonConstant.APPLICATION_DIRECTORY;
	/**
	 * Folder of the test set JSON files that the read methods use.
	 */
	public String ifDir = appDir + "/cbt/if/";
	// Without the leading "/", since getHtmlBaseURI puts "file:///" before it.
	public String baseHtmlDir = (appDir + "/cbt/public/").replace('\\', '/').replaceFirst("^/+", "");
	public String htmlTemplateDir = appDir + "/cbt/public/spkexam/template/";
	public String tmpFDir = appDir + "/cbt/tmp/";
	public String baseDataDir = appDir + "/cbt/data/";
	public String stateDir = appDir + "/cbt/testResults/state/";
	/**
	 * The start page URL, built in the constructor and loaded by cbtWindow.start.
	 */
	public String strSUrl;
	/**
	 * Set by a successful login and advanced by incTestsetId; mkSectionList reads it.
	 */
	public String currTestSetId;
	public String curExamEndDate;
	/**
	 * Set only by a successful login. The Ctrl+Alt+C filter uses it as the login id of the state
	 * file.
	 */
	public String currExamId;
	public Map<String, String> initialParams;
	public WebEngine engine;
	public WebView view;
	public cbtWindow jvApp;
	/**
	 * Stays empty when the file can't be read, and getConfig then returns null for every key.
	 */
	protected Properties config = new Properties();
	protected ObjectMapper mapper = new ObjectMapper();
	protected SPKExamManage spkExamManage;

	public cbtSPKExam(cbtWindow app, Map<String, String> params, double width, double height) {
		jvApp = app;
		initialParams = params;
		// A read failure is logged rather than thrown, so the window still opens.
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(appDir + "/cbt/conf/config.properties"), StandardCharsets.UTF_8)) {
			config.load(in);
		} catch (IOException e) {
			writeLog("Failed to read config.properties: %s", e);
		}
		String startPage = params.getOrDefault("startPage", "index.html");
		strSUrl = "file:///" + baseHtmlDir + "spkexam/html/" + startPage;
		view = new WebView();
		view.setMinSize(width, height);
		engine = view.getEngine();
		// One bridge is made here and reused for every page, so values it holds carry across
		// navigations.
		spkExamManage = new SPKExamManage(this, startPage);
		// SUCCEEDED fires after every page load, JHttpRequest navigations included. A new page's
		// window doesn't keep a member set on the previous page, so the bridge is set again each
		// time.
		engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
			if (newState == Worker.State.SUCCEEDED) {
				((JSObject) engine.executeScript("window")).setMember("spkExamManage", spkExamManage);
				writeLog("page loaded: %s", engine.getLocation());
			}
		});
		// An event filter sees the key before the page's own handlers do. Without a state file for
		// the current exam id, the key only gets a log line.
		view.addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
			if (evt.isControlDown() && evt.isAltDown() && evt.getCode() == KeyCode.C) {
				writeLog("Ctrl+Alt+C pressed: %s", currExamId);
				SPKExamTestState ts = loadTestState(currExamId);
				if (ts != null) {
					ts.press_alt_ctrl_c = true;
					saveTestState(ts);
				}
			}
		});
	}

	public String getConfig(String key) {
		return config.getProperty(key);
	}

	/**
	 * Synchronized so that lines from different threads never mix within a file. The folder is
	 * created on every call, and each line is appended with a timestamp down to milliseconds.
	 */
	protected synchronized void appendLog(String fileName, String text) {
		new File(appDir + "/cbt/applog/").mkdirs();
		try (FileWriter writer = new FileWriter(appDir + "/cbt/applog/" + fileName, StandardCharsets.UTF_8, true)) {
			writer.write(getDateStr("yyyy-MM-dd HH:mm:ss.SSS ") + text + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes to one file a day, named cbt_yyyyMMdd.log from the current date.
	 */
	public void writeLog(Object log) {
		appendLog("cbt_" + getDateStr("yyyyMMdd") + ".log", String.valueOf(log));
	}

	/**
	 * A call with just one String resolves to writeLog(Object), so a lone message is written as it
	 * is and a "%" in it is never treated as a format.
	 */
	public void writeLog(String format, Object... args) {
		writeLog((Object) String.format(format, args));
	}

	public void setExeptionData(String kind, String text) {
		appendLog("exception_" + getDateStr("yyyyMMdd") + ".log", "[" + kind + "] " + text);
	}

	/**
	 * Makes a new SimpleDateFormat on each call, so concurrent callers never share one.
	 */
	public String getDateStr(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * Reads the whole file as UTF-8; a missing file throws.
	 */
	public String readFile(String path) throws IOException {
		return Files.readString(Paths.get(path), StandardCharsets.UTF_8);
	}

	/**
	 * Sends params (name, value, ...) as a form to url and returns the JSON object it answers.
	 * An answer other than 200 throws.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> callApi(String url, String method, String... params) throws IOException {
		// Pairs up params as name and value: ("a", "1", "b", null) gives "a=1&b=". A trailing name
		// without a value is dropped.
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(Objects.toString(params[i + 1], ""), StandardCharsets.UTF_8));
		}
		// For GET the form becomes the query string; with no params the URL just ends in "?".
		HttpURLConnection con = (HttpURLConnection) new URL(method.equals("GET") ? url + "?" + form : url).openConnection();
		con.setRequestMethod(method);
		if (method.equals("POST")) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status but 200 throws, other 2xx codes included, and the body isn't read.
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(url + " answered " + con.getResponseCode());
		}
		try (InputStream in = con.getInputStream()) {
			// The body must be a JSON object. Jackson turns its numbers into Integer or Long, so
			// callers compare through String.valueOf.
			return mapper.readValue(in, HashMap.class);
		}
	}

	/**
	 * system_type is set by cbtWindow.start from config. Any other type gives "", which the URL
	 * constructor rejects with a MalformedURLException.
	 */
	protected String getLoginApiUrl() {
		if ("ecbt".equals(cbtWindow.system_type)) return getConfig("loginApiUrlECBT");
		if ("scbt".equals(cbtWindow.system_type)) return getConfig("loginApiUrlSCBT");
		return "";
	}

	public HashMap<String, Object> getUserInfo(String examId, String password, String url, Integer kind) throws IOException {
		writeLog("getUserInfo: examId=%s, kind=%s, url=%s", examId, kind, url);
		// Sends the kind as text, so KIND[0] goes out as "1".
		return callApi(url, "POST", "examId", examId, "password", password, "kind", String.valueOf(kind));
	}

	/**
	 * Logs in with a password. On result 1 the exam, test set, end date and grade of the answer
	 * become the current ones.
	 */
	public HashMap<String, Object> getSpkExamUserInfo(String examId, String password) throws IOException {
		apiResponseMap = getUserInfo(examId, password, getLoginApiUrl(), CommonConstant.KIND[0]);
		// String.valueOf accepts result as either the number 1 or the text "1". apiResponseMap is
		// replaced even on a failed login so that getLoginErrMess sees it, while the current exam
		// fields keep their earlier values.
		if ("1".equals(String.valueOf(apiResponseMap.get("result")))) {
			currExamId = examId;
			currTestSetId = Objects.toString(apiResponseMap.get("exam_set_id"), null);
			curExamEndDate = Objects.toString(apiResponseMap.get("exam_end_date"), null);
			curStudentGrade = Objects.toString(apiResponseMap.get("grade"), null);
		}
		return apiResponseMap;
	}

	/**
	 * The message that the last login answer gave with loginCode; null for another code.
	 */
	public String getLoginErrMess(String loginCode) {
		// Compares as text, so a numeric loginCode of 2 matches the argument "2".
		if (apiResponseMap == null || !String.valueOf(apiResponseMap.get("loginCode")).equals(loginCode)) return null;
		return Objects.toString(apiResponseMap.get("result_message"), null);
	}

	public AccessToken generateAccessToken() {
		// Never throws: any failure, a missing URL included, gives a token whose value is null.
		try {
			return new AccessToken(Objects.toString(callApi(getConfig("tokenApiUrl"), "POST",
					"examCenterId", getConfig("examCenterId")).get("accessToken"), null));
		} catch (Exception e) {
			writeLog("generateAccessToken: %s", e);
			return new AccessToken(null);
		}
	}

	public TerminalAppConfig getTerminalAppConfig() {
		return new TerminalAppConfig(getConfig("examCenterId"));
	}

	public void saveExamStatus(String loginId, String bookletName, String year, String kaiji,
			String interviewElementPart, String statusCode, String infoLevelErrorFlag) {
		writeLog("send status: %s %s %s %s", loginId, bookletName, interviewElementPart, statusCode);
		// Status sending is best effort; a failure is only logged, and the caller can't tell.
		try {
			callApi(getConfig("examStatusApiUrl"), "POST", "loginId", loginId, "bookletName", bookletName, "year", year,
					"kaiji", kaiji, "interviewElementPart", interviewElementPart, "statusCode", statusCode,
					"infoLevelErrorFlag", infoLevelErrorFlag);
		} catch (Exception e) {
			writeLog("send status failed: %s", e);
		}
	}

	/**
	 * {resume interview id, status code} of the last status sent for this login and booklet;
	 * {null, ExamStatusManage.statusCode} while there is none.
	 */
	public String[] getExamStatus(String loginId, String bookletName) {
		try {
			HashMap<String, Object> status = callApi(getConfig("examStatusApiUrl"), "GET", "loginId", loginId, "bookletName", bookletName);
			if (status.get("statusCode") != null) {
				// Keeps the part of interviewElementPart before the first "-": "3-E102" gives "3".
				return new String[] { String.valueOf(status.get("interviewElementPart")).split("-")[0], status.get("statusCode").toString() };
			}
		} catch (Exception e) {
			writeLog("getExamStatus failed: %s", e);
		}
		// Also reached when the call fails, so an error reads the same as no status.
		return new String[] { null, ExamStatusManage.statusCode };
	}

	public void sendExamEndAndDataTrandNofification(String examId, String bookletName, String examEnd, String dataTrans,
			String bookletId) throws IOException {
		writeLog("send exam end: %s %s examEnd=%s dataTrans=%s", examId, bookletName, examEnd, dataTrans);
		// Unlike the status calls, a failure here reaches the caller.
		callApi(getConfig("examEndApiUrl"), "POST", "examId", examId, "bookletName", bookletName, "examEnd", examEnd,
				"dataTrans", dataTrans, "bookletId", bookletId);
	}

	public String readTestSetJson(String bookletName) throws IOException {
		return readFile(ifDir + "testset/" + bookletName + ".json");
	}

	public String readTestSetScriptJson(String bookletName) throws IOException {
		return readFile(ifDir + "testset/" + bookletName + "_script.json");
	}

	public String readTestSetBreadcrumbsJson(String bookletName) throws IOException {
		return readFile(ifDir + "testset/" + bookletName + "_breadcrumbs.json");
	}

	public String readTutorialsJson() throws IOException {
		return readFile(ifDir + "testset/tutorials.json");
	}

	/**
	 * The sections (part_num, part_name) of the current test set, in order, as a JSON array.
	 */
	public String mkSectionList() throws IOException {
		// The LinkedHashMap keeps sections in the order they first appear. putIfAbsent keeps the
		// first name seen for a part_num, so parts 1, 1, 2 give two sections.
		Map<String, JsonNode> sections = new LinkedHashMap<String, JsonNode>();
		for (JsonNode interview : mapper.readTree(readTestSetJson(currTestSetId)).path("interviews")) {
			sections.putIfAbsent(interview.path("part_num").asText(), mapper.createObjectNode()
					.put("part_num", interview.path("part_num").asText()).put("part_name", interview.path("part_name").asText()));
		}
		return mapper.writeValueAsString(sections.values());
	}

	/**
	 * Moves to the next test set: the number at the end of the id goes up by one, e.g. SPK001 to
	 * SPK002.
	 */
	public void incTestsetId() {
		// Only a number at the very end counts. The width is kept, and it grows only on overflow:
		// "SPK009" gives "SPK010" and "SPK999" gives "SPK1000". An id with no trailing digits
		// stays as it is.
		Matcher m = Pattern.compile("(\\d+)$").matcher(currTestSetId);
		if (m.find()) {
			currTestSetId = currTestSetId.substring(0, m.start())
					+ String.format("%0" + m.group(1).length() + "d", Long.parseLong(m.group(1)) + 1);
		}
		writeLog("incTestsetId: %s", currTestSetId);
	}

	public String getCompTransUrl() {
		return getConfig("compTransUrl");
	}

	public String makeAnsBaseDir() {
		// Creates the wav subfolder on every call and returns the folder with a trailing slash,
		// ready for file names.
		String ansDir = appDir + "/cbt/testResults/spkexam/";
		new File(ansDir + "wav/").mkdirs();
		return ansDir;
	}

	/**
	 * Synchronized together with saveTestState, so this object never reads a file it is half-way
	 * through writing. A missing file gives null; a file that doesn't parse is logged and also
	 * gives null.
	 */
	public synchronized SPKExamTestState loadTestState(String loginId) {
		File stateFile = new File(stateDir + loginId + ".json");
		try {
			return stateFile.isFile() ? mapper.readValue(stateFile, SPKExamTestState.class) : null;
		} catch (Exception e) {
			writeLog("loadTestState %s: %s", loginId, e);
			return null;
		}
	}

	public synchronized void saveTestState(SPKExamTestState ts) {
		try {
			new File(stateDir).mkdirs();
			// The file is named after login_id and is overwritten whole on each save.
			mapper.writerWithDefaultPrettyPrinter().writeValue(new File(stateDir + ts.login_id + ".json"), ts);
		} catch (Exception e) {
			writeLog("saveTestState %s: %s", ts.login_id, e);
		}
	}

	/**
	 * A new state with one detail entry an interview of the test set, started now (JST), saved.
	 */
	public SPKExamTestState createSPKExamTestState(String loginId, String bookletName, String applyId, String year,
			String kaiji, String bookletId) {
		try {
			JsonNode testSet = mapper.readTree(readTestSetJson(bookletName));
			SPKExamTestState ts = new SPKExamTestState();
			ts.login_id = loginId;
			ts.booklet_name = bookletName;
			// A given bookletId wins; otherwise the test set's own booklet_id is used.
			ts.booklet_id = bookletId != null ? bookletId : testSet.path("booklet_id").asText();
			ts.apply_id = applyId;
			ts.year = year;
			ts.kaiji = kaiji;
			ts.created_at = spkExamManage.getExamEndDate();
			for (JsonNode interview : testSet.path("interviews")) {
				HashMap<String, String> entry = new HashMap<String, String>();
				// Only these three keys are copied. Marks such as answered, reply_count and answer
				// are added to the entries later.
				for (String key : new String[] { "interview_id", "part_num", "part_name" }) {
					entry.put(key, interview.path(key).asText());
				}
				ts.detail.add(entry);
			}
			// Saved before returning. A failed save is only logged, so the returned state may not
			// be on disk.
			saveTestState(ts);
			return ts;
		} catch (Exception e) {
			writeLog("createSPKExamTestState %s %s: %s", loginId, bookletName, e);
			// Any failure, such as a missing test set file, gives null and saves nothing.
			return null;
		}
	}

	/**
	 * The entries after interviewId lose their answered mark.
	 */
	public void setResumePos(String loginId, String interviewId) {
		SPKExamTestState ts = loadTestState(loginId);
		if (ts == null) {
			writeLog("setResumePos: no state for %s", loginId);
			return;
		}
		// The named entry keeps its own mark. With 1, 2 and 3 answered and interviewId "2", only 3
		// loses its mark, so getResumePosition then gives "2". An unknown id clears nothing, but
		// the state is still saved.
		boolean after = false;
		for (HashMap<String, String> interview : ts.detail) {
			if (after) interview.remove("answered");
			if (interview.get("interview_id").equals(interviewId)) after = true;
		}
		saveTestState(ts);
	}

	protected SecretKeySpec getKey() {
		// AES takes the UTF-8 bytes of the configured text as the key, so those bytes must number
		// 16, 24 or 32, or init throws.
		return new SecretKeySpec(getConfig("encryptKey").getBytes(StandardCharsets.UTF_8), "AES");
	}

	/**
	 * AES-GCM; the 12-byte IV is put before the cipher text.
	 */
	protected byte[] encrypt(byte[] data) throws Exception {
		// A fresh random IV on each call, since GCM must never reuse an IV with the same key.
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
		// The output is the 12-byte IV, then the cipher text, then the 16-byte tag, so a 1000-byte
		// input becomes 1028 bytes.
		return ByteBuffer.allocate(12 + cipher.getOutputSize(data.length)).put(iv).put(cipher.doFinal(data)).array();
	}

	protected byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// Takes the IV from the first 12 bytes. Data not made by encrypt, or altered since, fails
		// the tag check and throws.
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, 12));
		return cipher.doFinal(data, 12, data.length - 12);
	}

	/**
	 * Encrypts the file in place; a missing file throws.
	 */
	public void encryptMP3File(String path) throws Exception {
		Path p = Paths.get(path);
		// The whole file is read into memory and overwritten. A second call seals the result
		// again.
		Files.write(p, encrypt(Files.readAllBytes(p)));
	}

	/**
	 * Encrypts in place the plain WAVs (those still starting with "RIFF") of this login and
	 * interview in the answer folder's wav/.
	 */
	public void encryptWavFile(String interviewId, String loginId) {
		// makeAnsBaseDir creates the folder first. Matching files end in
		// "_<login>_<interview>.wav".
		File[] files = new File(makeAnsBaseDir() + "wav/").listFiles();
		for (File file : files) {
			if (!file.getName().endsWith("_" + loginId + "_" + interviewId + ".wav")) continue;
			try {
				byte[] data = Files.readAllBytes(file.toPath());
				// Only files still starting with "RIFF" are sealed. A sealed file starts with its
				// random IV instead, so repeated calls leave it alone. Math.min lets files shorter
				// than 4 bytes through without an exception.
				if (new String(data, 0, Math.min(4, data.length), StandardCharsets.ISO_8859_1).equals("RIFF")) {
					Files.write(file.toPath(), encrypt(data));
					writeLog("encryptWavFile: %s", file.getName());
				}
			} catch (Exception e) {
				writeLog("encryptWavFile %s: %s", file.getName(), e);
			}
		}
	}

	/**
	 * Decrypts path into tmpFDir and returns the copy's path; "" when it cannot be decrypted.
	 */
	public String copyItemFile(String path) {
		try {
			new File(tmpFDir).mkdirs();
			// The copy keeps the source's file name, so two sources with the same name overwrite
			// each other's copy.
			String dest = tmpFDir + new File(path).getName();
			// Decryption runs before the write, so a failure leaves no file behind and returns "".
			Files.write(Paths.get(dest), decrypt(Files.readAllBytes(Paths.get(path))));
			return dest;
		} catch (Exception e) {
			writeLog("copyItemFile %s: %s", path, e);
			return "";
		}
	}

	public void delTempFile() {
		// Only entries directly in tmpFDir are deleted; a failed delete, such as on a non-empty
		// folder, is ignored.
		File[] files = new File(tmpFDir).listFiles();
		if (files == null) return;
		for (File file : files) {
			file.delete();
		}
	}
}
