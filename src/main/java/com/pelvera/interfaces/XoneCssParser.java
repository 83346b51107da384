/*
 * Parses a restricted CSS dialect from a stream into per-selector XoneCssRule objects, kept in a
 * Bundle keyed by selector text, and carries that result across Android Parcels. The streaming
 * constructor decodes the input and drives a character-by-character state machine over
 * ParseStates, in which a stack remembers where to resume after a comment. Each finished block is
 * stored under its selector, and getRuleBySelector and addRule read and write that same Bundle
 * afterwards. Strict mode only changes how an unescaped ':' or '}' inside a value is treated;
 * syntax errors raise CssParseException carrying the parser name, line number and line text.
 */
package com.pelvera.interfaces;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;

public class XoneCssParser implements Parcelable
{
    /**
     * Required by Parcelable; delegates to the Parcel constructor, which must read fields in the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<XoneCssParser> CREATOR = new Parcelable.Creator<XoneCssParser>()
    {
        @Override
        public XoneCssParser createFromParcel(final Parcel a_parcelData)
        {
            return(new XoneCssParser(a_parcelData));
        }

        @Override
        public XoneCssParser[] newArray(int size)
        {
            return(new XoneCssParser[size]);
        }
    };
    private  final boolean m_bStrictMode;
    private  final String m_strName;
    /**
     * Maps selector text, such as ".title" or "button:pressed", to the XoneCssRule built from that
     * block.
     */
    private  final Bundle m_bundleRules;
    public   static  final int PARCELABLE_VERSION = 2;

    /**
     * Characters allowed in selectors and rule keys; '#', ',' and '*' are absent, so selectors
     * such as "#id" or "a, b" throw.
     */
    private static  final String m_strValidChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_";
    
    public static final String BUNDLE_KEY_DATA  = "data";
    public static final String BUNDLE_KEY_CRC   = "crc";
    
    /**
     * Most Expecting states skip blanks until a token starts and the Getting states accumulate it;
     * the comment states form a side loop entered from a '/'.
     */
    private enum ParseStates
    {
        ExpectingSelector,
        ExpectingCommentOpenComplete,
        GettingComment,
        ExpectingCommentClose,
        GettingSelector,
        ExpectingOpenBrace,
        ExpectingRuleKey,
        GettingRuleKey,
        ExpectingRuleValue,
        GettingRuleValue
    }

    /**
     * Creates an empty, non-strict rule set that is filled only through addRule.
     */
    public XoneCssParser(final String a_strName)
    {
        m_strName       = a_strName;
        m_bStrictMode   = false;
        m_bundleRules   = new Bundle();
    }

    /**
     * Parses the whole stream before returning, so a CssParseException or IOException leaves no
     * parser object behind.
     */
    public XoneCssParser(final String a_strName, final InputStream a_InputStream, final String a_strEncoding, final boolean a_bStrictMode) throws IOException
    {
        m_strName       = a_strName;
        m_bStrictMode   = a_bStrictMode;
        m_bundleRules   = new Bundle();

        parse(a_InputStream, a_strEncoding);
    }

    public  String getName()
    {
        return(m_strName);
    }

    public boolean isStrictMode()
    {
       return(m_bStrictMode);
    }

    private char moveToNextToken(String a_strCurrent, final BufferedReader a_BuffReader, int a_iCurrentCharIndex) throws IOException
    {
        char cRetVal = Character.MIN_VALUE;
        
        while(a_strCurrent != null)
        {
            int iLineLength = a_strCurrent.length();
            
            while(a_iCurrentCharIndex < iLineLength)
            {
                char c = a_strCurrent.charAt(a_iCurrentCharIndex);
                
                if(c == '\t' || c == ' ')
                {
                    a_iCurrentCharIndex++;
                    continue;
                }
                
                return(c);
            }
            a_strCurrent            = a_BuffReader.readLine();
            a_iCurrentCharIndex    = 0;
        }
        
        return(cRetVal);
    }
    
    private void parse(final InputStream a_InputStream, String a_strEncoding) throws IOException
    {
        InputStreamReader streamReader  = null;
        BufferedReader    reader        = null;
        
        try
        {
            // TextUtils.isEmpty is true for null as well as an empty string, so both fall back to
            // ISO8859_1.
            if(TextUtils.isEmpty(a_strEncoding) == true)
                a_strEncoding = "ISO8859_1";
            
            streamReader    = new InputStreamReader(a_InputStream, a_strEncoding);
            reader          = new BufferedReader(streamReader);
            
            parse(reader);
        }
        finally
        {
            // Runs even when parsing throws, and receives the caller's InputStream as well as the
            // two readers built here.
            Utils.closeSafely(reader, streamReader, a_InputStream);
        }
    }
    
