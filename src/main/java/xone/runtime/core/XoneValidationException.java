package xone.runtime.core;

import com.pelvera.exceptions.XoneGenericException;

/**
 * A value or object failed the app's validation; its message is shown to the user as it is.
 */
public class XoneValidationException extends XoneGenericException {
    private static final long serialVersionUID = 1L;

    public XoneValidationException(int nCode, String sMessage) {
        super(nCode, sMessage);
    }
}
