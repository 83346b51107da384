/*
 * Unchecked exception whose message is the formula text, with the failing cause attached.
 */
package com.pelvera.exceptions;

@SuppressWarnings("serial")
public class FormulaParseException extends RuntimeException
{
  public FormulaParseException(CharSequence sFormula, Throwable oError)
  {
    super(sFormula.toString(), oError);
  }
}
