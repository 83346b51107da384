package xone.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class FormulaUtils {

    /**
     * The operators FormulaParser evaluates (its ExecuteOperator).
     */
    private static final HashSet<String> OPERATORS = new HashSet<String>(Arrays.asList(
            "+", "-", "*", "/", "&", "=", "<>", "!=", "<", ">", "<=", ">=", "and", "or"));

    /**
     * True for a formula operator, words ("and", "or") in any case.
     */
    public static boolean IsOperator(String sToken) {
        if (sToken == null)
            return false;
        return OPERATORS.contains(sToken.toLowerCase(Locale.US));
    }
}