    private void parse(final BufferedReader a_BufferedReader) throws IOException
    {
        // State, the comment stack and the selector, key and value buffers persist across lines,
        // so a block, comment or value can span several lines; readLine drops the line break, so
        // "red" followed on the next line by "dish;" gives "reddish".
        ParseStates state       = ParseStates.ExpectingSelector;
        String      strLine;
        int         iLineLength;
        char        c;
        int         iCharIndex;
        // One-based number of the line being scanned, used only in error messages.
        int         iLineCount  = 0;
        Stack<ParseStates>
                    stackStates;
        String      strCurrentSelector  = "";
        String      strCurrentRuleKey   = "";
        String      strCurrentRuleValue = "";
        XoneCssRule xoneCssRule         = null;
        
        stackStates = new Stack<ParseStates>();
        // Input that ends inside a block or comment raises no error; declarations gathered for an
        // unclosed block are never stored.
        while((strLine = a_BufferedReader.readLine()) != null)
        {
            iLineLength = strLine.length();
            iLineCount ++;
            iCharIndex = 0;
            while(iCharIndex < iLineLength)
            {
                c = strLine.charAt(iCharIndex);
                // Each case either breaks, leaving the shared increment at the bottom to consume
                // the character, or sets iCharIndex itself and continues; continuing without
                // advancing hands the same character to the new state.
                switch(state)
                {
                // Entered right after a '/', which must be followed by '*'; a '/' followed by
                // anything else is an error.
                case ExpectingCommentOpenComplete:
                    if(c != '*')
                        throw new CssParseException(getName(), iLineCount, strLine, "Expected open comment asterisk, got \"" + c + "\"");
                    else
                    {
                        iCharIndex++;
                        state = ParseStates.GettingComment;
                        continue;
                    }
                case ExpectingSelector:
                    // The first selector character is not consumed here: GettingSelector re-reads
                    // it and appends it.
                    if(m_strValidChars.indexOf(c) != -1)
                    {
                        state = ParseStates.GettingSelector;
                        continue;
                    }
                    else
                    if(c != '\t' && c != ' ')
                        if(c == '/')
                        {
                            iCharIndex++;
                            // Saves ExpectingSelector so closing the comment returns here.
                            stackStates.push(state);
                            state = ParseStates.ExpectingCommentOpenComplete;
                            continue;
                        } else
                        {
                            throw new CssParseException(getName(), iLineCount, strLine, "Expected selector, got \"" + c + "\"");
                        }
                    break;
                case GettingComment:
                    if(c == '*')
                        state = ParseStates.ExpectingCommentClose;
                    break;
                case ExpectingCommentClose:
                    // Pops the state saved when the comment opened; a comment right after a
                    // selector resumes at ExpectingOpenBrace, not inside the selector.
                    if(c == '/')
                        state = stackStates.pop();
                    else
                    {
                        // Re-examine this character as part of the comment body
                        state = ParseStates.GettingComment;
                        continue;
                    }
                    break;
                case GettingSelector:
                    // Appends selector characters; a space or tab ends the selector, so "a b {"
                    // fails at 'b' in ExpectingOpenBrace.
                    if(m_strValidChars.indexOf(c) != -1)
                        strCurrentSelector += c;
                    else
                    if(c == '\t' || c == ' ')
                    {
                        iCharIndex++;
                        state = ParseStates.ExpectingOpenBrace;
                        continue;
                    } else
                    if(c == '/')
                    {
                        // A comment also ends the selector: afterwards only blanks, another
                        // comment or '{' are accepted.
                        stackStates.push(ParseStates.ExpectingOpenBrace);
                        state = ParseStates.ExpectingCommentOpenComplete;
                    } else
                    if(c == '{')
                    {
                        iCharIndex++;
                        state = ParseStates.ExpectingRuleKey;
                        continue;
                    } else
                    if(c != ':')
                        throw new CssParseException(getName(), iLineCount, strLine, "Expected selector, got \"" + c + "\"");
                    
                    //Add support for pseudo-selectors
                    else if(c == ':')
                    {
                        // The colon is kept in the selector, so "button:pressed" is stored under
                        // that full text.
                        strCurrentSelector += c;
                    }
                    break;
                case ExpectingOpenBrace:
                    // Blanks, including whole blank lines, are skipped while waiting for '{'.
                    if(c != '\t' && c != ' ')
                        if(c == '/')
                        {
                            stackStates.push(ParseStates.ExpectingOpenBrace);
                            state = ParseStates.ExpectingCommentOpenComplete;
                        } else
                        if(c == '{')
                        {
                            iCharIndex++;
                            state = ParseStates.ExpectingRuleKey;
                            continue;
                        } else
                        {
                            throw new CssParseException(getName(), iLineCount, strLine, "Expected open brace character, got \"" + c + "\"");
                        }
                    break;
                case ExpectingRuleKey:
                    // A key may start with '.', but GettingRuleKey rejects '.' after the first
                    // character, so ".a" is accepted as a key while "a.b" throws.
                    if(m_strValidChars.indexOf(c) != -1)
                    {
                        strCurrentRuleKey += c;
                        iCharIndex++;
                        state = ParseStates.GettingRuleKey;
                        continue;
                    } else
                    if(c != '\t' && c != ' ')
                        if(c == '/')
                        {
                            // Saves ExpectingRuleKey so parsing resumes between declarations after
                            // the comment.
                            stackStates.push(state);
                            state = ParseStates.ExpectingCommentOpenComplete;
                        } else
                        if(c == '}')
                        {
                            // A block with no completed declaration, such as "a { }", creates no
                            // rule and stores nothing; the selector and buffers are reset either
                            // way.
                            if(xoneCssRule != null)
                            {
                                // putParcelable replaces any earlier rule under the same selector,
                                // so a repeated selector block is not merged with the earlier one.
                                m_bundleRules.putParcelable(strCurrentSelector, xoneCssRule);
                                xoneCssRule = null;
                            }
                            iCharIndex++;
                            state   = ParseStates.ExpectingSelector;
                            strCurrentSelector     = "";
                            strCurrentRuleKey  = "";
                            strCurrentRuleValue = "";
                            continue;
                        } else
                        {
                            throw new CssParseException(getName(), iLineCount, strLine, "Expected new rule key character, got \"" + c + "\"");
                        }
                    break;
                // Every branch here and in ExpectingRuleValue continues, breaks or throws, so no
                // case falls through.
                case GettingRuleKey:
                    // Keys collect valid characters except '.'; on anything else, blanks are
                    // skipped and the next character must be ':'.
                    if(m_strValidChars.indexOf(c) != -1 && c != '.')
                    {
                        strCurrentRuleKey += c;
                        iCharIndex++;
                        continue;
                    } else
                    {
                        while(iCharIndex < iLineLength && (strLine.charAt(iCharIndex) == ' ' || strLine.charAt(iCharIndex) == '\t'))
                            iCharIndex++;
                        // If the line ends first, the break falls to the shared increment and the
                        // state stays GettingRuleKey, so the ':' may open the next line.
                        if(iCharIndex >= iLineLength)
                            break;
                        c = strLine.charAt(iCharIndex);
                        if(c == ':')
                        {
                            state = ParseStates.ExpectingRuleValue;
                            iCharIndex++;
                            continue;
                        } else
                        {
                            throw new CssParseException(getName(), iLineCount, strLine, "Unexpected token while getting rule key, got\"" + c + "\"");
                        }
                    }
                case ExpectingRuleValue:
                    // Blanks are not skipped here, so in "color: red;" the space becomes the first
                    // value character and is removed later by XoneCssRule.addRule's trim;
                    // "color:;" throws, while "color: ;" stores an empty value.
                    if(c == ';')
                    {
                        throw new CssParseException(getName(), iLineCount, strLine, "Unexpected blank value");
                    } else
                    if(c == '}')
                    {
                        throw new CssParseException(getName(), iLineCount, strLine, "Unexpected end bracket value");
                    } else
                    {
                        strCurrentRuleValue += c;
                        iCharIndex++;
                        state = ParseStates.GettingRuleValue;
                        continue;
                    }
                case GettingRuleValue:
                    if(c == ';')
                    {
                        // The rule object is created at the first completed declaration and named
                        // after the current selector.
                        if(xoneCssRule == null)
                        {
                            xoneCssRule = new XoneCssRule(strCurrentSelector);
                        }
                        // A repeated key within one block overwrites the earlier value, since
                        // XoneCssRule stores values in a Bundle by key.
                        xoneCssRule.addRule(strCurrentRuleKey, strCurrentRuleValue);
                        iCharIndex++;
                        state = ParseStates.ExpectingRuleKey;
                        strCurrentRuleKey  = "";
                        strCurrentRuleValue = "";
                        continue;
                    } else
                    if(c == '\\')
                    {
                        // An escaped colon is kept as a literal colon
                        char cNext = (iCharIndex + 1 < iLineLength) ? strLine.charAt(iCharIndex + 1) : c;
                        // When the backslash ends the line, cNext is the backslash itself, so it
                        // is kept; a backslash before any character other than ':' is also kept,
                        // and that next character is then read normally.
                        if(cNext == ':')
                        {
                            strCurrentRuleValue += cNext;
                            iCharIndex += 2;
                        } else
                        {
                            strCurrentRuleValue += c;
                            iCharIndex++;
                        }
                        continue;
                    } else
                    {
                        // In strict mode a bare ':' inside a value throws, so a value such as a:b
                        // must be written a\:b; in non-strict mode ':' and '}' are appended like
                        // any other character, so without a ';' the '}' becomes part of the value
                        // and the block stays open.
                        if(c == ':' && m_bStrictMode)
                        {
                            StringBuilder str = new StringBuilder("Missing semicolon value terminator.");
                            
                            if(TextUtils.isEmpty(strCurrentSelector) == false)
                            {
                                str.append("\nIn selector: ");
                                str.append(strCurrentSelector);
                            }
                            
                            if(TextUtils.isEmpty(strCurrentRuleKey) == false)
                            {
                                str.append("\nIn CSS rule: ");
                                str.append(strCurrentRuleKey);
                            }
                            throw new CssParseException(getName(), iLineCount, strLine, str);
                        } else
                        if(c == '}' && m_bStrictMode)
                        {
                            StringBuilder str = new StringBuilder("Unexpected end bracket found while getting rule value. Missing semicolon value terminator?");
                            
                            if(TextUtils.isEmpty(strCurrentSelector) == false)
                            {
                                str.append("\nIn selector: ");
                                str.append(strCurrentSelector);
                            }
                            
                            if(TextUtils.isEmpty(strCurrentRuleKey) == false)
                            {
                                str.append("\nIn CSS rule: ");
                                str.append(strCurrentRuleKey);
                            }
                            throw new CssParseException(getName(), iLineCount, strLine, str);
                        }
                        
                        strCurrentRuleValue += c;
                        iCharIndex++;
                        continue;
                    }
                // All ten ParseStates have cases above, so this is reached only if a state is
                // added without one.
                default:
                    throw new CssParseException(getName(), iLineCount, strLine, "Unexpected parse state: " + state);
                }
                // Shared advance for every case that breaks instead of continuing.
                iCharIndex++;
            }
        }
    }

