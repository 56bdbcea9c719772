/*
 * Drives the running program through its page bridge and checks the results in the state files,
 * the answer folder and the local exam server. All tests share the one window and bridge that
 * ExamFx starts. Most tests reset their login's state first through freshState, and calls that
 * touch the page run on the FX thread through ExamFx.fx.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class ContentStateTest {

	static SPKExamManage spk;
	static cbtSPKExam exam;

	@BeforeAll
	static void start() throws Exception {
		ExamFx.start();
		spk = ExamFx.spk;
		exam = ExamFx.exam;
	}

	/**
	 * Deletes the login's state, then lets getResumeInterviewId create a new one. A new state
	 * resumes at the first interview, "1".
	 */
	static SPKExamTestState freshState(String login) throws Exception {
		ExamFx.deleteState(login);
		assertEquals("1", ExamFx.fx(() -> spk.getResumeInterviewId(login, "SPK001", "AP9", "2026", "2")));
		return exam.loadTestState(login);
	}

	@Test
	void testSetContentAndSections() throws Exception {
		// The login makes SPK001 the current test set, which mkSectionList and incTestsetId then
		// use.
		ExamFx.fx(() -> spk.chkLogin("1000002", "pass5678"));
		assertTrue(spk.readTestSetJson("SPK001").contains("\"booklet_id\": \"BK2026-SPK001\""));
		assertTrue(spk.readTestSetScriptJson("SPK001").contains("\"3\""));
		assertTrue(spk.readTestSetBreadcrumbsJson("SPK001").contains("Part 2"));
		assertTrue(spk.readTutorialsJson().contains("End exam"));
		assertTrue(spk.getHtmlTemplate("question.html").contains("{{script}}"));
		// SPK001 has three interviews in two parts, so two sections come back in part order.
		assertEquals("[{\"part_num\":\"1\",\"part_name\":\"Part 1 Read aloud\"},{\"part_num\":\"2\",\"part_name\":\"Part 2 Answer the question\"}]",
				ExamFx.fx(() -> spk.mkSectionList()));
		// The trailing number goes up by one and keeps its three-digit width.
		ExamFx.fx(() -> { spk.incTestsetId(); return null; });
		assertEquals("SPK002", spk.getCurTestSetId());
	}

	@Test
	void dataFilesDecryptWithTheProgramsKey() throws Exception {
		ExamFx.fx(() -> { spk.decryptDataFile("prompt1.mp3"); return null; });
		byte[] prompt = Files.readAllBytes(Paths.get(spk.getDecryptedFileDir(), "prompt1.mp3"));
		// "ID3" is the header of an MP3 file, so the data file decrypted with the program's key.
		assertEquals("ID3", new String(prompt, 0, 3));
		Path copy = Files.write(Paths.get(spk.makeAnsBaseDir(), "roundtrip.mp3"), prompt);
		// Seals a copy with encryptMP3File and opens it again with copyItemFile, which must give
		// back the same bytes.
		exam.encryptMP3File(copy.toString());
		assertFalse(new String(Files.readAllBytes(copy), 0, 3).equals("ID3"));
		assertArrayEquals(prompt, Files.readAllBytes(Paths.get(exam.copyItemFile(copy.toString()))));
		Files.delete(copy);
		// A plain JSON file can't be decrypted, so the page's error element must show the failure
		// message.
		ExamFx.fx(() -> { spk.decryptDataFile("../if/testset/tutorials.json"); return null; });
		assertTrue(((String) ExamFx.js("document.getElementById('error').textContent")).contains("復号化に失敗"));
		ExamFx.fx(() -> { spk.delTempFile(); return null; });
		assertEquals(0, new File(spk.getDecryptedFileDir()).list().length);
	}

	@Test
	void resumeFromTheStateFile() throws Exception {
		SPKExamTestState ts = freshState("T4001");
		assertEquals(3, ts.detail.size());
		assertEquals("BK2026-SPK001", ts.booklet_id);
		// Marking interview 2 answered moves the resume point to "2".
		spk.setAnsweredInterviewId("T4001", "SPK001", "2", "AP9", "2026", "2");
		assertEquals("2", ExamFx.fx(() -> spk.getResumeInterviewId("T4001", "SPK001", "AP9", "2026", "2")));
	}

	@Test
	void resumeFromLeftoverPartsMovesThemAndDropsTheOldAnswer() throws Exception {
		freshState("T4002");
		// A leftover TEMP part for interview 3, with the finished answer of the same interview
		// beside it.
		Path part = Files.write(Paths.get(spk.makeAnsBaseDir(), "SPK001_T4002_3_20260101000000TEMP.mp3"), new byte[] { 1 });
		Path answer = Files.write(Paths.get(spk.makeAnsBaseDir(), "SPK001_T4002_3.mp3"), new byte[] { 2 });
		assertEquals("3", ExamFx.fx(() -> spk.getResumeInterviewId("T4002", "SPK001", "AP9", "2026", "2")));
		assertFalse(Files.exists(part));
		assertFalse(Files.exists(answer));
		// The part is moved to applog/tmprecording without its TEMP suffix, and the old answer is
		// gone.
		assertTrue(Files.exists(Paths.get(exam.appDir, "cbt/applog/tmprecording/SPK001_T4002_3_20260101000000.mp3")));
	}

	@Test
	void resumeAfterAnAudioErrorReopensTheExamAtThatQuestion() throws Exception {
		SPKExamTestState ts = freshState("T4003");
		// The flag is on only while the two errors are recorded, then turned off again, since it
		// is static and shared by every test.
		SPKExamManage.check_info_level_issue = true;
		spk.addQuestionInterviewIdInStateFile("T4003", "SPK001", "1", "AP9", "2026", "2", "E102");
		spk.addQuestionInterviewIdInStateFile("T4003", "SPK001", "2", "AP9", "2026", "2", "E201");
		SPKExamManage.check_info_level_issue = false;
		assertTrue(spk.checkInfoLevelError("T4003"));
		assertEquals("Part 1 Read aloud", spk.isAudioError("T4003"));
		assertEquals("E102", spk.getResumeElementId("T4003"));
		// Recording the end with the completion notice set, so the resume is checked on an exam
		// that counts as finished.
		spk.saveExamEndDate("T4003", "SPK001", "3", "AP9", "2026", "2");
		ts = exam.loadTestState("T4003");
		ts.exam_completion_api_notification = true;
		exam.saveTestState(ts);
		assertEquals("2", ExamFx.fx(() -> spk.getResumeInterviewId("T4003", "SPK001", "AP9", "2026", "2")));
		ts = exam.loadTestState("T4003");
		// Resuming clears the error question, the end time and the completion notice.
		assertNull(ts.question_on_error_occure);
		assertNull(ts.ended_at);
		assertFalse(ts.exam_completion_api_notification);
	}

	@Test
	void failedMergeMovesTheResumePointBack() throws Exception {
		freshState("T4004");
		// All three interviews answered, so before the failed merge the resume point would be "3".
		for (String id : new String[] { "1", "2", "3" }) spk.setAnsweredInterviewId("T4004", "SPK001", id, "AP9", "2026", "2");
		// The static counter is reset before and after the call, so the saved thread state is
		// neither skipped here nor carried into other tests.
		SPKExamManage.latestThreadStateInFile = 0;
		spk.saveThreadState(new ThreadInfo("T4004", "2", "SPK001", true, "AP9", "2026", "2"));
		SPKExamManage.latestThreadStateInFile = 0;
		assertEquals("2", ExamFx.fx(() -> spk.getResumeInterviewId("T4004", "SPK001", "AP9", "2026", "2")));
	}

	@Test
	void loginAfterRestartFromTheBeginningResetsTheStart() throws Exception {
		SPKExamTestState ts = freshState("1000003");
		ts.created_at = "2000-01-01 00:00:00";
		ts.questionStateToBeginningClicked = true;
		exam.saveTestState(ts);
		// Logging in again after a restart from the beginning must clear the flag and give
		// created_at a new value.
		ExamFx.fx(() -> spk.chkLogin("1000003", "pass9012"));
		ts = exam.loadTestState("1000003");
		assertFalse(ts.questionStateToBeginningClicked);
		assertNotEquals("2000-01-01 00:00:00", ts.created_at);
	}

	@Test
	void repliesAnswersAndCtrlAltCAreKeptInTheState() throws Exception {
		freshState("1000003");
		ExamFx.fx(() -> spk.chkLogin("1000003", "pass9012"));
		// The reply count goes to interview 1 and the yes/no answer to interview 2, which are
		// detail entries 0 and 1.
		ExamFx.js("spkExamManage.setReplyClickCount('1', '2', '1000003'); spkExamManage.setYesNoTypeAnswerJson('2', 'yes')");
		assertFalse(spk.getCtrlAltCFlag("1000003"));
		ExamFx.fx(() -> {
			// The constructor's flags are shift, control, alt and meta, so this is Ctrl+Alt+C.
			// Firing it on the view passes it through cbtSPKExam's filter.
			Event.fireEvent(exam.view, new KeyEvent(KeyEvent.KEY_PRESSED, "c", "c", KeyCode.C, false, true, true, false));
			return null;
		});
		assertTrue(spk.getCtrlAltCFlag("1000003"));
		SPKExamTestState ts = exam.loadTestState("1000003");
		assertEquals("2", ts.detail.get(0).get("reply_count"));
		assertEquals("yes", ts.detail.get(1).get("answer"));
	}

	/** Logs 1000002 in on the start page and ends the exam with its End exam button. */
	static void endExamOnThePage() throws Exception {
		ExamFx.js("document.getElementById('examId').value = '1000002'; document.getElementById('password').value = 'pass5678'; login(); endExam()");
		assertTrue(ExamFx.waitForPage("/spkexam/html/complete.html"));
		// Going back to the start page leaves the window ready for the next call.
		ExamFx.js("spkExamManage.redirect(spkExamManage.getSUrl())");
		assertTrue(ExamFx.waitForPage("/spkexam/html/index.html"));
	}

	@Test
	void endOfExamIsKeptAndNotifiedOnce() throws Exception {
		freshState("1000002");
		// The server's count before the first end, so only calls from this test are counted.
		Object before = ExamFx.get("examEnd?examId=1000002&bookletName=SPK001").getOrDefault("count", 0);
		endExamOnThePage();
		String endedAt = exam.loadTestState("1000002").ended_at;
		assertNotNull(endedAt);
		assertTrue(exam.loadTestState("1000002").exam_completion_api_notification);
		// Waits more than a second, so a second write of ended_at would show as a different value.
		Thread.sleep(1100);
		endExamOnThePage();
		assertEquals(endedAt, exam.loadTestState("1000002").ended_at);
		// The end is sent once and the second end sends nothing, and the booklet id reaches the
		// server.
		assertEquals((Integer) before + 1, ExamFx.get("examEnd?examId=1000002&bookletName=SPK001").get("count"));
		assertEquals("BK2026-SPK001", ExamFx.get("examEnd?examId=1000002&bookletName=SPK001").get("bookletId"));
	}
}
