package com.pelvera.android.utils;

/**
 * A dotted version number such as "3.16.66", compared part by part as numbers ("3.9" is lower
 * than "3.10"); missing parts count as 0 and any non-digit suffix of a part is ignored.
 */
public class Version implements Comparable<Version> {
    private final int[] m_parts;

    public Version(String sVersion) {
        String[] parts = sVersion == null ? new String[0] : sVersion.trim().split("\\.");
        m_parts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String sDigits = parts[i].replaceFirst("^(\\d*).*$", "$1");
            m_parts[i] = sDigits.length() == 0 ? 0 : Integer.parseInt(sDigits);
        }
    }

    @Override
    public int compareTo(Version other) {
        int nLength = Math.max(m_parts.length, other.m_parts.length);
        for (int i = 0; i < nLength; i++) {
            int n1 = i < m_parts.length ? m_parts[i] : 0;
            int n2 = i < other.m_parts.length ? other.m_parts[i] : 0;
            if (n1 != n2)
                return n1 < n2 ? -1 : 1;
        }
        return 0;
    }
}