    /**
     * Looks up by exact selector text, such as ".title"; returns null when no block with that
     * selector produced a rule.
     */
    public XoneCssRule getRuleBySelector(final String strName)
    {
        return((XoneCssRule)m_bundleRules.getParcelable(strName));
    }

    /**
     * Stores or replaces the rule under strkey; the key need not match the rule's own name.
     */
    public void addRule(final String strkey, final XoneCssRule xoneRule)
    {
        m_bundleRules.putParcelable(strkey, xoneRule);
    }

    /**
     * Reads name, Bundle and strict flag in the order writeToParcel writes them; the class loader
     * lets the Bundle recreate its XoneCssRule values.
     */
    protected XoneCssParser(final Parcel parcel)
    {
        m_strName       = parcel.readString();
        m_bundleRules   = parcel.readBundle(getClass().getClassLoader());
        m_bStrictMode   = parcel.readByte()!=0;
    }

    @Override
    public void writeToParcel(final Parcel a_parcelData, final int flags)
    {
        a_parcelData.writeString(m_strName);
        a_parcelData.writeBundle(m_bundleRules);
        // Strict mode travels as one byte, 1 or 0, and is read back as readByte() != 0.
        a_parcelData.writeByte((byte)(m_bStrictMode?1:0));
    }

    /**
     * Returns 0 because nothing written here is a file descriptor.
     */
    @Override
    public int describeContents()
    {
        return(0);
    }
}
