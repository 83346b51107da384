/*
 * Gives scripts a DOMParser. Both new DOMParser() and DOMParser() return a fresh parser function
 * object. Its parseFromString method parses the text into a namespace-aware W3C Document, which
 * the script gets as a wrapped Java object. Parser failures reach the script as WrappedException.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * DOMParser: new DOMParser().parseFromString(text, mimeType) gives the W3C DOM document of the
 * text (namespace aware).
 */
public class NativeDOMParser extends BaseFunction
{
	public NativeDOMParser()
	{
		ScriptableObject.putProperty(this, "parseFromString", new BaseFunction()
		{
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
			{
				if (args.length < 1)
					throw new IllegalArgumentException("parseFromString(): Empty text argument");
				// Only the first argument is read, so every text is parsed as XML.
				return Context.javaToJS(parseFromString(Context.toString(args[0])), scope);
			}
		});
	}

	public static Document parseFromString(String sText)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Each feature is set on its own, so a parser that rejects one of them still gets the
			// others.
			trySetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// External general and parameter entities and external DTD loading are turned off for
			// every parse.
			trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
			trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(sText)));
		}
		catch (Exception e)
		{
			// SAXException, IOException and configuration errors reach the script wrapped, where
			// try/catch can catch them.
			throw new WrappedException(e);
		}
	}

	private static void trySetFeature(DocumentBuilderFactory factory, String sFeature, boolean bValue)
	{
		try
		{
			factory.setFeature(sFeature, bValue);
		}
		catch (ParserConfigurationException e)
		{
			// feature not supported by this parser implementation
		}
	}

	@Override
	public Scriptable construct(Context cx, Scriptable scope, Object[] args)
	{
		NativeDOMParser parser = new NativeDOMParser();
		// With the Function prototype and the top-level scope set, the new parser behaves like any
		// script function object, and its parseFromString property can be called.
		ScriptRuntime.setFunctionProtoAndParent(parser, cx, ScriptableObject.getTopLevelScope(scope));
		return parser;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// A call without new gives the same result as construct.
		return construct(cx, scope, args);
	}
}
