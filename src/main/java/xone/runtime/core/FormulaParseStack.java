/*
 * Ordered token list used as a formula parse stack: tokens are appended at the end, listed,
 * counted or cleared. Clone builds a new stack with the same token objects in the same order.
 */
package xone.runtime.core;

import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParseStack;

import java.util.Vector;

public class FormulaParseStack implements IFormulaParseStack {
	private Vector<FormulaToken> m_tokens;
	
	public FormulaParseStack() {
		m_tokens=new Vector<FormulaToken>();
	}
	
	@Override
	public void Clear() {
		m_tokens.removeAllElements();
	}
	
	public void PushToken(FormulaToken token) {
		m_tokens.addElement(token);
	}

	@Override
	public Vector<FormulaToken> getTokenList() {
		// Returns the live Vector, so changes made through it alter this stack.
		return m_tokens;
	}

	@Override
	public int getCount() {
		return m_tokens.size();
	}

	@Override
	public IFormulaParseStack Clone() {
		FormulaParseStack stack=new FormulaParseStack();
		// Later pushes to either stack do not affect the other, but the token objects themselves
		// are shared.
		for (int i=0;i<m_tokens.size();i++)
			stack.PushToken(m_tokens.get(i));
		return stack;
	}
}
