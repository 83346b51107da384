package xone.scripting.vbscript;

import com.pelvera.interfaces.IVariable;

import java.util.Vector;

/**
 * Script variable: a single value, or an array whose dimensions are given at creation. Array
 * elements are stored in row-major order and reached through GetEvaluator(indices).
 */
public class XoneVBSVariable implements IVariable {
    private final String m_strName;
    private final int[] m_dimensions;
    private final Vector<Object> m_contents;

    public XoneVBSVariable(String strName, int[] dimensions, Object value) {
        m_strName = strName;
        m_dimensions = dimensions == null ? null : dimensions.clone();
        m_contents = new Vector<>();
        if (m_dimensions == null) {
            m_contents.add(value);
            return;
        }
        int nSize = 1;
        for (int nDim : m_dimensions) {
            nSize *= nDim;
        }
        m_contents.setSize(nSize);
    }

    @Override
    public Vector<Object> GetContents() {
        return m_contents;
    }

    /**
     * Returns the element at the given indices (one per dimension). The indices are read now, so
     * the caller may reuse the array afterwards.
     */
    public Evaluator GetEvaluator(int[] indices) {
        int nPos = 0;
        if (m_dimensions != null) {
            if (indices == null || indices.length != m_dimensions.length) {
                throw new IllegalArgumentException("Variable " + m_strName + " needs " + m_dimensions.length + " indices");
            }
            for (int i = 0; i < m_dimensions.length; i++) {
                if (indices[i] < 0 || indices[i] >= m_dimensions[i]) {
                    throw new ArrayIndexOutOfBoundsException("Index " + indices[i] + " out of bounds in " + m_strName);
                }
                nPos = nPos * m_dimensions[i] + indices[i];
            }
        }
        return new Evaluator(nPos);
    }

    /**
     * One element of the variable.
     */
    public class Evaluator {
        private final int m_nPos;

        private Evaluator(int nPos) {
            m_nPos = nPos;
        }

        public void AssignValue(Object value) {
            m_contents.set(m_nPos, value);
        }
    }
}
