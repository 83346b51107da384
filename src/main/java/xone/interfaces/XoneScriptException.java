/*
 * Checked exception that carries an integer code and a source line number next to the usual
 * message and cause.
 */
package xone.interfaces;

public class XoneScriptException extends Exception {
	/**
	 * Special code value that callers can compare against getCode.
	 */
	public static final int E_SHOULDTRYDEFAULT  = -179001;
	
	private static final long serialVersionUID = 1L;
	private int m_code = 0;
	private int m_line = 0;
	public XoneScriptException(Throwable th, int code, int line) {
		super(th);
		m_code = code;
		m_line = line;
	}
	/**
	 * A null message makes toString throw NullPointerException before the exception is built.
	 */
	public XoneScriptException(Throwable th, CharSequence message, int code, int line) {
		super(message.toString(), th);
		m_code = code;
		m_line = line;
	}
	public XoneScriptException(CharSequence message, int code, int line) {
		super(message.toString()); 
		m_code = code;
		m_line = line;
	}
	public int getCode() {
		return m_code;
	}
	public int getLine() {
		return m_line;
	}
}
