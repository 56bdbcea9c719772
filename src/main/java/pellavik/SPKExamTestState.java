/*
 * Holds one login's exam progress, which cbtSPKExam reads and writes whole as JSON. Each
 * interview's flags are kept as text in its detail map. The methods here change only the object in
 * memory, so a caller must call saveTestState afterwards for a change to last. Interviews are
 * found by a linear scan of detail on interview_id, and every entry is expected to carry that key.
 */
package pellavik;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The state of one login's exam, stored as one JSON file a login. detail holds one entry an
 * interview of the test set, in its order.
 */
public class SPKExamTestState {

	public String login_id;
	public String booklet_name;
	public String booklet_id;
	public String apply_id;
	public String year;
	public String kaiji;
	public String created_at;
	public String ended_at;
	public String question_on_error_occure;
	public String resume_element_id;
	public boolean questionStateToBeginningClicked = false;
	public boolean is_audio_error_occure = false;
	public boolean exam_completion_api_notification = false;
	public boolean data_trans_api_notification = false;
	public boolean press_alt_ctrl_c = false;
	public ArrayList<HashMap<String, String>> detail = new ArrayList<HashMap<String, String>>();

	/**
	 * Returns the first entry whose interview_id equals the given id, or null when none does; a
	 * null id never matches.
	 */
	protected HashMap<String, String> findInterview(String interviewId) {
		for (HashMap<String, String> interview : detail) {
			if (interview.get("interview_id").equals(interviewId)) return interview;
		}
		return null;
	}

	/**
	 * An unknown id is only logged and changes nothing. The mark is the text "true", which
	 * getResumePosition tests for.
	 */
	public void answered(String interviewId, cbtSPKExam e) {
		HashMap<String, String> interview = findInterview(interviewId);
		if (interview == null) {
			e.writeLog("answered: no interview %s in %s", interviewId, booklet_name);
			return;
		}
		interview.put("answered", "true");
	}

	/**
	 * The last answered interview, or the first one when none is answered.
	 */
	public String getResumePosition(cbtSPKExam e) {
		// Walks detail in order, so the last marked entry wins: marks on 1 and 3 but not 2 give
		// "3". An empty detail gives null.
		String resumePosition = detail.isEmpty() ? null : detail.get(0).get("interview_id");
		for (HashMap<String, String> interview : detail) {
			if ("true".equals(interview.get("answered"))) resumePosition = interview.get("interview_id");
		}
		e.writeLog("getResumePosition: %s", resumePosition);
		return resumePosition;
	}

	/**
	 * The interview id in a TEMP part's name "<booklet>_<login>_<interview>_<time>TEMP.mp3".
	 */
	public String getResumePosition(cbtSPKExam e, String tempFileName) {
		String[] names = tempFileName.split("_");
		e.writeLog("getResumePosition: %s", tempFileName);
		// Counts from the end, so the booklet and login parts don't shift the result:
		// "SPK001_T4002_3_<time>TEMP.mp3" splits into four parts, and the one before last is "3".
		return names[names.length - 2];
	}

	public String getResumePositionAfterInfoLevelCheckError(cbtSPKExam e, String questionId) {
		// Keeps questionId when the test set has that interview; otherwise falls back to the last
		// answered one.
		if (findInterview(questionId) != null) return questionId;
		return getResumePosition(e);
	}

	public void setReplyCount(String interviewId, cbtSPKExam e, String count) {
		HashMap<String, String> interview = findInterview(interviewId);
		if (interview == null) {
			e.writeLog("setReplyCount: no interview %s in %s", interviewId, booklet_name);
			return;
		}
		interview.put("reply_count", count);
	}

	/**
	 * Encrypts the leftover plain WAVs of every interview of this login.
	 */
	public void normalizeTempFiles(cbtSPKExam e) {
		for (HashMap<String, String> interview : detail) {
			// Each interview gets its own try, so one failure is logged and the rest still run.
			try {
				e.encryptWavFile(interview.get("interview_id"), login_id);
			} catch (Exception ex) {
				e.writeLog("normalizeTempFiles: %s", ex);
			}
		}
	}
}
