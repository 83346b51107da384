package xone.utils;

/**
 * A growing byte buffer. buffer() hands out the backing array (its capacity is the size given to
 * the constructor) so a stream can be read straight into it; setLength() then tells how much of
 * it is data.
 */
public class ByteArrayBuffer {
    private byte[] m_buffer;
    private int m_nLength;

    public ByteArrayBuffer(int nCapacity) {
        m_buffer = new byte[Math.max(nCapacity, 0)];
    }

    public void append(byte[] data, int nOffset, int nCount) {
        if (data == null || nCount <= 0)
            return;
        if (nOffset < 0 || nOffset + nCount > data.length)
            throw new IndexOutOfBoundsException("offset " + nOffset + ", count " + nCount + ", size " + data.length);
        int nNewLength = m_nLength + nCount;
        if (nNewLength > m_buffer.length) {
            byte[] newBuffer = new byte[Math.max(m_buffer.length << 1, nNewLength)];
            System.arraycopy(m_buffer, 0, newBuffer, 0, m_nLength);
            m_buffer = newBuffer;
        }
        System.arraycopy(data, nOffset, m_buffer, m_nLength, nCount);
        m_nLength = nNewLength;
    }

    public byte[] buffer() {
        return m_buffer;
    }

    public void setLength(int nLength) {
        if (nLength < 0 || nLength > m_buffer.length)
            throw new IndexOutOfBoundsException("length " + nLength + ", capacity " + m_buffer.length);
        m_nLength = nLength;
    }

    /**
     * A copy of the data (the first length bytes).
     */
    public byte[] toByteArray() {
        byte[] result = new byte[m_nLength];
        System.arraycopy(m_buffer, 0, result, 0, m_nLength);
        return result;
    }

    /**
     * The data as text in the platform charset (UTF-8 on Android).
     */
    @Override
    public String toString() {
        return new String(m_buffer, 0, m_nLength);
    }
}
