/*
 * Holds the login, interview, booklet and exam keys of one merge thread's work, and whether that
 * work failed. SPKExamManage.saveThreadState receives it. Its values never change after
 * construction.
 */
package pellavik;

// What a failed merge thread was working on; the getters keep the spelling their callers use.
public class ThreadInfo {

	private String loginId;
	private String interviewId;
	private String bookletName;
	private boolean errorInExecution;
	private String applyId;
	private String year;
	private String kaiji;

	/**
	 * Every value is stored as given, nulls included; nothing is checked.
	 */
	public ThreadInfo(String loginId, String interviewId, String bookletName, boolean errorInExecution,
			String applyId, String year, String kaiji) {
		this.loginId = loginId;
		this.interviewId = interviewId;
		this.bookletName = bookletName;
		this.errorInExecution = errorInExecution;
		this.applyId = applyId;
		this.year = year;
		this.kaiji = kaiji;
	}
	public String getLoginId() {
		return loginId;
	}
	public String getInerviewId() {
		return interviewId;
	}
	public String getBooklet_name() {
		return bookletName;
	}
	public boolean isErrorInExceution() {
		return errorInExecution;
	}
	public String getApplyId() {
		return applyId;
	}
	public String getYear() {
		return year;
	}
	public String getKaiji() {
		return kaiji;
	}
}
