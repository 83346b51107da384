package com.pelvera.layout;

import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneObject;

import xone.runtime.core.FormulaParseStack;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * A formula of a collection evaluated with the values of one of its objects in place of its field
 * tokens. It is dirty until evaluated, and again after Invalidate (a value of the object changed).
 */
public class XoneEvalData {
    private final IXoneObject dataObject;
    private final IFormulaParser parser;
    private Object value;
    private boolean bDirty = true;

    public XoneEvalData(IXoneObject dataObject, IFormulaParser parser) {
        this.dataObject = dataObject;
        this.parser = parser;
    }

    public synchronized Object Evaluate() throws Exception {
        FormulaParseStack stack = new FormulaParseStack();
        for (FormulaToken token : parser.getStack().getTokenList()) {
            FormulaToken copy = new FormulaToken(token);
            if (copy.isField()) {
                String sField = copy.getFieldName() != null ? copy.getFieldName() : copy.getRawStringTokenValue();
                copy.setRawToken(getOperand(sField));
            }
            stack.PushToken(copy);
        }
        value = parser.EvaluateFormula(stack);
        // A formula of a single operand leaves that token as its result
        if (value instanceof FormulaToken)
            value = ((FormulaToken) value).getRawTokenValue();
        bDirty = false;
        notifyAll();
        return value;
    }

    /**
     * A field as an operand: a number for numeric (N) properties, text otherwise, never null.
     */
    private Object getOperand(String sField) throws Exception {
        Object fieldValue = dataObject.get(sField);
        String sType = dataObject.FieldPropertyValue(sField, "type");
        if (sType != null && sType.startsWith("N")) {
            if (fieldValue instanceof Number)
                return fieldValue;
            String sValue = StringUtils.SafeToString(fieldValue).trim();
            if (sValue.length() == 0)
                return 0L;
            if (sValue.contains(".") || sValue.contains("e") || sValue.contains("E"))
                return NumberUtils.SafeToDouble(sValue, 0);
            return NumberUtils.SafeToLong(sValue, 0);
        }
        return fieldValue == null ? "" : fieldValue;
    }

    public synchronized void Invalidate() {
        bDirty = true;
    }

    public synchronized boolean getDirty() {
        return bDirty;
    }

    /**
     * Evaluates the formula when it is dirty. A formula that fails to evaluate counts as ready,
     * with no value.
     */
    public synchronized void waitUntilReady() throws InterruptedException {
        if (!bDirty)
            return;
        try {
            Evaluate();
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
            bDirty = false;
        }
    }

    public synchronized boolean getBoolValue() {
        return NumberUtils.SafeToBool(value, false);
    }
}
