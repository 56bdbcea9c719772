/*
 * Starts the program once per JVM, then lets the tests run code on the FX thread, run page script,
 * wait for page loads and query the server. start polls until the launched window's page carries
 * its bridge, then reads the exam object out of the bridge by reflection. fx is the only path onto
 * the FX thread; js, waitFx and waitForPage are built on it.
 */
package pellavik;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The program as its start joins it, once a test run: the exam server stand-in, the window
 * launched through cbtWindow with its start page loaded, and the page's SPKExamManage.
 */
class ExamFx {

	static SPKExamManage spk;
	static cbtSPKExam exam;
	/**
	 * Its port must match the one serverUp checks.
	 */
	static final String API = "http://localhost:18080/api/";

	/**
	 * Synchronized, and returns early once spk is set, because Application.launch may be called
	 * only once per JVM and all test classes share this launch.
	 */
	static synchronized void start() throws Exception {
		if (spk != null) return;
		// Starts the server script only when nothing is listening yet, and stops it when the JVM
		// shuts down.
		if (!serverUp()) {
			Process server = new ProcessBuilder("java", "stubs/ExamServer.java").inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		}
		// The microphone input file is written before launch, so it is already in place when the
		// program starts.
		writeMic(1000, 10);
		// Application.launch blocks until the program exits, so it runs on its own thread.
		new Thread(() -> Application.launch(cbtWindow.class)).start();
		// Polls up to 300 times 100 ms, about 30 seconds, for a window whose page carries the
		// bridge.
		for (int i = 0; i < 300 && spk == null; i++) {
			Thread.sleep(100);
			// Before the FX toolkit is up, runLater throws; fxOrNull turns that into null so
			// polling goes on.
			WebView view = fxOrNull(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof Stage && ((Stage) w).getScene().getRoot() instanceof WebView) return (WebView) ((Stage) w).getScene().getRoot();
				}
				return null;
			});
			if (view != null) {
				// Asks for the bridge only after the load has succeeded, since it is set at that
				// point.
				Object o = fx(() -> view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED ? view.getEngine().executeScript("window.spkExamManage") : null);
				if (o instanceof SPKExamManage) spk = (SPKExamManage) o;
			}
		}
		// Reads the bridge's private cExam field to reach the same cbtSPKExam the window uses.
		Field f = SPKExamManage.class.getDeclaredField("cExam");
		f.setAccessible(true);
		exam = (cbtSPKExam) f.get(spk);
		// Waits up to 10 seconds more for a server started above.
		for (int i = 0; i < 100 && !serverUp(); i++) Thread.sleep(100);
	}

	static boolean serverUp() {
		// Connecting is enough; a refused connection means no server yet.
		try (Socket s = new Socket("localhost", 18080)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static <T> T fxOrNull(Callable<T> c) {
		try {
			return fx(c);
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs c on the FX thread, as the page's calls run, and returns its result. */
	static <T> T fx(Callable<T> c) throws Exception {
		// If c throws, the error is rethrown wrapped in an ExecutionException. Calling fx from the
		// FX thread itself blocks until the 30 second timeout.
		CompletableFuture<T> result = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try {
				result.complete(c.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	static Object js(String script) throws Exception {
		return fx(() -> exam.engine.executeScript(script));
	}

	/** Polls cond on the FX thread until it is true or seconds run out. */
	static boolean waitFx(Callable<Boolean> cond, int seconds) throws Exception {
		// Checks seconds times 10 times, 100 ms apart.
		for (int i = 0; i < seconds * 10; i++) {
			if (fx(cond)) return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Waits until page is loaded with the bridge on its window. */
	static boolean waitForPage(String page) throws Exception {
		// Checking the bridge as well ensures the load listener has already run for the new page.
		return waitFx(() -> exam.engine.getLoadWorker().getState() == Worker.State.SUCCEEDED
				&& ((String) exam.engine.executeScript("document.URL")).endsWith(page)
				&& exam.engine.executeScript("window.spkExamManage") == spk, 10);
	}

	/** The stand-in server's answer to a GET. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(API + path).openConnection();
		// The status isn't checked, and the body must be a JSON object.
		return new ObjectMapper().readValue(con.getInputStream(), Map.class);
	}

	/** The microphone stand-in's input: seconds of a square wave of this amplitude. */
	static void writeMic(int amplitude, double seconds) throws Exception {
		// 16-bit little-endian samples at 44100 a second: 10 seconds gives 441000 samples, or
		// 882000 bytes.
		ByteBuffer buf = ByteBuffer.allocate((int) (44100 * seconds) * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The sign flips every 50 samples, a period of 100 samples, which is 441 Hz.
		for (int i = 0; buf.hasRemaining(); i++) buf.putShort((short) ((i / 50) % 2 == 0 ? amplitude : -amplitude));
		Files.write(Paths.get("stubs/mic.raw"), buf.array());
	}

	static void deleteState(String loginId) {
		// A missing file is ignored, since the result of delete is not checked.
		new File(exam.stateDir + loginId + ".json").delete();
	}
}
