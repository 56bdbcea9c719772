package pellavik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.concurrent.Worker;

class WindowTest {

	@BeforeAll
	static void start() throws Exception {
		ExamFx.start();
	}

	@Test
	void startPageCallsTheBridge() throws Exception {
		assertEquals("ecbt", ExamFx.js("spkExamManage.getSystemType()"));
		assertTrue(((String) ExamFx.js("spkExamManage.getHtmlBaseURI()")).matches("file:///[^/].*/cbt/public/spkexam/html/"));
		assertEquals("index.html", ExamFx.js("spkExamManage.getStartPageName()"));
		assertTrue(((String) ExamFx.js("document.getElementById('info').textContent")).contains("getDisplay" + ExamFx.js("spkExamManage.getDisplay()")));
	}

	@Test
	void failingBridgeCallReachesSpkError() throws Exception {
		assertNull(ExamFx.js("spkExamManage.getHtmlTemplate('missing.html')"));
		assertTrue(((String) ExamFx.js("document.getElementById('error').textContent")).contains("missing.html"));
	}

	static boolean loaded(String page) {
		return ExamFx.exam.engine.getLoadWorker().getState() == Worker.State.SUCCEEDED && ExamFx.exam.engine.getLocation().endsWith(page)
				&& ExamFx.exam.engine.executeScript("window.spkExamManage") == ExamFx.spk;
	}

	@Test
	void redirectOpensThePageRelativeToTheCurrentOne() throws Exception {
		try {
			ExamFx.js("spkExamManage.redirect('complete.html')");
			assertTrue(ExamFx.waitFx(() -> loaded("/spkexam/html/complete.html"), 10));
		} finally {
			ExamFx.js("spkExamManage.redirect(spkExamManage.getSUrl())");
			assertTrue(ExamFx.waitFx(() -> loaded("/spkexam/html/index.html"), 10));
		}
	}
}
