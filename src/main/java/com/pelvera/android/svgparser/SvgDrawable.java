/*
 * Builds a PictureDrawable from an SVG file on disk: the path is checked for existence, opened as
 * a stream, parsed by SvgDocument and rendered once into the Picture that backs the drawable.
 */
package com.pelvera.android.svgparser;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SvgDrawable extends PictureDrawable {
  private SvgDrawable(File file) throws FileNotFoundException {
    super(getSvgPicture(file));
  }

  public SvgDrawable(String sFileName) throws FileNotFoundException {
    super(getSvgPicture(sFileName));
  }

  private static Picture getSvgPicture(String sFileName) throws FileNotFoundException {
    java.io.File f = new java.io.File(sFileName);
    // A missing file fails here, with its absolute path in the message, before any stream is
    // opened.
    if (!f.exists())
      throw new java.io.FileNotFoundException("SVG file " + f.getAbsolutePath() + " not found");
    return getSvgPicture(f);
  }

  private static Picture getSvgPicture(File file) throws FileNotFoundException {

    FileInputStream stream = new java.io.FileInputStream(file);
    try {

      SvgDocument doc = SvgDocument.getFromInputStream(stream);
      return doc.renderToPicture();
    } finally {
      // Runs whether parsing or rendering succeeds or throws, so the stream is released even on a
      // bad file.
      Utils.closeSafely(stream);
    }
  }
}
