/*
 * Parses a small mappings document with XmlDocument and checks how its nodes are found: by tag, by
 * tag with an attribute value, through group elements, and again after children are removed or
 * replaced. Both tests start from a fresh parse of the same text, so the changes made in one do
 * not reach the other.
 */
package com.pelvera.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A mappings definition is parsed into nodes that are then selected by tag and attribute. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlDocumentTest {
    /**
     * The clients collection has six direct children: prop NAME, group 1, prop NOTES, action save,
     * frame F1 and contents C1. AGE sits one level down, inside the group.
     */
    private static final String MAPPINGS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<xml>\n"
            + " <coll name=\"clients\" sql=\"SELECT * FROM gen_clients\">\n"
            + "  <prop name=\"NAME\" type=\"T\"/>\n"
            + "  <group name=\"1\">\n"
            + "   <prop name=\"AGE\" type=\"N\"/>\n"
            + "  </group>\n"
            + "  <prop name=\"NOTES\" type=\"X\"/>\n"
            + "  <action name=\"save\">do it</action>\n"
            + "  <frame name=\"F1\"/>\n"
            + "  <contents name=\"C1\" src=\"users\"/>\n"
            + " </coll>\n"
            + " <coll name=\"users\"/>\n"
            + "</xml>";

    private static XmlDocument parse() throws Exception {
        XmlDocument doc = new XmlDocument();
        // The string is handed over as UTF-8 bytes, the encoding its XML declaration names.
        doc.Deserialize(RuntimeEnvironment.getApplication(), "", new ByteArrayInputStream(MAPPINGS.getBytes(StandardCharsets.UTF_8)), false);
        return doc;
    }

    @Test
    public void definitionIsParsedAndNodesSelected() throws Exception {
        IXmlNode root = parse().getRootNode();
        assertEquals("xml", root.getName());
        // Only the two coll elements directly under the root are counted.
        assertEquals(2, root.SelectNodes("coll").count());
        IXmlNode coll = root.SelectSingleNode("coll", "name", "clients");
        assertEquals("SELECT * FROM gen_clients", coll.getAttrValue("sql"));
        assertEquals("do it", coll.SelectSingleNode("action", "name", "save").getText());

        // The props of a collection are found through it even when they sit in a group
        IXmlNodeList props = coll.SelectNodes("prop");
        // NAME, AGE and NOTES make 3 in document order, so the grouped AGE sits at index 1,
        // between the other two.
        assertEquals(3, props.count());
        assertEquals("AGE", props.get(1).getAttrValue("name"));
        IXmlNode age = coll.SelectSingleNode("prop", "name", "AGE");
        assertEquals("N", age.getAttrValue("type"));
        // Selecting through the collection does not re-parent the grouped prop: its parent is
        // still the group.
        assertEquals("group", age.getParentNode().getName());

        // frames and contents are kept together, and each tag still finds its own
        assertEquals("C1", coll.SelectSingleNode("contents").getAttrValue("name"));
        assertEquals("F1", coll.SelectSingleNode("frame").getAttrValue("name"));
    }

    @Test
    public void aChangedCollectionIsListedAndSelectedAsItNowStands() throws Exception {
        IXmlNode coll = parse().getRootNode().SelectSingleNode("coll", "name", "clients");
        // Six children as listed in MAPPINGS; the nested AGE prop is not among them.
        assertEquals(6, coll.getChildNodes().count());

        IXmlNode notes = coll.SelectSingleNode("prop", "name", "NOTES");
        // Remove returns true for a node that was a child; the count then drops to 5 and the prop
        // can no longer be selected.
        assertTrue(coll.Remove(notes));
        assertEquals(5, coll.getChildNodes().count());
        assertNull(coll.SelectSingleNode("prop", "name", "NOTES"));
        // Removing the frame must also drop it from frame lookups, even though frames and contents
        // are held together.
        assertTrue(coll.Remove(coll.SelectSingleNode("frame", "name", "F1")));
        assertNull(coll.SelectSingleNode("frame", "name", "F1"));

        IXmlNode name = coll.SelectSingleNode("prop", "name", "NAME");
        IXmlNode newName = name.clone();
        newName.setAttrValue("type", "N");
        // The clone takes the old node's place: selection returns the new instance, and it stays
        // first among the children as NAME was.
        coll.replaceChild(name, newName);
        assertSame(newName, coll.SelectSingleNode("prop", "name", "NAME"));
        assertSame(newName, coll.getChildNodes().get(0));
    }
}
