/*
 * Gives scripts an XMLSerializer. Both new XMLSerializer() and XMLSerializer() return a fresh
 * serializer function object. Its serializeToString method writes a W3C DOM node, such as a
 * DOMParser document or one of its elements, as XML text through an identity transform. Failures
 * reach the script as WrappedException.
 */
package com.pelvera.android.javascript.objects.xml.serializer;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.w3c.dom.Node;

/**
 * XMLSerializer: new XMLSerializer().serializeToString(node) gives the XML text of a W3C DOM node
 * (as DOMParser returns them), without an XML declaration.
 */
public class NativeXMLSerializer extends BaseFunction
{
	public NativeXMLSerializer()
	{
		ScriptableObject.putProperty(this, "serializeToString", new BaseFunction()
		{
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
			{
				// jsToJava unwraps a script-wrapped Java Node. Any other value, and a call with no
				// arguments, fails the check below.
				Object node = args.length > 0 ? Context.jsToJava(args[0], Node.class) : null;
				if (!(node instanceof Node))
					throw new IllegalArgumentException("serializeToString(): Argument is not an XML node");
				return serializeToString((Node) node);
			}
		});
	}

	public static String serializeToString(Node node)
	{
		try
		{
			// A transformer made without a stylesheet copies the node as it is, with no
			// indentation set.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			throw new WrappedException(e);
		}
	}

	@Override
	public Scriptable construct(Context cx, Scriptable scope, Object[] args)
	{
		NativeXMLSerializer serializer = new NativeXMLSerializer();
		ScriptRuntime.setFunctionProtoAndParent(serializer, cx, ScriptableObject.getTopLevelScope(scope));
		return serializer;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// A call without new gives the same result as construct.
		return construct(cx, scope, args);
	}
}
