package xone.interfaces;

/**
 * Object that scripts can create and call: members are invoked by name and described by type info.
 */
public interface IRuntimeObject {
    Object Invoke(String funcName, int nType, Object[] args) throws Exception;

    IRuntimeTypeInfo GetTypeInfo(String funcName);

    Object GetPropertyManager(String funcName, Object[] args) throws XoneScriptException;

    String getDefaultMethod();

    String getName();

    IRuntimeScope getScope();
}
