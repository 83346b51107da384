package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * A property of a runtime object taken together with the parameters it was called with, as
 * GetPropertyManager hands it to a script engine.
 */
public class XoneVBSPropertyManager implements IRuntimePropertyManager {
    private final String m_strName;
    private final IRuntimeObject m_owner;
    private final IScriptRuntime m_runtime;
    private final IRuntimeTypeInfo m_typeInfo;
    private Object[] m_parameters;

    public XoneVBSPropertyManager(String strName, IRuntimeObject owner, IScriptRuntime runtime, IRuntimeTypeInfo typeInfo) {
        m_strName = strName;
        m_owner = owner;
        m_runtime = runtime;
        m_typeInfo = typeInfo;
    }

    public void setParameters(Object[] parameters) {
        m_parameters = parameters;
    }
}
