/*
 * Stand-in for the app's backend (test scope): a logical failure, answered with HTTP 200 and the envelope
 * {"code": code, "msg": msg}.
 */
package backend;

public class Fail extends RuntimeException {
	public static final int LOGIN = 101, INVALID = 102, CAPTCHA = 103, PASSWORD = 104, NOT_FOUND = 105, CONFLICT = 106;

	private static final long serialVersionUID = 1L;

	public final int code;

	public Fail(int code, String msg) {
		super(msg);
		this.code = code;
	}
}
