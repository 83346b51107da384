/*
 * Holds one selector's declarations as a Bundle from key to trimmed string value, and writes its
 * name and that Bundle to a Parcel so it can travel inside XoneCssParser's Bundle.
 */
package com.pelvera.interfaces;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class XoneCssRule implements Parcelable
{
    /**
     * Lets Android recreate rules when a parcelled XoneCssParser Bundle is read back.
     */
    public static final Parcelable.Creator<XoneCssRule> CREATOR = new Parcelable.Creator<XoneCssRule>()
    {
        @Override
        public XoneCssRule createFromParcel(final Parcel a_parcelData)
        {
            return(new XoneCssRule(a_parcelData));
        }

        @Override
        public XoneCssRule[] newArray(int size)
        {
            return(new XoneCssRule[size]);
        }
    };
    
    private final String m_strName;
    private final Bundle m_bundleRules;

    public  XoneCssRule(final String a_strName)
    {
        m_strName      = a_strName;
        m_bundleRules  = new Bundle();
    }

    public String getName()
    {
        return(m_strName);
    }

    /**
     * Trims the value and replaces any earlier value for the same key; a null value throws
     * NullPointerException at trim.
     */
    public void addRule(final String a_strKey, final String a_strValue)
    {
        m_bundleRules.putString(a_strKey, a_strValue.trim());
    }

    public String getRuleValue(final String a_strKey)
    {
        // Returns null for a missing key rather than a default string.
        return(m_bundleRules.containsKey(a_strKey) == true ? m_bundleRules.getString(a_strKey) : null);
    }

    public void deleteRule(final String a_strKey)
    {
        // Removing a key that is absent does nothing.
        if(m_bundleRules.containsKey(a_strKey) == true)
        {
            m_bundleRules.remove(a_strKey);
        }
    }
    
    public boolean  contains(final String a_strKey)
    {
        return(m_bundleRules.containsKey(a_strKey));
    }

    /**
     * Must read the name and then the Bundle, the order writeToParcel uses.
     */
    protected XoneCssRule(final Parcel parcel)
    {
        m_strName      = parcel.readString();
        m_bundleRules  = parcel.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel a_parcelData, final int flags)
    {
        a_parcelData.writeString(m_strName);
        a_parcelData.writeBundle(m_bundleRules);
    }

    @Override
    public int describeContents()
    {
        return(0);
    }
}
