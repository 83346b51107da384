package com.pelvera.interfaces;

import java.util.Vector;

/**
 * Postfix token stack of a parsed formula.
 */
public interface IFormulaParseStack {
    void Clear();

    Vector<FormulaToken> getTokenList();

    int getCount();

    IFormulaParseStack Clone();
}
