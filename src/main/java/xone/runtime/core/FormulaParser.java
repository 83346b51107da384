/*
 * Turns an infix formula into a postfix token list and evaluates it. ParseFormula splits the text
 * with GetNextToken and uses OperatorPriority to order operators, recursing for parentheses and
 * for operators that bind less tightly. It pushes each operand before its operator onto m_stack.
 * EvaluateFormula then consumes that list with an operand stack and sends each operator to
 * ExecuteOperator, which picks long, double, string, calendar or boolean handling from the operand
 * types. Calling EvaluateFormula with no text reuses whatever the last parse left in m_stack.
 */
package xone.runtime.core;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParseStack;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IMessageHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import xone.utils.FormulaUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class FormulaParser implements IFormulaParser {
	/**
	 * Single characters that end a token in GetNextToken unless they sit inside quotes; the blank
	 * is among them, so spaces split operands.
	 */
	protected static final String TOKENS = "()+-*/=<> !";
	
	protected String m_strText;
	/**
	 * Postfix output of parsing and input of EvaluateFormula; evaluation removes tokens from its
	 * list as it goes.
	 */
	protected FormulaParseStack m_stack;
	public FormulaParser(IMessageHolder messages) {
		m_stack = new FormulaParseStack();
		m_strType = "N6";
		m_messages = messages;
	}

	@Override
	public String getSourceText() {
		return m_strText;
	}

	@Override
	public IFormulaParseStack getStack() {
		return m_stack;
	}

	protected String m_strType;

	public String getType() {
		return m_strType;
	}

	public void setType(String type) {
		m_strType = type;
	}

	/**
	 * Priority of the loosest pending operator at the current level, 0 when none is pending; it is
	 * a field, so recursive ParseFormula calls share it.
	 */
	protected int m_priority;
	/**
	 * Only AddTokens sets it, to -3, when both addends are dates.
	 */
	protected int m_nError;

	public int getError() {
		return m_nError;
	}

	/**
	 * Starting at position 0 clears m_stack and the pending priority. Returns the end position, or
	 * -1 when two operators follow each other.
	 */
	public int ParseFormula(String strText) {
		m_strText = strText.trim();
		return ParseFormula(strText,0);
	}

	/**
	 * Example "1*2+3": pushes 1 and 2, then "*" with m_priority 10; "+" (9) is not above 10, so a
	 * recursive call parses "3" and "+" is pushed last, giving 1 2 * 3 +.
	 */
	public int ParseFormula(String strText,int iPosition) {
		if (iPosition==0) {
			m_stack.Clear();
			m_priority = 0;
		}
		int iCurrent = 0;
		iCurrent = iPosition;
		int iLength = strText.length();
		// Set once a recursive call has parsed the rest of this level, so this call pushes its
		// operator and returns.
		boolean noop = false;
		// Tokens below nFixed belong to the caller or to a closed group; the operators of this
		// level after it that bind less tightly than the next one wait in lstWaiting
		int nFixed = m_stack.getCount();
		List<FormulaToken> lstWaiting = new ArrayList<FormulaToken>();
		while (iCurrent<iLength) {
			String strToken = GetNextToken(strText,iCurrent);
			// The position advances by the untrimmed token length, so a blank token still moves
			// past its character.
			iPosition = iCurrent + strToken.length();
			iCurrent = iPosition;
			strToken = strToken.trim();
			String strOperator = "";
			if ((strToken.length()>0) && (FormulaUtils.IsOperator(strToken))) {
				strOperator = strToken;
				int priority = OperatorPriority(strOperator);
				
				// An operator that binds no tighter than the pending one closes the current run:
				// the rest of the text is parsed first and this operator is pushed after it.
				if ((priority<=m_priority) && (m_priority!=0)) {
					m_priority = 0;
					iPosition = ParseFormula(strText,iPosition);
					if (-1==iPosition)
						return -1;
					if (iPosition>0) {
						strToken = "";
					} else {
						strToken = strOperator;
						iPosition = iCurrent;
					}
					noop = true;
					m_priority = OperatorPriority(strOperator);
				} else {
// очередной оператор еще сквозным расчетом не поглощен
					Vector<FormulaToken> vecTokens = m_stack.getTokenList();
					// Example "1+2*3": stack holds 1 2 +; "*" (10) outranks "+" (9), so "+" moves
					// to lstWaiting and is pushed after "3 *", giving 1 2 3 * +.
					while (vecTokens.size() > nFixed && vecTokens.lastElement().isOperator()
							&& OperatorPriority(vecTokens.lastElement().getRawStringTokenValue()) < priority)
						lstWaiting.add(0, vecTokens.remove(vecTokens.size() - 1));
					// Blanks after the operator are skipped, so the operand that follows is read
					while (iPosition<iLength && strText.charAt(iPosition)==' ')
						iPosition++;
					// The operand after the operator is read now, so the loop pushes operand, then
					// operator, then any waiting operators in one pass.
					strToken = GetNextToken(strText,iPosition);
					iCurrent = iPosition;
					iPosition = iCurrent + strToken.length();
					if (FormulaUtils.IsOperator(strToken))
						return -1;	// два оператора подряд недопустимы

					// The level keeps its loosest pending priority, so a tighter operator after it
					// comes here too
					if (m_priority == 0)
						m_priority = priority;	// сохраняем текущий приоритет оператора
				}
			} else {
				strOperator = "";
			}
			// A group is parsed by a recursive call that returns the position after its ")";
			// raising nFixed keeps the group's operators from being pulled into lstWaiting.
			if (strToken.compareTo("(")==0) {
				iPosition = ParseFormula(strText,iPosition);
				if (-1==iPosition)
					return -1;
				strToken = "";
				nFixed = m_stack.getCount();
			}
			// A closing parenthesis ends the call for the current group.
			if (strToken.compareTo(")")==0) {
				iCurrent = iPosition;
				return iPosition;
			} else {
				if (strToken.length()>0) {
					m_stack.PushToken(new FormulaToken(strToken));
				}
				if (!StringUtils.IsEmptyString(strOperator)) {
					m_stack.PushToken(new FormulaToken(strOperator));
				}
				// Waiting operators come after the tighter operator so they apply to its result.
				for (FormulaToken waiting : lstWaiting)
					m_stack.PushToken(waiting);
				lstWaiting.clear();
				if (noop) {
					return iPosition;
				}
			}
			iCurrent = iPosition;
		}
		iCurrent = iPosition;
		return iCurrent;
	}

	@Override
	public Object EvaluateFormula(String strText) {
		// Empty text skips parsing and evaluates the tokens already in m_stack; a failed parse
		// yields null.
		if (!StringUtils.IsEmptyString(strText)) {
			if (-1==ParseFormula(strText))
				return null;
		}
		return EvaluateFormula(m_stack);
	}

	@Override
	public Object EvaluateFormula(IFormulaParseStack stack) {
		Vector<FormulaToken> vecTokens = stack.getTokenList();
		Stack<Object> stcStack = new Stack<Object>();
		Object objResult;
		// Tokens are taken from the front. Example 1 2 3 * +: "*" pops 3 and 2 and pushes 6, then
		// "+" pops 6 and 1 and pushes 7.
		while (vecTokens.size()>0) {
			FormulaToken f = vecTokens.firstElement();
			vecTokens.removeElement(f);
			if (f.isOperator()) {
				// The first pop is the right operand, so f2 is passed first as the left one.
				FormulaToken f1 = new FormulaToken(stcStack.pop());
				FormulaToken f2 = new FormulaToken(stcStack.pop());
				objResult = ExecuteOperator(f.getRawStringTokenValue(),
						f2,f1
						);
				stcStack.push(objResult);
			} else {
				stcStack.push(f);
			}
		}
		objResult = stcStack.pop();
		return objResult;
	}


	/**
	 * t1 is the left operand and t2 the right; an operator not listed returns null.
	 */
	private Object ExecuteOperator(String strOperator,
									FormulaToken t1,
									FormulaToken t2) {
		Object t1obj = t1.getRawTokenValue();
		Object t2obj = t2.getRawTokenValue();
		switch (strOperator) {
			case "/" : return DivideTokens(t1obj,t2obj);
			case "*" : return MultiplyTokens(t1obj,t2obj);
			case "-" : return SubtractTokens(t1obj,t2obj);
			case "+" : return AddTokens(t1obj,t2obj);
			// The left value is converted to the right value's type and, unless that gives a
			// String, to its text (null becomes empty); the right value is made text too, so
			// AddTokens receives two strings.
			case "&" :
				Object _t1obj = ObjUtils.ChangeType(t1obj,t2obj.getClass());
				if (_t1obj instanceof String) {
					t1obj = _t1obj;
				} else {
					if (_t1obj==null)
						_t1obj = "";
					t1obj = _t1obj.toString();
				}
				return AddTokens(t1obj,
						!(t2obj instanceof String) ?
								t2obj.toString() : t2obj);

			case "and" : return LogicAnd(t1obj,t2obj);
			case "or" : return LogicOr(t1obj,t2obj);
			case "=" : 	return LogicEquals(t1obj,t2obj);
			case "<>" :
			case "!=" : return LogicNotEquals(t1obj,t2obj);
			case ">" :
			case "<" :
			case ">=" :
			case "<=" : return CompareItems(strOperator,t1obj,t2obj);
		}
		return null;
	}

	/**
	 * The left operand picks the comparison: numbers as long when both are long, otherwise as
	 * double; dates; or strings. Any other mix returns false.
	 */
	private boolean CompareItems(String strOperator, Object t1obj, Object t2obj) {
		if (ObjUtils.IsNumeric(t1obj)) {
			if (ObjUtils.IsLong(t1obj) && ObjUtils.IsLong(t2obj)) {
				long xt1l = NumberUtils.SafeToLong(t1obj);
				long xt2l = NumberUtils.SafeToLong(t2obj);
				switch (strOperator) {
				case ">" 	: return xt1l>xt2l;
				case "<" 	: return xt1l<xt2l;
				case ">="	: return xt1l>=xt2l;
				case "<="	: return xt1l<=xt2l;
				}
			} else {
				double xt1 = NumberUtils.SafeToDouble(t1obj);
				double xt2 = NumberUtils.SafeToDouble(t2obj);
				switch (strOperator) {
				case ">" 	: return xt1>xt2;
				case "<" 	: return xt1<xt2;
				case ">="	: return xt1>=xt2;
				case "<="	: return xt1<=xt2;
				}
			}
		} else if (ObjUtils.IsDate(t1obj) && ObjUtils.IsDate(t2obj)) {
			// A date that cannot be read is replaced by the current time.
			Calendar cd1 = ObjUtils.SafeToDate(t1obj);
			if (null==cd1)
				cd1 = Calendar.getInstance();
			
			Calendar cd2 = ObjUtils.SafeToDate(t2obj);
			if (null==cd2)
				cd2 = Calendar.getInstance();

			// Only the four ordering operators are handled here; anything else gives false.
			boolean isGreater = strOperator.equals(">");
			boolean isLess = strOperator.equals("<");
			boolean isGreaterOrEqual = strOperator.equals(">=");
			boolean isLessOrEqual = strOperator.equals("<=");

			if (isGreater)
				return cd1.after(cd2);
			else if (isGreaterOrEqual)
				return cd1.after(cd2) || cd1.compareTo(cd2)==0;
			else if (isLess)
				return cd1.before(cd2);
			else if (isLessOrEqual)
				return cd1.before(cd2) || cd1.compareTo(cd2)==0;
			else
				return false;
		} else if (t1obj instanceof String) {
			// Comparison is lexicographic, so "2" > "10" is true.
			String xt1 = StringUtils.SafeToString(t1obj);
			String xt2 = StringUtils.SafeToString(t2obj);
			switch (strOperator) {
				case ">" 	: return xt1.compareTo(xt2)>0;
				case "<" 	: return xt1.compareTo(xt2)<0;
				case ">="	: return xt1.compareTo(xt2)>=0;
				case "<="	: return xt1.compareTo(xt2)<=0;
			}
		}
		return false;
	}

	@Override
	public Object EvaluateFormula() {
		return EvaluateFormula("");
	}

	/**
	 * Field names without duplicates, created on first add; IsTrigger is false until one is added.
	 */
	protected List<String> m_triggers;

	public void AddTrigger(String strField) {
		if (m_triggers==null)
			m_triggers = new ArrayList<String>();
		if (!m_triggers.contains(strField))
			m_triggers.add(strField);
	}

	@Override
	public boolean IsTrigger(String strField) {
		if (m_triggers==null)
			return false;
		return m_triggers.contains(strField);
	}

	private boolean LogicNotEquals(Object t1obj, Object t2obj) {
		return !ObjUtils.EqualObj(t1obj, t2obj);
	}

	private boolean LogicEquals(Object t1obj, Object t2obj) {
		return ObjUtils.EqualObj(t1obj, t2obj);
	}

	/**
	 * Both operands are already evaluated before this runs, so there is no short-circuit.
	 */
	private boolean LogicOr(Object t1obj,Object t2obj) {
		boolean boolResult = NumberUtils.SafeToBool(t1obj);
		boolean boolResult2 = NumberUtils.SafeToBool(t2obj);
		return boolResult || boolResult2;
	}

	private boolean LogicAnd(Object t1obj,Object t2obj) {
		boolean boolResult = NumberUtils.SafeToBool(t1obj);
		boolean boolResult2 = NumberUtils.SafeToBool(t2obj);
		return boolResult && boolResult2;
	}

	/**
	 * Higher numbers bind tighter, from "or" at 5 up to "*" and "/" at 10; matching ignores case,
	 * and unknown operators log and get 0.
	 */
	private int OperatorPriority(String strOperator) {
		String TAG = "XoneAndroidFramework";
		String strLower = strOperator.toLowerCase();
		switch (strLower) {
			case "or" : return 5;
			case "and" :
				return 6;
			case "=" :
			case "!=" :
			case "<>" :
				return 7;
			case ">=" :
			case "<=" :
			case "<"  :
			case ">"  : return 8;
			case "+" :
			case "-" : return 9;
			case "*" :
			case "/" : return 10;
			default:
				Utils.DebugLog(TAG,"Unknown priority for operator " + strLower);
				return 0;
		}
	}

	/**
	 * Collects characters from iStartPos until a token character outside quotes. If text came
	 * before it, that text is returned and the delimiter is left for the next call; otherwise the
	 * delimiter itself is the token.
	 */
	private String GetNextToken(String strText, int iStartPos) {
		int i;
		int iLength = strText.length();
		String str = "";
		StringBuilder sb = new StringBuilder();
		boolean boolQuoted = false;
		String strChar;
		for (i=iStartPos;i<iLength;i++) {
			strChar = strText.substring(i,i+1);
			// Each quote flips the state, so "'a+b'" stays one token, quotes included.
			boolQuoted = strChar.equals("'")!=boolQuoted;
			if (TOKENS.contains(strChar) && !boolQuoted) {
				if (sb.length()==0)
					sb = new StringBuilder(strChar);
				// "<" followed by ">" or "=" becomes the two-character "<>" or "<=".
				if (sb.toString().equals("<") && (i<iLength-1)) {
					char nxtChar = strText.charAt(i + 1);
					if (nxtChar==char_gt) {
						sb.append(nxtChar);
						i++;
					} else if (nxtChar==char_eq) {
						sb.append(nxtChar);
						i++;
					} else {
						i--;
					}

				}
				// "!" and ">" take a following "=" to form "!=" and ">="; the caller skips both
				// characters because it advances by the token's length.
				if (sb.toString().equals("!") && (i<iLength-1)) {
					char nxtChar = strText.charAt(i + 1);
					if (nxtChar==char_eq) {
						sb.append(nxtChar);
					}
				} else if (sb.toString().equals(">") && (i<iLength-1)) {
					char nxtChar = strText.charAt(i + 1);
					if (nxtChar==char_eq) {
						sb.append(nxtChar);
					}
				}

				str = sb.toString();
				return str;
			} else {
				sb.append(strChar);
			}
		}
		// Text running to the end without a delimiter is returned as the last token.
		str = sb.toString();
		return str;
	}

	/**
	 * Whole numbers divide as long and truncate, so 7/2 gives 3, while 7.0/2 gives 3.5; a zero
	 * divisor gives 0, and in the double case any divisor within 1e-6 of zero gives 0.0.
	 */
	private Number DivideTokens(Object t1obj, Object t2obj) {
		if (NumberUtils.IsInteger(t1obj) && NumberUtils.IsInteger(t2obj)) {
			long val1 = NumberUtils.SafeToLong(t1obj);
			long val2 = NumberUtils.SafeToLong(t2obj);
			if (0!=val2)
				return val1/(val2);
			return 0;
		}
		else {
			double dbl1 = NumberUtils.SafeToDouble(t1obj);
			double dbl2 = NumberUtils.SafeToDouble(t2obj);
			return (Math.abs(dbl2)>1e-6)?(dbl1)/(dbl2):0.0;
		}
	}

	/**
	 * Long products follow Java long arithmetic and wrap on overflow.
	 */
	private Number MultiplyTokens(Object t1obj, Object t2obj) {
		if (NumberUtils.IsInteger(t1obj) && NumberUtils.IsInteger(t2obj)) {
			long val1 = NumberUtils.SafeToLong(t1obj);
			long val2 = NumberUtils.SafeToLong(t2obj);
			return val1 * val2;
		}
		else {
			double dbl1 = NumberUtils.SafeToDouble(t1obj);
			double dbl2 = NumberUtils.SafeToDouble(t2obj);
			return dbl1 * dbl2;
		}
	}

	protected IMessageHolder m_messages;

	private Object SubtractTokens(Object t1obj, Object t2obj) {
		if (NumberUtils.IsInteger(t1obj) && NumberUtils.IsInteger(t2obj)) {
			long val1 = NumberUtils.SafeToLong(t1obj);
			long val2 = NumberUtils.SafeToLong(t2obj);
			return val1 - val2;
		}
		else if (t1obj instanceof String) {
			String str1 = StringUtils.SafeToString(t1obj);
			String str2 = StringUtils.SafeToString(t2obj);
			// A string left operand loses every occurrence of the right one: "banana" - "an" gives
			// "ba".
			return str1.replace(str2,"");
		}
		else if (t1obj instanceof Calendar) {
			Calendar cd1 = ObjUtils.SafeToDate(t1obj);
			// 'f' (102) is the date type tag
			if (ObjUtils.GetTypeTag(t2obj) == 'f') {
				Calendar cd2 = ObjUtils.SafeToDate(t2obj);
				if ((null==cd1)||(null==cd2))
					throw new IllegalArgumentException("Empty calendar object");

				// The result is the millisecond difference of the two dates, stored into cd1 as a
				// time counted from the epoch.
				Date d2 = new Date(cd1.getTime().getTime() - cd2.getTime().getTime());
				cd1.setTime(d2);
				return cd1;
			} else {
				if (null==cd1)
					throw new IllegalArgumentException("Empty calendar object");
				cd1.add(Calendar.DATE,((Long) NumberUtils.SafeToLongObj(t2obj)).intValue());
				return cd1;
			}
		} else {
			double dbl1 = NumberUtils.SafeToDouble(t1obj);
			double dbl2 = NumberUtils.SafeToDouble(t2obj);
			return dbl1 - dbl2;
		}
	}

	/**
	 * Whole numbers add as long; otherwise the left operand's type picks string concatenation,
	 * days added to a date, or a double sum.
	 */
	private Object AddTokens(Object t1obj, Object t2obj) {
		if (NumberUtils.IsInteger(t1obj) && NumberUtils.IsInteger(t2obj)) {
			long val1 = NumberUtils.SafeToLong(t1obj);
			long val2 = NumberUtils.SafeToLong(t2obj);
			return (val1 + val2);
		}
		else {
			// Swapping puts the date first, so 3 + date is handled like date + 3.
			if(!(t1obj instanceof Calendar) && t2obj instanceof Calendar){
				Object t1= t1obj;
				t1obj = t2obj;
				t2obj = t1;
			}

			if (t1obj instanceof String) {
				String str1 = StringUtils.SafeToString(t1obj);
				String str2 = StringUtils.SafeToString(t2obj);
				return str1 + str2;
			}
			else if (t1obj instanceof Calendar) {
				Calendar cd1 = ObjUtils.SafeToDate(t1obj);
				// Adding two dates has no meaning here: the error code is set to -3 and null is
				// returned.
				if ((t2obj instanceof Calendar) || (t2obj instanceof Date)) {
					m_nError = -3;
					return null;
				}
				if (null==cd1)
					throw new IllegalArgumentException("Empty calendar object");
				cd1.add(Calendar.DATE,((Long)NumberUtils.SafeToLongObj(t2obj)).intValue());
				return cd1;
			} else {
				double dbl1 = NumberUtils.SafeToDouble(t1obj);
				double dbl2 = NumberUtils.SafeToDouble(t2obj);
				return  dbl1 + dbl2;
			}
		}
	}

	/**
	 * Second characters GetNextToken checks to build two-character operators.
	 */
	final private static char char_gt = '>';
	final private static char char_eq = '=';
}
