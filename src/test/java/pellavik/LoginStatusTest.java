/*
 * Checks how SPKExamManage handles logins, the admin password and exam statuses. Logins and
 * statuses depend on the answers and the records of the server that the shared ExamFx setup
 * reaches, so the expected values below are that server's examinee data.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginStatusTest {

	static SPKExamManage spk;

	@BeforeAll
	static void start() throws Exception {
		ExamFx.start();
		spk = ExamFx.spk;
	}

	@Test
	void loginTakesTheServersAnswer() throws Exception {
		// A successful chkLogin returns the login code. It also fills the current test set, grade
		// and end date that the next lines read, so those getters only make sense after the call.
		assertEquals("A-AP0001-2026-2", ExamFx.fx(() -> spk.chkLogin("1000001", "pass1234")));
		assertEquals("SPK001", spk.getCurTestSetId());
		assertEquals("2", spk.getCurStudentGrade());
		assertEquals("2026-12-31", spk.getCurExamEndDate());
		// After a successful login, no error message is held for "A".
		assertNull(ExamFx.fx(() -> spk.getLoginErrMess("A")));
	}

	@Test
	void failedLoginsLeaveEmptySlotsAndTheServersMessage() throws Exception {
		// A failed login returns the error code followed by three dashes, and getLoginErrMess
		// gives the server's text for that code.
		assertEquals("E01---", ExamFx.fx(() -> spk.chkLogin("1000002", "wrong")));
		assertEquals("The password is not correct.", ExamFx.fx(() -> spk.getLoginErrMess("E01")));
		assertEquals("E02---", ExamFx.fx(() -> spk.chkLogin("9999999", "pass1234")));
		assertEquals("No examinee has this exam id.", ExamFx.fx(() -> spk.getLoginErrMess("E02")));
		// After the E02 failure, asking for E01 gives null, so only the latest failure's message
		// is kept.
		assertNull(ExamFx.fx(() -> spk.getLoginErrMess("E01")));
	}

	@Test
	void adminPassword() throws Exception {
		assertTrue(spk.chkAdmPassword("adm-2026"));
		assertFalse(spk.chkAdmPassword("adm-2025"));
	}

	@Test
	void examStatusGoesThroughTheServer() throws Exception {
		// nanoTime makes the booklet name new on every run, so no status saved earlier can answer
		// the first getExamStatus.
		String booklet = "STATUS" + System.nanoTime();
		spk.setStatusCode("S001");
		// With nothing stored, the first slot is null and the second is the code set by
		// setStatusCode.
		assertArrayEquals(new String[] { null, "S001" }, spk.getExamStatus("1000003", booklet));
		spk.saveExamStatus("1000003", booklet, "2026", "2", "3-E201-2", "S011", "false");
		// The first slot is the part before the first dash of the saved "3-E201-2", and the second
		// is the saved code.
		assertArrayEquals(new String[] { "3", "S011" }, spk.getExamStatus("1000003", booklet));
		// From page script the same call returns an array that JavaScript can index, which proves
		// the bridge hands arrays through.
		assertEquals("3 / S011", ExamFx.js("var s = spkExamManage.getExamStatus('1000003', '" + booklet + "'); s[0] + ' / ' + s[1]"));
	}

	@Test
	void infoErrorWithoutARunningMergeSendsS102() throws Exception {
		String booklet = "CONTINUE" + System.nanoTime();
		spk.sendStatusInfoErrorButContinue("1000003", booklet, "2026", "2", "2-NA-1");
		// With no merge running, the call posts S102 and leaves the info-level flag "false" on the
		// server.
		assertEquals("S102", ExamFx.get("examStatus?loginId=1000003&bookletName=" + booklet).get("statusCode"));
		assertEquals("false", ExamFx.get("examStatus?loginId=1000003&bookletName=" + booklet).get("infoLevelErrorFlag"));
	}
}
