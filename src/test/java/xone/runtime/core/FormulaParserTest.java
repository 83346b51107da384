/*
 * Evaluates formula strings with a FormulaParser built with a null argument and checks the
 * results, their types and operator precedence. Integer results come back as Long, comparisons and
 * "and" come back as Boolean, and a malformed formula gives null.
 */
package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Formulas of the definitions are parsed into a postfix stack and evaluated. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormulaParserTest {
    @Test
    public void formulaIsEvaluated() {
        FormulaParser parser = new FormulaParser(null);
        assertEquals(20L, parser.EvaluateFormula("(2+3)*4"));
        // On two quoted strings, + joins them.
        assertEquals("ab", parser.EvaluateFormula("'a'+'b'"));
        // Dividing two integers keeps only the integer part: 7/2 gives 3L.
        assertEquals(3L, parser.EvaluateFormula("7/2"));
    }

    @Test
    public void tighterOperatorIsAppliedFirst() {
        FormulaParser parser = new FormulaParser(null);
        assertEquals(10L, parser.EvaluateFormula("2*3+4"));
        assertEquals(true, parser.EvaluateFormula("1+2=3"));
        assertEquals(false, parser.EvaluateFormula("2>1 and 1>2"));
        // blanks around the operators
        assertEquals(3L, parser.EvaluateFormula("1 + 2"));
        assertEquals(14L, parser.EvaluateFormula("2 * 3 + 4 * 2"));
        // a tighter operator after a looser one
        assertEquals(7L, parser.EvaluateFormula("1+2*3"));
        // 2*3 is 6, times 4 is 24, plus 1 is 25; working strictly left to right would give 36
        // instead.
        assertEquals(25L, parser.EvaluateFormula("1+2*3*4"));
        // The right side is 3*4 = 12, plus 2 = 14, so the comparison with 14 is true.
        assertEquals(true, parser.EvaluateFormula("14=2+3*4"));
    }

    @Test
    public void twoOperatorsInARowGiveNoResult() {
        assertNull(new FormulaParser(null).EvaluateFormula("2+*3"));
    }
}
