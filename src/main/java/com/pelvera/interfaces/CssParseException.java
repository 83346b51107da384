/*
 * Unchecked exception for a CSS parse failure whose multi-line message is built once, at
 * construction, from the file, line number, line text and error detail.
 */
package com.pelvera.interfaces;

import android.text.TextUtils;

@SuppressWarnings("serial")
public class CssParseException extends RuntimeException
{
  public CssParseException(CharSequence sCssFile, int iLineNo, CharSequence sLine,
      CharSequence sErrorDetail)
  {
    super(initMessage(sCssFile, iLineNo, sLine, sErrorDetail));
  }

  private static String initMessage(CharSequence sCssFile, int iLineNo, CharSequence sLine,
      CharSequence sErrorDetail)
  {
    StringBuilder oSb = new StringBuilder("Error parsing CSS file.");

    oSb.append("\nFile: ").append(sCssFile);
    oSb.append("\nLine number: ").append(iLineNo);

    if (!TextUtils.isEmpty(sLine))
    {
      oSb.append("\nLine: ").append(sLine);
    }

    if (!TextUtils.isEmpty(sErrorDetail))
    {
      oSb.append("\nError details: ").append(sErrorDetail);
    }

    return oSb.toString();
  }
}
