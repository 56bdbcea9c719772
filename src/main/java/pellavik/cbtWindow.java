/*
 * Starts JavaFX, creates the one cbtSPKExam and shows its WebView in a window the size of the
 * screen, then loads the start page. It also handles page navigation and shutdown.
 */
package pellavik;

import java.net.URI;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * The start: a window as large as the screen whose WebView shows the exam pages. Named launch
 * parameters (--key=value) are handed to the pages; --startPage names another start page.
 */
public class cbtWindow extends Application {

	/**
	 * Read by getLoginApiUrl to choose the login URL. It is empty until start copies it from
	 * config.
	 */
	public static String system_type = "";
	// The open exam.
	public cbtExamBase currObj;
	protected cbtSPKExam spkExam;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
		// getNamed keeps only --key=value arguments.
		spkExam = new cbtSPKExam(this, getParameters().getNamed(), bounds.getWidth(), bounds.getHeight());
		currObj = spkExam;
		// Set after the cbtSPKExam constructor has loaded the config and before any page can log
		// in.
		system_type = spkExam.getConfig("system_type");
		stage.setScene(new Scene(spkExam.view, bounds.getWidth(), bounds.getHeight()));
		stage.setTitle("SPK Exam");
		stage.setOnCloseRequest(evt -> exit());
		stage.show();
		spkExam.writeLog("start: %s", spkExam.strSUrl);
		// Loaded last, so the bridge listener is already in place for the first page.
		spkExam.engine.load(spkExam.strSUrl);
	}

	/**
	 * With "GET", opens url in the exam's WebView; a relative url is taken from the current page.
	 */
	public void JHttpRequest(String url, String param, String method) {
		if (!"GET".equals(method)) {
			spkExam.writeLog("JHttpRequest: method %s is not supported", method);
			return;
		}
		String location = spkExam.engine.getLocation();
		// A relative url is resolved against the current page: "complete.html" on
		// ".../html/index.html" gives ".../html/complete.html".
		spkExam.engine.load(location == null || location.isEmpty() ? url : URI.create(location).resolve(url).toString());
	}

	public void exit() {
		Platform.exit();
		// System.exit ends the JVM even if other non-daemon threads are still running.
		System.exit(0);
	}
}
