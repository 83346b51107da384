/*
 * Builds an XmlNode tree from start-element, text and end-element calls, and returns the tree
 * through getRoot. lastNode is the currently open element. startElement creates a child of
 * lastNode, or splices in a tree loaded from the file named by ext-file, and makes that node
 * current. endElement moves back to the parent, so the calls must be balanced and in document
 * order. Text between a start and its end collects in sText and is stored on the node when the
 * node closes.
 */
package com.pelvera.xml;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.events.EventsList;
import com.pelvera.android.utils.Utils;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlPullParserException;

public class XoneXmlHandler {
    private final Context context;
    private XmlNode lastNode;
    private final String sRootPath;
    private XmlNode rootNode;
    private final XmlDocument document;
    private final boolean bUseTranslation;

    private StringBuilder sText;

    public XoneXmlHandler(final Context context, final XmlDocument document, final String sRootPath, final boolean bUseTranslation){
        super();
        this.context = context;
        this.document = document;
        this.sRootPath = sRootPath;
        this.bUseTranslation = bUseTranslation;
    }

    /**
     * The path is sRootPath and sFile joined as they are, then resolved through LocalizationUtils
     * with the translation flag.
     */
    private FileInputStream LoadFile(final String sFile) throws FileNotFoundException {
        final File auxFile = new File(LocalizationUtils.getLocaleFileName(context, sRootPath + sFile, bUseTranslation));

        return new FileInputStream(auxFile);
    }

    /**
     * The included file is parsed into its own XmlDocument with the same root path and translation
     * setting; the stream is closed in finally, even when parsing throws.
     */
    private XmlNode getIncludeNode(String sTagName, String sIncludeFile) throws IOException, XmlPullParserException {
        XmlDocument xmlDoc = new XmlDocument();
        FileInputStream inStream = LoadFile(sIncludeFile);
        try{
            xmlDoc.Deserialize(context, sRootPath, inStream, bUseTranslation);
        }
        finally{
            Utils.closeSafely(inStream);
        }

        XmlNode rootNode = xmlDoc.getRootNode();

        // An included file wrapped in an "xml" node contributes its first child
        if (rootNode.getName().equals("xml")){
            // An empty "xml" wrapper is returned as it is and never added as a child of lastNode.
            if (rootNode.getChildNodes().count() == 0){
                // The parent is still set so that the matching endElement climbs back to the
                // current node.
                rootNode.setParentNode(lastNode);
                return rootNode;
            }
            rootNode = (XmlNode)rootNode.getChildNodes().get(0);
        }

        // Attach the included node to the node currently being built
        if (lastNode != null){
            rootNode.setParentNode(lastNode);
            // A child with a non-empty name is added under the name attribute; any other child is
            // added by tag only.
            if (rootNode.attrExists("name") && !TextUtils.isEmpty(rootNode.getAttrValue("name"))){
                lastNode.addChild(rootNode, sTagName, "name", rootNode.getAttrValue("name"));
            }else{
                lastNode.addChild(rootNode, sTagName, null, null);
            }
        }

        return rootNode;
    }

    /**
     * Collects attribute names that start with "on" and that EventsList accepts; returns null, not
     * an empty list, when none qualify.
     */
    private ArrayList<String> getEvents(Attributes attrs){
        if ((attrs != null) && (attrs.getLength() > 0)){
            final ArrayList<String> lstEvents = new ArrayList<String>();
            String sAttrName = "";
            final int nCount = attrs.getLength();

            for (int i = 0; i < nCount; i++){
                sAttrName = attrs.getLocalName(i);
                if (sAttrName.startsWith("on") && EventsList.isEventAttribute(sAttrName)){
                    lstEvents.add(sAttrName);
                }
            }

            if (lstEvents.size() == 0)
                return null;

            return lstEvents;
        }

        return null;
    }

    public void startDocument(){

    }


    public void startElement(String sTagName, XoneAttributesImpl attrs) throws IOException, XmlPullParserException{
        // Only an element that arrives while no node is open becomes rootNode.
        boolean isRoot = lastNode == null;

        if (attrs.getIndex("ext-file") >= 0){
            lastNode = getIncludeNode(sTagName, attrs.getValue(attrs.getIndex("ext-file")));
        }else{
            // Events are passed only to named nodes; an unnamed element is built without them.
            if (!TextUtils.isEmpty(attrs.getValue("name"))){
                lastNode = new XmlNode(document, lastNode, sTagName, "name", attrs.getValue("name"), getEvents(attrs));
            }else{
                lastNode = new XmlNode(document, lastNode, sTagName);
            }
            lastNode.setAttrs(attrs);
        }

        if (isRoot){
            rootNode = lastNode;
        }

        // An included element gets no text buffer, so characters inside it are dropped and
        // endElement does not set its text.
        sText = attrs.getIndex("ext-file") >= 0 ? null : new StringBuilder();
    }

    public void endElement(){
        if (sText != null){
            lastNode.setText(sText.toString());
            sText = null;
        }

        lastNode = (XmlNode)lastNode.getParentNode();
    }


    public void characters(String sContent){

        // Only a chunk that contains this substring has "&gt;" replaced with ">"; every other
        // chunk is appended unchanged.
        if (sContent.indexOf("Contrase") >= 0){
            sContent = sContent.replace("&gt;", ">");
        }

        if (sText != null){
            sText.append(sContent);
        }
    }

    public XmlNode getRoot(){
        return rootNode;
    }
}
