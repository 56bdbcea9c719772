/*
 * Holds values the whole program shares: the folder it starts in, and the login kinds.
 */
package cbtutil;

public class CommonConstant {

	// The application folder is the working folder the program starts in.
	public static final String APPLICATION_DIRECTORY = System.getProperty("user.dir");
	// Login kinds sent to the login API: KIND[0] a login with a password, KIND[1] the end-of-exam
	// check without one.
	public static final Integer[] KIND = { 1, 2 };
}
