/*
 * Checks an entered password against the stored PWD field of a user record. The constructor reads
 * the PWD field's 'hash-type' and 'encode' properties once. ValidateUserCredentials hashes the
 * entered text with the named digest, encodes the digest and compares the result with the stored
 * value.
 */
package xone.runtime.core;

import xone.interfaces.IUserCredentialValidator;
import xone.utils.StringUtils;

public class XoneUser
        extends XoneDataObject
        implements IUserCredentialValidator
{
    protected String m_strHashType;
    private String m_strEncode;

    public XoneUser(XoneDataCollection coll) {
        super(coll);
        try
        {
            m_strHashType=coll.FieldPropertyValue("PWD", "hash-type");
            m_strEncode=coll.FieldPropertyValue("PWD", "encode");
            // When no encoding is declared, digests are encoded as base64.
            if (StringUtils.IsEmptyString(m_strEncode)) m_strEncode="base64";
        }
        catch(Exception ex)
        {
            // Checked failures from the property lookups are rethrown unchecked, because the
            // constructor declares no exceptions.
            throw com.pelvera.android.utils.ExceptionUtils.throwUnchecked(ex);
        }
    }

    @Override
    public boolean ValidateUserCredentials(Object[] objParams) throws Exception {
        String strEnteredPassword=StringUtils.SafeToString(objParams[0]);
        String strPassword = StringUtils.SafeToString(this.get("PWD"));

        if (StringUtils.IsEmptyString(strEnteredPassword))
        {
            // An empty entry succeeds only if the stored password is also empty, and no hashing is
            // attempted.
            return StringUtils.IsEmptyString(strPassword);
        }

        if (!StringUtils.IsEmptyString(m_strHashType))
        {
            java.security.MessageDigest md=getMessageDigest(m_strHashType);
            // An unrecognised hash type yields null, so the entered text is compared unhashed. For
            // example, 'SHA256' is lowercased to 'sha256' and selects SHA-256.
            if (md!=null) {
                byte[] bPassword = new byte[strEnteredPassword.length()];
                StringUtils.CopyAsBytes(strEnteredPassword, bPassword, 0);
                md.update(bPassword);
                byte digest[] = md.digest();
                strEnteredPassword = StringUtils.encodeHash(digest, m_strEncode);
            }
        }

        return strPassword.equals(strEnteredPassword);
    }

    private java.security.MessageDigest getMessageDigest(String strHashType)
            throws java.security.NoSuchAlgorithmException
    {
        switch(strHashType.toLowerCase(java.util.Locale.US))
        {
            // 'sha2' and 'sha256' both select SHA-256. If the platform lacks an algorithm,
            // getInstance throws NoSuchAlgorithmException, which reaches the caller.
            case "md5":return java.security.MessageDigest.getInstance("MD5");
            case "sha1":return java.security.MessageDigest.getInstance("SHA1");
            case "sha2":return java.security.MessageDigest.getInstance("SHA-256");
            case "sha3":return java.security.MessageDigest.getInstance("SHA3-256");
            case "sha256":return java.security.MessageDigest.getInstance("SHA-256");
            case "sha384":return java.security.MessageDigest.getInstance("SHA384");
            case "sha512":return java.security.MessageDigest.getInstance("SHA512");
            default:
                return null;
        }
    }

}
