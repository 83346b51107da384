package xone.runtime.core;

/**
 * A named value handed to a script together with an event, such as ("e", the event object):
 * the script sees the value under that name.
 */
public class CXoneNameValuePair {
    private final String m_strName;
    private final Object m_value;

    public CXoneNameValuePair(String strName, Object value) {
        m_strName = strName;
        m_value = value;
    }

    public String getName() {
        return m_strName;
    }

    public Object getValue() {
        return m_value;
    }
}
