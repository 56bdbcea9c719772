/*
 * Holds the login state that exam classes share. The grade is static, so every instance sees the
 * last one set.
 */
package pellavik;

import java.util.HashMap;

public class cbtExamBase {

	// Grade of the examinee, set from the last successful login answer.
	public static String curStudentGrade = "";
	// The last login answer.
	public HashMap<String, Object> apiResponseMap = null;
}
