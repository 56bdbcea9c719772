/*
 * Follows a spoken answer from microphone to stored file. It records, saves the WAV, runs
 * convertMP3 (which converts, joins parts, keeps copies and posts the exam status), then checks
 * the results. Durations are checked with ffprobe on decrypted copies, file names are checked in
 * the answer folder and in tmprecording, and statuses are read back from the server. All tests
 * share one SPKExamManage and one answer folder, so each uses its own login to keep its files
 * apart.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Mp3Test {

	static SPKExamManage spk;
	static cbtSPKExam exam;
	static String ans;

	@BeforeAll
	static void start() throws Exception {
		ExamFx.start();
		spk = ExamFx.spk;
		exam = ExamFx.exam;
		ans = spk.makeAnsBaseDir();
	}

	/**
	 * Clears the saved state and any file whose name holds "_login_" in both folders, so files
	 * from earlier runs don't change the counts asserted later. mkdirs comes first because
	 * listFiles gives null for a folder that does not exist. getResumeInterviewId then starts the
	 * login afresh.
	 */
	static void newLogin(String login) throws Exception {
		ExamFx.deleteState(login);
		for (String dir : new String[] { ans, exam.appDir + "/cbt/applog/tmprecording" }) {
			new File(dir).mkdirs();
			for (File f : new File(dir).listFiles()) if (f.getName().contains("_" + login + "_")) f.delete();
		}
		ExamFx.fx(() -> spk.getResumeInterviewId(login, "SPK001", "AP9", "2026", "2"));
	}

	/** Records sec seconds, saves the WAV and converts it as the page does; returns ffmpeg's exit code. */
	static int answer(String login, String iid, String element, int sec, String marker) throws Exception {
		// The WAV is named set_login_interview. The marker ends the MP3 name: "##" produces the
		// final joined answer, while "@@" leaves a timestamped TEMP part, as the second test
		// shows.
		String wav = ans + "wav/SPK001_" + login + "_" + iid + ".wav";
		ExamFx.fx(() -> { spk.startRecordSound(sec); return null; });
		// The recording must have reached full progress and stopped before it can be stopped at a
		// volume and saved.
		assertTrue(ExamFx.waitFx(() -> spk.getRecordingProgress() == 1.0 && !spk.isRecording(), 20));
		assertTrue(ExamFx.fx(() -> { spk.stopRecordSound(100); return spk.saveRecordedSound(wav); }));
		return convert(wav, ans + "SPK001_" + login + "_" + iid + marker + ".mp3", login, iid, element);
	}

	static int convert(String wav, String mp3, String login, String iid, String element) throws Exception {
		ExamFx.fx(() -> { spk.convertMP3(wav, mp3, login, "SPK001", iid, "AP9", "2026", "2", iid, element); return null; });
		// getConvMP3Result is read only after conversion ends. The wait for merging then ensures
		// the files and the posted status are final before a caller checks them.
		assertTrue(ExamFx.waitFx(() -> !spk.isConvertingMP3(), 30));
		int result = ExamFx.fx(() -> spk.getConvMP3Result());
		assertTrue(ExamFx.waitFx(() -> spk.isMeargingCompleted(), 30));
		return result;
	}

	static double decryptedDuration(String path) throws Exception {
		// copyItemFile returns a path to a decrypted copy; the WAV checks below show that the
		// stored file lacks the RIFF header and the copy has it. ffprobe prints the duration
		// alone, so it parses as a double.
		String plain = exam.copyItemFile(path);
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", plain).start();
		return Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim());
	}

	static Map<String, Object> status(String login) throws Exception {
		return ExamFx.get("examStatus?loginId=" + login + "&bookletName=SPK001");
	}

	@Test
	void oneRecordingBecomesTheEncryptedAnswer() throws Exception {
		newLogin("T6001");
		assertEquals(0, answer("T6001", "1", "E101", 2, "##"));
		assertEquals(2.0, decryptedDuration(ans + "SPK001_T6001_1.mp3"), 0.1);
		// Besides the answer, one copy named with a 14-digit stamp goes to tmprecording and
		// decrypts to the same 2 s.
		File[] copies = new File(exam.appDir + "/cbt/applog/tmprecording").listFiles((d, n) -> n.matches("SPK001_T6001_1_\\d{14}\\.mp3"));
		assertEquals(1, copies.length);
		assertEquals(2.0, decryptedDuration(copies[0].getPath()), 0.1);
		String wav = ans + "wav/SPK001_T6001_1.wav";
		assertNotEquals("RIFF", new String(Files.readAllBytes(Paths.get(wav)), 0, 4));
		assertEquals("RIFF", new String(Files.readAllBytes(Paths.get(exam.copyItemFile(wav))), 0, 4));
		// A single final part on interview 1 with element E101 posts S011 and element part
		// "1-NA-1".
		assertEquals("S011", status("T6001").get("statusCode"));
		assertEquals("1-NA-1", status("T6001").get("interviewElementPart"));
	}

	@Test
	void partsAreJoinedWithThePlaceholderBetween() throws Exception {
		newLogin("T6002");
		assertEquals(0, answer("T6002", "3", "E201", 1, "@@"));
		// The "@@" part is kept only as one stamped TEMP file, so no answer file is written yet.
		assertTrue(new File(ans).list((d, n) -> n.matches("SPK001_T6002_3_\\d{14}TEMP\\.mp3")).length == 1);
		// The pause makes the stamp of the second part differ from the first, so its copy does not
		// take the same name.
		Thread.sleep(1000);
		spk.setInfoLevelErrorFlag(true);
		assertEquals(0, answer("T6002", "3", "E201", 2, "##"));
		// The 1 s part and the 2 s part make 3 s, and the placeholder joined between them brings
		// the total to about 3.5 s.
		assertEquals(3.5, decryptedDuration(ans + "SPK001_T6002_3.mp3"), 0.2);
		assertEquals(2, new File(exam.appDir + "/cbt/applog/tmprecording").list((d, n) -> n.matches("SPK001_T6002_3_\\d{14}\\.mp3")).length);
		// With the info-level flag set, the post is S103 with this interview's element part, and
		// the flag is sent as "true".
		assertEquals("S103", status("T6002").get("statusCode"));
		assertEquals("3-E201-2", status("T6002").get("interviewElementPart"));
		assertEquals("true", status("T6002").get("infoLevelErrorFlag"));
		spk.setInfoLevelErrorFlag(true);
		// When the Ctrl+Alt+C flag is also set, the next answer posts S102 and not S103.
		spk.setCtrlAltCFlag(true);
		assertEquals(0, answer("T6002", "2", "E102", 1, "##"));
		assertEquals("S102", status("T6002").get("statusCode"));
		assertEquals("2-NA-1", status("T6002").get("interviewElementPart"));
	}

	@Test
	void failedConversionAndMergeAreReported() throws Exception {
		newLogin("T6003");
		// Marks interviews 1 to 3 answered, then lays out two unreadable TEMP parts and a folder
		// where the joined answer must be written, so both the conversion and the join fail.
		for (String id : new String[] { "1", "2", "3" }) spk.setAnsweredInterviewId("T6003", "SPK001", id, "AP9", "2026", "2");
		Files.writeString(Paths.get(ans, "SPK001_T6003_2_20260101000001TEMP.mp3"), "not an mp3");
		Files.writeString(Paths.get(ans, "SPK001_T6003_2_20260101000002TEMP.mp3"), "not an mp3 either");
		Path unwritable = Files.createDirectories(Paths.get(ans, "SPK001_T6003_2.mp3"));
		try {
			// A missing WAV makes ffmpeg exit non-zero, and the run is logged in the day's
			// exception log under "[ffmpeg] ".
			assertNotEquals(0, convert(ans + "wav/missing.wav", ans + "SPK001_T6003_2##.mp3", "T6003", "2", "E102"));
			String exceptions = Files.readString(Paths.get(exam.appDir, "cbt/applog/exception_" + exam.getDateStr("yyyyMMdd") + ".log"));
			assertTrue(exceptions.contains("[ffmpeg] ") && exceptions.contains("missing.wav"));
			assertTrue(ExamFx.fx(() -> spk.isMeargeException()));
			assertTrue(((String) ExamFx.js("document.getElementById('error').textContent")).contains("FileMergeError"));
			// Interview 2, whose join failed, is the one to resume even though it was marked
			// answered.
			assertEquals("2", ExamFx.fx(() -> spk.getResumeInterviewId("T6003", "SPK001", "AP9", "2026", "2")));
		} finally {
			// The merge-error state is static, so it is reset here; otherwise later tests in the
			// same JVM would still see the failure.
			Files.delete(unwritable);
			SPKExamManage.previousMergeError = false;
			SPKExamManage.errorThreadInfo.clear();
			SPKExamManage.latestThreadStateInFile = 0;
		}
	}

	@Test
	void reloadMovesTheQuestionsFiles() throws Exception {
		newLogin("T6004");
		Path part = Files.write(Paths.get(ans, "SPK001_T6004_1_20260101000000TEMP.mp3"), new byte[] { 1 });
		Path answer = Files.write(Paths.get(ans, "SPK001_T6004_1.mp3"), new byte[] { 2 });
		// Given the final answer name, the reload call moves both the TEMP part and the answer
		// into tmprecording, each under its own stamp.
		ExamFx.js("spkExamManage.moveTempFileOnReload('SPK001_T6004_1.mp3')");
		assertFalse(Files.exists(part) || Files.exists(answer));
		assertEquals(2, new File(exam.appDir + "/cbt/applog/tmprecording").list((d, n) -> n.matches("SPK001_T6004_1_\\d{14}\\.mp3")).length);
	}

	@Test
	void srCheckUploadsTheRecordingWithTheTerminal() throws Exception {
		// The terminal-state file name is the base for both the WAV and the MP3. The login and
		// interview arguments are left empty because this recording belongs to no examinee.
		String name = ExamFx.fx(() -> spk.getTermStateFileName());
		String base = exam.appDir + "/cbt/applog/" + name;
		ExamFx.fx(() -> { spk.startRecordSound(1); return null; });
		assertTrue(ExamFx.waitFx(() -> !spk.isRecording() && spk.getRecordingProgress() == 1.0, 20));
		assertTrue(ExamFx.fx(() -> { spk.stopRecordSound(100); return spk.saveRecordedSound(base + ".wav"); }));
		assertEquals(0, convert(base + ".wav", base + ".mp3", "", "", ""));
		// The upload runs on its own thread, so the test waits for isSRCheckStatusThreadCompleted
		// before asking the server what it received.
		ExamFx.fx(() -> { spk.isUploadTermStateMp3(); return null; });
		assertTrue(ExamFx.waitFx(() -> spk.isSRCheckStatusThreadCompleted(), 30));
		cbtAdmExam adm = new cbtAdmExam();
		Map<String, Object> received = ExamFx.get("srcheck?macId=" + adm.getMacId());
		assertEquals("T014", received.get("statusCode"));
		assertEquals("EC0001", received.get("examCenterId"));
		assertEquals(adm.getPcHostName(), received.get("hostName"));
		assertEquals(name + ".mp3", received.get("srcheck_file"));
		// The saved upload must equal the local MP3 byte for byte, so the multipart body carries
		// the file unchanged.
		assertArrayEquals(Files.readAllBytes(Paths.get(base + ".mp3")), Files.readAllBytes(Paths.get("stubs/received", name + ".mp3")));
		String srLog = Files.readString(Paths.get(exam.appDir, "cbt/applog/SRCheckLog_" + exam.getDateStr("yyyyMMdd") + ".log"), StandardCharsets.UTF_8);
		assertTrue(srLog.contains("upload mp3 file:" + name + ".mp3"));
		// A later status for the same file replaces what the server holds for this MAC id.
		spk.sendSRCheckStatus("T013", name);
		assertEquals("T013", ExamFx.get("srcheck?macId=" + adm.getMacId()).get("statusCode"));
	}
}
