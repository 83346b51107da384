package xone.runtime.scripting;

import java.util.ArrayList;

import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;

/**
 * Type information of one member of a runtime object: its name, whether it is a function or a
 * property, and its parameters in declaration order (name, type code, optional flag).
 */
public class XoneVBSTypeInfoHolder implements IRuntimeTypeInfo {
    private final String m_strName;
    private final RuntimeTypeInfoType m_type;
    private final ArrayList<String> m_lstParamNames = new ArrayList<>();
    private final ArrayList<Integer> m_lstParamTypes = new ArrayList<>();
    private final ArrayList<Boolean> m_lstParamOptional = new ArrayList<>();

    public XoneVBSTypeInfoHolder(String strName, RuntimeTypeInfoType type) {
        m_strName = strName;
        m_type = type;
    }

    public void AddParam(String strName, int nType, boolean bOptional) {
        m_lstParamNames.add(strName);
        m_lstParamTypes.add(nType);
        m_lstParamOptional.add(bOptional);
    }

    @Override
    public String getName() {
        return m_strName;
    }
}
