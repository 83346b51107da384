/*
 * Wraps one formula token and classifies it at construction as exactly one of operator, number,
 * quoted string literal or field, each constructor setting one of four final flags. The
 * CharSequence constructor tests for an operator, then quotes, then number text. The Object
 * constructor tests for an operator, a Number instance, then quotes, and also copies a
 * FormulaToken. Field text written as [name] also gets a bracket-free field name. The raw value
 * can be replaced later, but the flags and field name never change after construction.
 */
package com.pelvera.interfaces;

import android.text.TextUtils;

import java.util.Locale;

import xone.utils.FormulaUtils;

public class FormulaToken
{
  /**
   * Each constructor sets exactly one of these four flags to true; being final, they are not
   * changed by setRawToken.
   */
  private final boolean bIsOperator;
  private final boolean bIsField;
  private final boolean bIsStringLiteral;
  private final boolean bIsNumber;

  /**
   * Holds the classified value: operator text in lower case, a Number, the literal without its
   * quotes, or the field text as given with any brackets kept.
   */
  private Object rawToken;

  /**
   * Set only for field tokens written as [name]; null for all other tokens and for fields without
   * brackets.
   */
  private String sFieldName;

  // --------------------------------------------------------------------------
  public FormulaToken(FormulaToken oToken)
  {
    //Copy constructor
    rawToken = oToken.rawToken;
    // The raw value is shared with the source token, not duplicated.
    sFieldName = oToken.sFieldName;

    bIsOperator = oToken.bIsOperator;
    bIsField = oToken.bIsField;
    bIsStringLiteral = oToken.bIsStringLiteral;
    bIsNumber = oToken.bIsNumber;
  }

  // --------------------------------------------------------------------------
  public FormulaToken(Object oToken)
  {
    if (oToken == null)
    {
      throw new IllegalArgumentException("Token cannot be null");
    }

    // A FormulaToken passed as Object is copied rather than wrapped as a field.
    if (oToken instanceof FormulaToken)
    {
      //Copy constructor
      FormulaToken oSrcToken = (FormulaToken) oToken;

      rawToken = oSrcToken.rawToken;
      sFieldName = oSrcToken.sFieldName;

      bIsOperator = oSrcToken.bIsOperator;
      bIsField = oSrcToken.bIsField;
      bIsStringLiteral = oSrcToken.bIsStringLiteral;
      bIsNumber = oSrcToken.bIsNumber;
    }
    else if (FormulaUtils.IsOperator(oToken.toString()))
    {
      // Lower-casing with Locale.US keeps operator text the same whatever the device locale.
      rawToken = oToken.toString().toLowerCase(Locale.US);
      
      bIsOperator = true;
      bIsField = bIsStringLiteral = bIsNumber = false;
    }
    else if (oToken instanceof Number)
    {
      // Only real Number instances count here; a numeric String passed as Object is not parsed, so
      // "12" falls through to the field branch.
      rawToken = oToken;
      
      bIsOperator = bIsField = bIsStringLiteral = false;
      bIsNumber = true;
    }
    else if (isEnclosedInSimpleQuotes(oToken))
    {
      // For example 'abc' is stored as abc and flagged as a string literal.
      rawToken = removeSimpleQuotes(oToken.toString());
      
      bIsStringLiteral = true;
      bIsOperator = bIsField = bIsNumber = false;
    }
    else
    {
      // Anything not matched above is a field, e.g. [PRICE] keeps rawToken [PRICE] and gets
      // sFieldName PRICE.
      rawToken = oToken;
      
      bIsField = true;

      // isUnparsedFieldToken reads rawToken, so this test has to come after the assignment above.
      if (isUnparsedFieldToken())
      {
        sFieldName = parseFieldName();
      }

      bIsOperator = bIsStringLiteral = bIsNumber = false;
    }
  }

  private String parseFieldName()
  {
    String sFld = rawToken.toString();
    // Drops the first and last characters; it is reached only after the [ and ] delimiters are
    // confirmed, so [] gives an empty name.
    return sFld.substring(1, sFld.length() - 1);
  }

  // --------------------------------------------------------------------------
  public FormulaToken(Number oToken)
  {
    // The Number is stored as given, not converted to Long or Double.
    rawToken = oToken;
    
    bIsNumber = true;
    bIsOperator = bIsField = bIsStringLiteral = false;
  }

