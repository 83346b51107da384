package com.pelvera.formula;

import android.text.TextUtils;

import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IXoneObject;

import xone.runtime.core.FormulaParser;
import xone.utils.NumberUtils;

/**
 * The formula helpers of xone.utils.FormulaUtils plus the evaluation of a condition formula
 * (disablevisible, disableedit...) against a data object.
 */
public class FormulaUtils extends xone.utils.FormulaUtils {

    /**
     * Evaluates sFormula with FormulaParser, a field token "[NAME]" standing for the value of
     * field NAME of the object, and reads the result as a boolean (NumberUtils.SafeToBool).
     * An empty formula, or one that does not parse, is false.
     */
    public static boolean evalFormula(IXoneObject dataObject, String sFormula) throws Exception {
        if (TextUtils.isEmpty(sFormula) || TextUtils.isEmpty(sFormula.trim()))
            return false;

        FormulaParser parser = new FormulaParser(null);
        if (parser.ParseFormula(sFormula) == -1)
            return false;

        for (FormulaToken token : parser.getStack().getTokenList()) {
            if (token.isField() && token.getFieldName() != null)
                token.setRawToken(dataObject.get(token.getFieldName()));
        }

        Object result = parser.EvaluateFormula(parser.getStack());
        // A single token comes back as the token itself.
        if (result instanceof FormulaToken)
            result = ((FormulaToken) result).getRawTokenValue();
        return NumberUtils.SafeToBool(result);
    }
}
