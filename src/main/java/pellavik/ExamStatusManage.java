/*
 * Keeps the one status code that every exam status lookup shares.
 */
package pellavik;

public class ExamStatusManage {

	// Status code reported by getExamStatus before the server holds any status.
	public static String statusCode = null;
}