  // --------------------------------------------------------------------------
  public FormulaToken(CharSequence oToken)
  {
    if (oToken == null)
    {
      throw new IllegalArgumentException("Token cannot be null");
    }

    // The operator test runs first, so text that is an operator is never treated as a literal or a
    // field.
    if (FormulaUtils.IsOperator(oToken.toString()))
    {
      rawToken = oToken.toString().toLowerCase(Locale.US);
      
      bIsOperator = true;
      bIsField = bIsStringLiteral = bIsNumber = false;
    }
    else if (isEnclosedInSimpleQuotes(oToken))
    {
      rawToken = removeSimpleQuotes(oToken);
      
      bIsStringLiteral = true;
      bIsOperator = bIsField = bIsNumber = false;	      
    }
    else if (isNumberLiteral(oToken))
    {
      String sNumber = oToken.toString();

      try
      {
        // Whole numbers become Long; "3.5" or "1e3" fail this parse and become Double 3.5 or
        // 1000.0, and "99999999999999999999" overflows a long and becomes Double 1.0E20.
        rawToken = Long.parseLong(sNumber);
      }
      catch (NumberFormatException oLongFormatError)
      {
        // Decimal literals do not fit in a long
        rawToken = Double.parseDouble(sNumber);
      }
      
      bIsNumber = true;
      bIsOperator = bIsField = bIsStringLiteral = false;	      
    }
    else
    {
      rawToken = oToken;
      
      bIsField = true;

      if (isUnparsedFieldToken())
      {
        sFieldName = parseFieldName();
      }

      bIsOperator = bIsStringLiteral = bIsNumber = false;
    }
  }

  // --------------------------------------------------------------------------
  public static boolean isNumberLiteral(CharSequence oToken)
  {
    // Null gives false; otherwise it tries Long then Double, so "42" and "4.2" give true while
    // "4,2" gives false.
    if (oToken == null)
    {
      return false;
    }

    try
    {
      Long.parseLong(oToken.toString());
      return true;
    }
    catch (NumberFormatException oLongFormatError)
    {
      try
      {
        Double.parseDouble(oToken.toString());
        return true;
      }
      catch (NumberFormatException oDoubleFormatError)
      {
        return false;
      }
    }
  }

  // --------------------------------------------------------------------------
  private static boolean isEnclosedInSimpleQuotes(Object oToken)
  {
    if (oToken == null)
    {
      return false;
    }

    String sToken = oToken.toString();

    if (TextUtils.isEmpty(sToken))
    {
      return false;
    }

    // The text is trimmed first, and length must exceed 1, so a lone ' is rejected while '' (an
    // empty literal) is accepted.
    sToken = sToken.trim();

    return (sToken.length() > 1 && sToken.startsWith("'") && sToken.endsWith("'"));
  }

  // --------------------------------------------------------------------------
  private static String removeSimpleQuotes(CharSequence oToken)
  {
    String sToken = oToken.toString();

    return sToken.substring(1, sToken.length() - 1);
  }

  // --------------------------------------------------------------------------
  public boolean isUnparsedFieldToken()
  {
    // Uses the current raw value, so after setRawToken it reflects the new value while isField and
    // getFieldName stay unchanged.
    String sToken = getRawStringTokenValue();

    if (sToken == null)
    {
      return false;
    }
    else
    {
      return (sToken.startsWith("[") && sToken.endsWith("]"));
    }
  }

  // --------------------------------------------------------------------------
  public String getRawStringTokenValue()
  {
    // Returns null rather than throwing when the raw value is null.
    return (rawToken == null ? null : rawToken.toString());
  }

  // --------------------------------------------------------------------------
  @SuppressWarnings("unchecked")
  public <T> T getRawTokenValue()
  {
    // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
    // assignment; a number from the CharSequence constructor is a Long or a Double.
    return (T) rawToken;
  }

  // --------------------------------------------------------------------------
  public void setRawToken(Object oToken)
  {
    // Replaces only the value; the classification flags and sFieldName stay as set at
    // construction.
    rawToken = oToken;
  }

  // --------------------------------------------------------------------------
  public boolean isOperator()
  {
    return bIsOperator;
  }

  // --------------------------------------------------------------------------
  public boolean isField()
  {
    return bIsField;
  }

  // --------------------------------------------------------------------------
  public boolean isStringLiteral()
  {
    return bIsStringLiteral;
  }

  // --------------------------------------------------------------------------
  public boolean isNumber()
  {
    return bIsNumber;
  }

  // --------------------------------------------------------------------------
  public String getFieldName()
  {
    // Null unless the token is a field written in square brackets.
    return sFieldName;
  }
}
