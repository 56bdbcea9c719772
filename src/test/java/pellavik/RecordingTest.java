/*
 * Tests recording, the mic check, the silence and loudness watchdog, and the mapping of samples to
 * level bands in SPKExamManage, fed by microphone input written through ExamFx.writeMic. All tests
 * share one SPKExamManage and its static flags. restore therefore puts back the watchdog times
 * from the config, turns the check page off and clears the issue flag after each test, so one
 * test's settings cannot change the next one's outcome.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.concurrent.Task;

class RecordingTest {

	static SPKExamManage spk;

	@BeforeAll
	static void start() throws Exception {
		ExamFx.start();
		spk = ExamFx.spk;
	}

	@AfterEach
	void restore() throws Exception {
		spk.infoLevel_LowBenchMark_Time = Integer.parseInt(ExamFx.exam.getConfig("infoLevel_LowBenchMark_Time"));
		spk.infoLevel_HighBenchMark_Time = Integer.parseInt(ExamFx.exam.getConfig("infoLevel_HighBenchMark_Time"));
		spk.setEvnRecordCheckPage(false);
		SPKExamManage.check_info_level_issue = false;
	}

	/** Records sec seconds from the stand-in microphone, stops at volume and returns the WAV's samples. */
	static short[] record(int sec, int volume) throws Exception {
		ExamFx.fx(() -> { spk.startRecordSound(sec); return null; });
		assertTrue(ExamFx.waitFx(() -> spk.getRecordingProgress() == 1.0 && !spk.isRecording(), 20));
		ExamFx.fx(() -> { spk.stopRecordSound(volume); return null; });
		// The WAV is always written to the same name, so each call overwrites the previous
		// recording.
		String wav = spk.makeAnsBaseDir() + "wav/SPK001_T5001_1.wav";
		assertTrue(ExamFx.fx(() -> spk.saveRecordedSound(wav)));
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wav))) {
			assertEquals(44100f, in.getFormat().getSampleRate());
			// The frame length sizes the array, so each frame is read as one 16-bit little-endian
			// sample.
			short[] samples = new short[(int) in.getFrameLength()];
			ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			return samples;
		}
	}

	@Test
	void recordingHoldsTheInputScaledByTheVolume() throws Exception {
		ExamFx.writeMic(1000, 5);
		short[] samples = record(2, 100);
		// Two seconds at 44100 Hz gives 88200 samples.
		assertEquals(88200, samples.length);
		for (short s : samples) assertEquals(1000, Math.abs(s));
		// Volume 0 does not silence the recording: an input of 1000 comes out as 100, a tenth.
		for (short s : record(2, 0)) assertEquals(100, Math.abs(s));
	}

	@Test
	void aSilentMicrophoneIsMutedWhileRecording() throws Exception {
		for (int amplitude : new int[] { 0, 1000 }) {
			ExamFx.writeMic(amplitude, 5);
			List<Boolean> muted = new ArrayList<>();
			ExamFx.fx(() -> {
				spk.startRecordSound(2);
				// The listener samples isMicMute only while recording runs, so values arriving
				// after the stop are not counted.
				spk.taskRecording.valueProperty().addListener((o, old, info) -> { if (spk.isRecording()) muted.add(spk.isMicMute(100)); });
				return null;
			});
			assertTrue(ExamFx.waitFx(() -> spk.getRecordingProgress() == 1.0 && !spk.isRecording(), 20));
			ExamFx.fx(() -> { spk.stopRecordSound(100); return null; });
			// Silence must read as muted on every sample, while an amplitude of 1000 must give at
			// least one unmuted reading.
			assertEquals(amplitude == 0, !muted.contains(false), "amplitude " + amplitude + ": " + muted);
		}
	}

	@Test
	void micCheckLevelFollowsTheInputAndTheVolume() throws Exception {
		// These values come from the running configuration, so changing it changes these
		// expectations.
		assertEquals(5, spk.getMicCheckOKLevel());
		assertArrayEquals(new int[] { 9, 2, 3 }, new int[] { spk.getRecordingThresholdMax(), spk.getRecordingThresholdMin(), spk.getRecordingThresholdCheckingDuration() });
		ExamFx.writeMic(8000, 120);
		// An input of 8000 peaks at level 8 at volume 100 and at 5 at volume 0. An input of 300
		// gives 4 and 0.
		assertArrayEquals(new int[] { 8, 5 }, micCheckLevels());
		ExamFx.writeMic(300, 120);
		assertArrayEquals(new int[] { 4, 0 }, micCheckLevels());
	}

	/** The highest levels a running mic check shows at volume 100 and 0. */
	static int[] micCheckLevels() throws Exception {
		int[] max = new int[2];
		ExamFx.fx(() -> { spk.startMicCheck(); return null; });
		// Polls twenty times, 50 ms apart, and keeps the highest level, because a single read may
		// catch a lower value.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			max[0] = Math.max(max[0], ExamFx.fx(() -> spk.getMicCheckLevel(100)));
			max[1] = Math.max(max[1], ExamFx.fx(() -> spk.getMicCheckLevel(0)));
		}
		ExamFx.fx(() -> { spk.stopMicCheck(); return null; });
		return max;
	}

	@Test
	void deleyForTimerStopEndsMicCheckAndRecording() throws Exception {
		ExamFx.writeMic(1000, 5);
		ExamFx.fx(() -> { spk.startMicCheck(); spk.startRecordSound(1); return null; });
		// deleyForTimerStop ends both the recording and the mic check: the level drops to 0, and a
		// new one-second recording still yields 44100 samples.
		assertTrue(ExamFx.fx(() -> spk.deleyForTimerStop()));
		assertFalse(spk.isRecording());
		assertEquals(0, (int) ExamFx.fx(() -> spk.getMicCheckLevel(100)));
		assertEquals(44100, record(1, 100).length);
	}

	@Test
	void recordingWithoutTheMicrophoneInputFails() throws Exception {
		// Without the input file the line cannot open; the page shows an error naming "Line", and
		// saving then returns false.
		Files.deleteIfExists(Paths.get("stubs/mic.raw"));
		ExamFx.fx(() -> { spk.startRecordSound(1); return null; });
		assertTrue(ExamFx.waitFx(() -> ((String) ExamFx.exam.engine.executeScript("document.getElementById('error').textContent")).contains("Line"), 10));
		ExamFx.fx(() -> { spk.stopRecordSound(100); return null; });
		assertFalse(ExamFx.fx(() -> spk.saveRecordedSound(spk.makeAnsBaseDir() + "wav/none.wav")));
		// Puts the input back for the tests that follow.
		ExamFx.writeMic(1000, 5);
	}

	@Test
	void silenceWhileRecordingRaisesTheInfoLevelIssue() throws Exception {
		ExamFx.writeMic(0, 5);
		spk.infoLevel_LowBenchMark_Time = 1000;
		ExamFx.fx(() -> { spk.startRecordSound(1); return null; });
		assertTrue(ExamFx.waitFx(() -> spk.getRecordLevel(100) == 0 && SPKExamManage.check_info_level_issue, 5));
		ExamFx.deleteState("T5002");
		// Once the issue flag is raised, adding interview "1" records "2" as
		// question_on_error_occure in the state file.
		spk.addQuestionInterviewIdInStateFile("T5002", "SPK001", "1", "AP9", "2026", "2", "E101");
		assertEquals("2", ExamFx.exam.loadTestState("T5002").question_on_error_occure);
	}

	/** Polls getRecordLevel for 1.5 s on a recording whose level stays at level. */
	static boolean watchdogRaised(int level) throws Exception {
		// The counters are static, so they are cleared to stop an earlier run from shifting the
		// timing.
		SPKExamManage.check_info_level_issue = false;
		SPKExamManage.addDateCheckFlag = 0;
		SPKExamManage.addDateCheckFlagforHigh = 0;
		ExamFx.fx(() -> {
			Task<SPKExamManage.RecordSoundInfo> task = new Task<SPKExamManage.RecordSoundInfo>() {
				@Override protected SPKExamManage.RecordSoundInfo call() {
					// The task returns a RecordSoundInfo with a fixed level and is run at once, so
					// getRecordLevel reads that level from taskRecording.
					return spk.new RecordSoundInfo(null, level);
				}
			};
			task.run();
			spk.taskRecording = task;
			return null;
		});
		// Fifteen polls 100 ms apart watch the level for about 1.5 s.
		for (int i = 0; i < 15; i++) {
			ExamFx.fx(() -> spk.getRecordLevel(100));
			Thread.sleep(100);
		}
		ExamFx.fx(() -> { spk.stopRecordSound(100); return null; });
		return SPKExamManage.check_info_level_issue;
	}

	@Test
	void watchdogTimersAndTheCheckPage() throws Exception {
		spk.infoLevel_LowBenchMark_Time = 1000;
		spk.infoLevel_HighBenchMark_Time = 1000;
		// With both times at 1000 ms, a low level of 10 and a high level of 32000 each raise the
		// issue, while a middle level of 1000 does not.
		assertTrue(watchdogRaised(10));
		assertTrue(watchdogRaised(32000));
		assertFalse(watchdogRaised(1000));
		spk.infoLevel_LowBenchMark_Time = 2000;
		// A 2000 ms limit is longer than the 1.5 s of polling, so nothing is raised.
		assertFalse(watchdogRaised(10));
		// With the check page on, silence raises nothing even within the 1000 ms limit.
		spk.setEvnRecordCheckPage(true);
		spk.infoLevel_LowBenchMark_Time = 1000;
		assertFalse(watchdogRaised(10));
	}

	@Test
	void levelBands() {
		// Bands go by magnitude, so -100 gives the same band as 100. Up to 32 is band 0, 33 is
		// band 1, 4125 is band 8 and 32766 is band 10, while 32767 falls back to 0.
		int[][] cases = { { 0, 0 }, { 32, 0 }, { 33, 1 }, { 100, 2 }, { -100, 2 }, { 4125, 8 }, { 32766, 10 }, { 32767, 0 } };
		for (int[] c : cases) assertEquals(c[1], spk.convRecLevel(c[0]), "sample " + c[0]);
	}
}
