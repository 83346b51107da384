/*
 * Stand-in for Firebase ML Kit text recognition (com.google.firebase:firebase-ml-vision, no longer served by any
 * registry): the recognised text of an image, in blocks of lines of elements (words), each with its box.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import java.util.List;

/**
 * Unlike the library's classes, blocks, lines and elements here carry only text and a box, with no
 * confidence, recognised languages or corner points.
 */
public class FirebaseVisionText
{
	private final List<TextBlock> lstBlocks;

	public FirebaseVisionText(List<TextBlock> lstBlocks)
	{
		this.lstBlocks = lstBlocks;
	}

	public List<TextBlock> getTextBlocks()
	{
		return lstBlocks;
	}

	public String getText()
	{
		return join(lstBlocks, "\n");
	}

	private static String join(List<? extends Text> lstParts, String sSeparator)
	{
		StringBuilder sb = new StringBuilder();
		for (Text part : lstParts)
		{
			if (sb.length() > 0)
				sb.append(sSeparator);
			sb.append(part.getText());
		}
		return sb.toString();
	}

	private static Rect union(List<? extends Text> lstParts)
	{
		Rect box = new Rect();
		for (Text part : lstParts)
			box.union(part.getBoundingBox());
		return box;
	}

	private interface Text
	{
		String getText();

		Rect getBoundingBox();
	}

	public static class TextBlock implements Text
	{
		private final List<Line> lstLines;

		public TextBlock(List<Line> lstLines)
		{
			this.lstLines = lstLines;
		}

		public List<Line> getLines()
		{
			return lstLines;
		}

		public String getText()
		{
			return join(lstLines, "\n");
		}

		public Rect getBoundingBox()
		{
			return union(lstLines);
		}
	}

	public static class Line implements Text
	{
		private final List<Element> lstElements;

		public Line(List<Element> lstElements)
		{
			this.lstElements = lstElements;
		}

		public List<Element> getElements()
		{
			return lstElements;
		}

		public String getText()
		{
			return join(lstElements, " ");
		}

		public Rect getBoundingBox()
		{
			return union(lstElements);
		}
	}

	public static class Element implements Text
	{
		private final String sText;
		private final Rect box;

		public Element(String sText, Rect box)
		{
			this.sText = sText;
			this.box = box;
		}

		public String getText()
		{
			return sText;
		}

		public Rect getBoundingBox()
		{
			return box;
		}
	}

}
