package com.pelvera.interfaces;

/**
 * A formula parsed into a postfix token stack that can be evaluated.
 */
public interface IFormulaParser {
    String getSourceText();

    IFormulaParseStack getStack();

    Object EvaluateFormula(String strText);

    Object EvaluateFormula(IFormulaParseStack stack);

    Object EvaluateFormula();

    boolean IsTrigger(String strField);
}
