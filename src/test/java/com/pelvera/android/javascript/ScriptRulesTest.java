/*
 * Each test runs script values through Rhino: a context is entered before the test and left after
 * it, and object() turns a literal into a NativeObject. The tests then check how RhinoUtils reads
 * typed members, converts whole objects to JSON and Intent extras, how ScriptInfo splits a script
 * name at '|', and how XoneGlobalUI.cleanScriptStringValue trims names.
 */
package com.pelvera.android.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.javascript.debugguer.ScriptInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules that scripts' values go through: typed reads of script objects, their JSON and
 * Intent forms, the script location of an error, and names as scripts write them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScriptRulesTest {

    private Context cx;
    private ScriptableObject scope;

    @Before
    public void enter() {
        cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        // The standard objects give the scope Object, Array and Function, which the evaluated
        // literals need.
        scope = cx.initStandardObjects();
    }

    @After
    public void exit() {
        Context.exit();
    }

    /**
     * The parentheses make the source an expression; bare braces would be parsed as a block
     * statement, not an object literal.
     */
    private NativeObject object(String sSource) {
        return (NativeObject) cx.evaluateString(scope, "(" + sSource + ")", "test", 1, null);
    }

    @Test
    public void typedReadsConvertWhatTheyCanAndGiveTheDefaultOtherwise() {
        // One member for each kind of value the typed reads must handle, including null,
        // undefined, a function, a nested object and an array holding null.
        NativeObject o = object("{n: 1, d: 2.5, t: '7', yes: 'TRUE', zero: 0, nul: null, und: undefined, f: function(){}, o: {a: 1}, arr: ['x', null]}");

        // The number 1 must come out as "1", with no decimal part.
        assertEquals("1", RhinoUtils.SafeGetString(o, "n", "def"));
        assertEquals("def", RhinoUtils.SafeGetString(o, "missing", "def"));
        // Null, undefined and a nested object all give the default, just as a missing key does.
        assertEquals("def", RhinoUtils.SafeGetString(o, "nul", "def"));
        assertEquals("def", RhinoUtils.SafeGetString(o, "und", "def"));
        assertEquals("def", RhinoUtils.SafeGetString(o, "o", "def"));
        // Text "7" parses, 2.5 truncates to 2, and 'TRUE' is not a number, so it gives the default
        // -1.
        assertEquals(7, RhinoUtils.SafeGetInt(o, "t", -1));
        assertEquals(2, RhinoUtils.SafeGetInt(o, "d", -1));
        assertEquals(-1, RhinoUtils.SafeGetInt(o, "yes", -1));
        // 'TRUE' counts as true in any case and 0 counts as false; '7' with a default of true must
        // give true.
        assertTrue(RhinoUtils.SafeGetBoolean(o, "yes", false));
        assertFalse(RhinoUtils.SafeGetBoolean(o, "zero", true));
        assertTrue(RhinoUtils.SafeGetBoolean(o, "t", true));
        assertNull(RhinoUtils.SafeGetFunction(o, "n"));
        assertTrue(RhinoUtils.SafeGetFunction(o, "f") != null);
        // A number is not an object, so the default null comes back; the nested object can be read
        // like any other.
        assertNull(RhinoUtils.SafeGetNativeObject(o, "n", null));
        assertEquals(1, RhinoUtils.SafeGetInt(RhinoUtils.SafeGetNativeObject(o, "o", null), "a", 0));
        // The array keeps its length, and a null element stays null instead of becoming text.
        String[] arr = RhinoUtils.SafeGetStringArray(o, "arr", null);
        assertEquals(2, arr.length);
        assertEquals("x", arr[0]);
        assertNull(arr[1]);
        // A null object gives the default instead of throwing.
        assertEquals(3, RhinoUtils.SafeGetInt(null, "n", 3));
    }

    @Test
    public void jsonAndIntentFormsOfAScriptObject() throws Exception {
        NativeObject o = object("{name: 'a', n: 2, nested: {list: [1, 'b']}, skip: function(){}}");

        JSONObject json = RhinoUtils.toJsonObject(o);
        assertEquals("a", json.getString("name"));
        assertEquals(2, json.getInt("n"));
        assertEquals("b", json.getJSONObject("nested").getJSONArray("list").getString(1));
        // The function member is left out of the JSON, while the nested object and array are
        // converted member by member.
        assertFalse(json.has("skip"));

        // Each extra takes the type of its value: text, boolean or double.
        Intent intent = RhinoUtils.toIntent(object("{name: 'a', on: true, n: 2.5}"));
        assertEquals("a", intent.getStringExtra("name"));
        assertTrue(intent.getBooleanExtra("on", false));
        assertEquals(2.5, intent.getDoubleExtra("n", 0), 0);
        // A null object still gives an Intent, with no extras.
        assertTrue(RhinoUtils.toIntent(null).getExtras() == null);
    }

    @Test
    public void theScriptLocationComesFromTheScriptName() throws Exception {
        ScriptInfo node = new ScriptInfo("Pedidos|cerrar", "var a = 1;\n  b();  \n");
        assertEquals("Pedidos", node.getCollectionName());
        assertEquals("cerrar", node.getNodeName());
        assertEquals("b();", node.getLine(2));
        assertNull(node.getLine(5));

        ScriptInfo field = new ScriptInfo("Pedidos|onchange|CANTIDAD", "");
        assertEquals("onchange", field.getNodeName());
        assertEquals("CANTIDAD", field.getFieldName());

        // A name without '|' has an empty collection, and the whole name is the node.
        ScriptInfo bare = new ScriptInfo("suelto", "");
        assertEquals("", bare.getCollectionName());
        assertEquals("suelto", bare.getNodeName());
    }

    @Test
    public void namesAsScriptsWriteThemLoseSpacesAndOnePairOfQuotes() {
        assertEquals("NAME", XoneGlobalUI.cleanScriptStringValue("  'NAME' "));
        assertEquals("NAME", XoneGlobalUI.cleanScriptStringValue("\"NAME\""));
        // Only a matching pair of quotes is removed; a lone quote character stays as it is.
        assertEquals("'NAME\"", XoneGlobalUI.cleanScriptStringValue("'NAME\""));
        assertEquals("'", XoneGlobalUI.cleanScriptStringValue("'"));
    }
}
