package xone.localization.utils;

import com.pelvera.interfaces.IMessageHolder;

/**
 * Runtime messages by key for one language. The program ships no message catalogue, so every
 * message is the (English) default text that the caller passes with its key.
 */
public class XoneMessageHolder implements IMessageHolder {

    public XoneMessageHolder(String sLanguage) {
    }

    @Override
    public String GetMessage(String sKey, String sDefault) {
        return sDefault;
    }
}
