package xone.runtime.core;

import com.pelvera.interfaces.IXmlNode;

/**
 * The definition node of a database engine (its <filter> operators and the like) for a data
 * connection, with the escaping of text values that the engine needs.
 */
public class XoneDbmsHolder {
    private final IXmlNode m_data;

    public XoneDbmsHolder(IXmlNode dbmsNode) {
        m_data = dbmsNode;
    }

    public IXmlNode getData() {
        return m_data;
    }

    /** Text goes between single quotes in a sentence, so a quote inside it is doubled. */
    public String EscapeString(String strValue) {
        if (strValue == null) {
            return null;
        }
        return strValue.replace("'", "''");
    }

    /** Quote doubling is all: no character is escaped with a backslash. */
    public boolean getHasEscapeChars() {
        return false;
    }
}
