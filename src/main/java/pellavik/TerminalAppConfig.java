/*
 * Carries the exam center id that getTerminalAppConfig takes from config.properties.
 */
package pellavik;

public class TerminalAppConfig {

	private String examCenterId;

	public TerminalAppConfig(String examCenterId) {
		this.examCenterId = examCenterId;
	}
	public String getExamCenterId() {
		return examCenterId;
	}
}
