package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.StringUtils;

/**
 * Script object SqlManager: runs SQL on the app's own database connection.
 * executeQuery(sql) gives the rows, each an object of column name to value;
 * execute(sql) runs a sentence the way the app runs its own (queued for replication when the
 * connection replicates) and gives what the connection answers.
 */
public class SqlManager extends BaseRuntimeObject
{
	private final IXoneApp appData;

	public SqlManager(Context context, IXoneApp appData)
	{
		super(context, "SqlManager");
		this.appData = appData;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new SqlManager(context, appData);
	}

	private XoneConnectionData getConnection()
	{
		Object connection = appData.GetConnection();
		if (!(connection instanceof XoneConnectionData))
			throw new IllegalStateException(getName() + ": The app has no database connection");
		return (XoneConnectionData) connection;
	}

	@ScriptAllowed
	public Scriptable executeQuery(Object... args) throws Exception
	{
		Utils.CheckNullParameters("ExecuteQuery", args);
		Utils.CheckIncorrectParamCount("ExecuteQuery", args, 1);

		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.getCurrentContext();
		Scriptable scope = XOneJavascript.getGlobalScope();
		ArrayList<Object> lstRows = new ArrayList<>();

		ResultSet rs = getConnection().CreateRecordset(StringUtils.SafeToString(args[0]));
		try
		{
			int nColumns = rs.getColumnCount();
			while (rs.next())
			{
				Scriptable row = cx.newObject(scope);
				for (int i = 0; i < nColumns; i++)
					ScriptableObject.putProperty(row, rs.getColumnName(i), rs.getValue(i + 1, -1));
				lstRows.add(row);
			}
		}
		finally
		{
			rs.close();
		}
		return cx.newArray(scope, lstRows.toArray());
	}

	@ScriptAllowed
	public Object execute(Object... args) throws Exception
	{
		Utils.CheckNullParameters("Execute", args);
		Utils.CheckIncorrectParamCount("Execute", args, 1);
		return getConnection().ExecuteSqlString(StringUtils.SafeToString(args[0]));
	}
}
