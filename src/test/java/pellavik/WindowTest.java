/*
 * Checks the spkExamManage object that the page script calls: its start-page values, how a failing
 * call surfaces, and redirects.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowTest {

	@BeforeAll
	static void start() throws Exception {
		ExamFx.start();
	}

	@Test
	void startPageCallsTheBridge() throws Exception {
		assertEquals("ecbt", ExamFx.js("spkExamManage.getSystemType()"));
		// The base is a file URL ending in cbt/public/spkexam/html/.
		assertTrue(((String) ExamFx.js("spkExamManage.getHtmlBaseURI()")).matches("file:///[^/].*/cbt/public/spkexam/html/"));
		assertEquals("index.html", ExamFx.js("spkExamManage.getStartPageName()"));
		assertTrue(((String) ExamFx.js("document.getElementById('info').textContent")).contains("getDisplay" + ExamFx.js("spkExamManage.getDisplay()")));
	}

	@Test
	void failingBridgeCallReachesSpkError() throws Exception {
		// A failing call returns null to the script, and the page's error text names the file.
		assertNull(ExamFx.js("spkExamManage.getHtmlTemplate('missing.html')"));
		assertTrue(((String) ExamFx.js("document.getElementById('error').textContent")).contains("missing.html"));
	}

	@Test
	void redirectOpensThePageRelativeToTheCurrentOne() throws Exception {
		try {
			ExamFx.js("spkExamManage.redirect('complete.html')");
			assertTrue(ExamFx.waitForPage("/spkexam/html/complete.html"));
		} finally {
			// Goes back to the start page even if the assertion fails, so the other tests find
			// index.html loaded.
			ExamFx.js("spkExamManage.redirect(spkExamManage.getSUrl())");
			assertTrue(ExamFx.waitForPage("/spkexam/html/index.html"));
		}
	}
}
