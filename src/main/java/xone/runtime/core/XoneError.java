/*
 * Holds a script-visible error record (a number, a description and a failed SQL text) and exposes
 * it through plain getters and setters and through name-based dispatch. GetTypeInfo looks a member
 * name up in a shared static table, and GetPropertyManager wraps that info for the scripting
 * engine. Invoke routes property reads and writes to WrapNormalProperty or runs Clear. Names are
 * matched without regard to case because each lookup lowercases them first.
 */
package xone.runtime.core;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneError;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneError implements IRuntimeObject, IXoneError, IDisposable
{
    private static final String TAG = "XoneError";
    private static final XoneMessageHolder m_messages = new XoneMessageHolder("EN");

    /**
     * Built once when the class loads and shared by every instance; the keys are lowercase to
     * match the lowercased lookups, while the stored names keep their script casing.
     */
    private static final Hashtable<String, XoneVBSTypeInfoHolder> m_lstTypeInfoList = createTypeInfoData();
    private int m_nError;
    private String m_strError;
    private String m_strFailedSql;

    private static Hashtable<String, XoneVBSTypeInfoHolder> createTypeInfoData()
    {
        Hashtable<String, XoneVBSTypeInfoHolder> hashData = new Hashtable<String, XoneVBSTypeInfoHolder>();
        hashData.put("number", new XoneVBSTypeInfoHolder("Number", RuntimeTypeInfoType.RTTI_PROPERTY));
        hashData.put("description", new XoneVBSTypeInfoHolder("Description", RuntimeTypeInfoType.RTTI_PROPERTY));
        hashData.put("failedsql", new XoneVBSTypeInfoHolder("FailedSQL", RuntimeTypeInfoType.RTTI_PROPERTY));
        hashData.put("clear", new XoneVBSTypeInfoHolder("Clear", RuntimeTypeInfoType.RTTI_FUNCTION));

        return hashData;
    }

    @Override
    @ScriptAllowed
    public int getNumber()
    {
        return m_nError;
    }

    @ScriptAllowed
    public void setNumber(int nNumber)
    {
        m_nError = nNumber;
    }

    @Override
    @ScriptAllowed
    public String getDescription()
    {

        return m_strError;
    }

    @ScriptAllowed
    public void setDescription(String strText)
    {
        m_strError = strText;
    }

    @Override
    @ScriptAllowed
    public String getFailedSql()
    {
        return m_strFailedSql;
    }

    @ScriptAllowed
    public void setFailedSql(String strText)
    {
        m_strFailedSql = strText;
    }



    @Override
    public void Clear()
    {
        setNumber(0);
        setDescription(null);
        setFailedSql(null);
    }

    @Override
    public Object GetPropertyManager(String funcName, Object[] args) 
    {
        // The manager gets this object and the type info for the name; for a name missing from the
        // table, that info is null.
        XoneVBSPropertyManager manager = new XoneVBSPropertyManager(funcName, this, null, GetTypeInfo(funcName));
        manager.setParameters(args);
        return manager;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String funcName) 
    {

        // Locale.US keeps the lowercasing independent of the device locale, so 'NUMBER' still
        // becomes 'number' under locales whose case rules treat 'I' differently.
        String strName = funcName.toLowerCase(Locale.US);
        return m_lstTypeInfoList.get(strName);
    }

    @Override
    public Object Invoke(String funcName, int nType, Object[] args) throws XoneGenericException
    {
        String strName = funcName.toLowerCase(Locale.US);
        // Only the three property names reach WrapNormalProperty. 'clear' runs Clear and then
        // returns null. Any other name throws -90101, with the name in its original case
        // substituted for '{0}'.
        if (strName.equals("number") || strName.equals("description") || strName.equals("failedsql")) 
            return WrapNormalProperty(strName, nType, args);
        else if (strName.equals("clear")) 
            Clear();
        else
            throw new XoneGenericException(-90101, m_messages.GetMessage("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'").replace("{0}", funcName));

        return null;

    }

    /**
     * CheckNullParameters must run first, because a null array would fail on args.length here
     * instead of raising the script error.
     */
    private void CheckIncorrectParamCount(String funcName, Object[] args, int nExpected) throws XoneGenericException
    {
        if (args.length != nExpected) throw new XoneGenericException(-92119, m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", funcName));
    }

    private void CheckNullParameters(String funcName, Object[] args) throws XoneGenericException
    {
        if (args == null) throw new XoneGenericException(-92113, m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", funcName));
    }


    // nType 1 sets the property, nType 2 reads it
    private Object WrapNormalProperty(String strName, int nType, Object[] args) throws XoneGenericException
    {
        switch(nType)
        {
            case 1:
                // A write needs exactly one argument, so assigning Number = 5 passes {5}; a null
                // array raises -92113 and any other count raises -92119.
                CheckNullParameters(strName, args);
                CheckIncorrectParamCount(strName, args, 1);
                switch(strName)
                {
                    case "number":
                        setNumber(NumberUtils.SafeToInt(args[0]));
                        break;
                    case "description":
                        setDescription(StringUtils.SafeToString(args[0]));
                        break;
                    case "failedsql":
                        setFailedSql(StringUtils.SafeToString(args[0]));
                        break;
                }
                break;
            case 2:
                switch(strName)
                {
                    case "number":
                        // Reads widen the int to a Long, so scripts receive Number as a 64-bit
                        // value.
                        return Long.valueOf(getNumber());
                    case "description":
                        return getDescription();
                    case "failedsql":
                        return getFailedSql();
                    default:
                        break;
                }
                break;
        }
        // Writes, and any nType other than 1 or 2, return null without raising an error.
        return null;
    }

    @ScriptAllowed
    public void clear()
    {
        Clear();
    }

    @Override
    public boolean dispose()
    {
        // Unlike Clear, this keeps the error number and releases only the two strings.
        setDescription(null);
        setFailedSql(null);
        return true;
    }

    @Override
    public String getDefaultMethod() 
    {
        return "";
    }

    @Override
    public String getName()
    {
        return "XoneError";
    }
    @Override
    public IRuntimeScope getScope()
    {
        return null;
    }
}
