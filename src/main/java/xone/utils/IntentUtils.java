/*
 * Static helpers that read and write Android Intent extras while tolerating a null intent or an
 * empty key. Getters return the supplied default, or null, 0 or "" in the short overloads, when
 * the intent, the key or the stored extra is missing. Put helpers return null instead of writing
 * in those cases, and otherwise return the intent that putExtra changed. Two toIntent converters
 * build a new Intent whose extras come from a string map or from a JSON object.
 */
package xone.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentUtils {

      public static boolean ContainsKey(Intent intentSource, String sKey)
      {
            // Extras are read through getExtras, so an intent without extras reports false instead
            // of failing.
            if (intentSource == null | TextUtils.isEmpty(sKey)) return false;

            Bundle bExtras = intentSource.getExtras();

            return bExtras != null && bExtras.containsKey(sKey);
      }

      public static boolean SafeGetBoolean(Intent intentSource, String sKey, boolean bDefaultValue)
      {
            if (intentSource == null | TextUtils.isEmpty(sKey)) return bDefaultValue;
            Bundle bExtras = intentSource.getExtras();

            if (bExtras == null) return bDefaultValue;
            // Because of the containsKey check, bDefaultValue is used only when the key is absent;
            // Bundle.getBoolean on its own would return false in that case.
            if (!bExtras.containsKey(sKey)) return bDefaultValue;

            return bExtras.getBoolean(sKey);
      }

      public static Bundle SafeGetExtras(Intent intentSource)
      {
            if (intentSource == null) return null;
            return intentSource.getExtras();
      }

      public static String SafeGetAction(Intent intentSource)
      {
            return SafeGetAction(intentSource, "");
      }

      public static String SafeGetAction(Intent intentSource, String sDefaultAction)
      {
            if (intentSource == null) return sDefaultAction;
            String sAction = intentSource.getAction();

            return (sAction == null) ? sDefaultAction : sAction;
      }

      public static String SafeGetString(Intent intentSource, String sKey, String sDefaultValue)
      {
            if (intentSource == null | TextUtils.isEmpty(sKey)) return sDefaultValue;

            // The extra is read as a CharSequence, so String values and other CharSequence values
            // are both returned, converted with toString.
            CharSequence csText = intentSource.getCharSequenceExtra(sKey);
            if (csText == null) return sDefaultValue;

            return csText.toString();
      }
      
      /**
       * The second argument is the key, and a missing value yields null.
       */
      public static String SafeGetString(Intent intentSource, String sSource)
      {
            return SafeGetString(intentSource, sSource, null);
      }

      /**
       * Reads the extra from the intent that started the activity.
       */
      public static int SafeGetInteger(Activity actSource, String sKey, int iDefaultValue)
      {
            if (actSource == null) return iDefaultValue;
            return SafeGetInteger(actSource.getIntent(), sKey, iDefaultValue);
      }
      
      public static int SafeGetInteger(Intent intentSource, String sKey, int iDefaultValue)
      {
            if (intentSource == null | TextUtils.isEmpty(sKey)) return iDefaultValue;
            
            // getIntExtra itself returns iDefaultValue when the key is missing or holds a value
            // that is not an int.
            return intentSource.getIntExtra(sKey, iDefaultValue);
      }
      
      public static long SafeGetLong(Intent intentSource, String sKey)
      {
            return SafeGetLong(intentSource, sKey, 0L);
      }
      
      public static long SafeGetLong(Intent intentSource, String sKey, long lDefaultValue)
      {
            if (intentSource == null | TextUtils.isEmpty(sKey)) return lDefaultValue;
            
            return intentSource.getLongExtra(sKey, lDefaultValue);
      }
      
      
      @SuppressWarnings("unchecked")
	public static <T extends Serializable> T SafeGetSerializable(Intent intentSource, String sKey, T defaultValue)
      {
          if (intentSource == null | TextUtils.isEmpty(sKey)) return defaultValue;
          
          Serializable serializedContent = intentSource.getSerializableExtra(sKey);
          if (serializedContent == null) return defaultValue;
          
    			// The cast is unchecked: a stored value of another Serializable type is not caught
    			// here and fails with ClassCastException where the caller uses it as T.
    			return (T) serializedContent;
      }
      
      public static int SafeGetInteger(Intent intentSource, String sKey)
      {
            return SafeGetInteger(intentSource, sKey, 0);
      }

      public static Intent SafeGetIntent(Intent intentSource, String sKey, Intent intentDefaultValue)
      {
            if (intentSource == null | TextUtils.isEmpty(sKey)) return intentDefaultValue;

            // getParcelableExtra is generic, so a stored Parcelable that is not an Intent throws
            // ClassCastException at this assignment.
            Intent intentResult = intentSource.getParcelableExtra(sKey);
            if (intentResult == null) return intentDefaultValue;

            return intentResult;
      }

      public static Intent SafeGetIntent(Intent intentSource, String sKey)
      {
            return SafeGetIntent(intentSource, sKey, null);
      }

      public static ArrayList<String> SafeGetStringArrayList(Intent intentSource, String sKey, ArrayList<String> sDefaultValue)
      {
            if (intentSource == null | TextUtils.isEmpty(sKey)) return sDefaultValue;

            ArrayList<String> sResult = intentSource.getStringArrayListExtra(sKey);
            if (sResult == null) return sDefaultValue;

            return sResult;
      }
      
      public static Intent SafePutCharSequence(Intent intentSource, String sKey, CharSequence sValue)
      {
    	  // Returns null when nothing was written; otherwise it returns the same intent, since
    	  // putExtra returns its receiver.
    	  if (intentSource == null | TextUtils.isEmpty(sKey)) return null;
    	  
    	  return intentSource.putExtra(sKey,  sValue);
      }

      public static Intent SafePutString(Intent intentSource, String sKey, String sValue)
      {
            if (intentSource == null | TextUtils.isEmpty(sKey)) return null;
            return intentSource.putExtra(sKey, sValue);
      }

      public static Intent SafePutParcelable(Intent intentSource, String sKey, Parcelable parcelableValue)
      {
          if (intentSource == null | TextUtils.isEmpty(sKey)) return null;
          return intentSource.putExtra(sKey, parcelableValue);
      }

      public static Intent SafePutBoolean(Intent intentSource, String sKey, boolean bValue)
      {
          if (intentSource == null | TextUtils.isEmpty(sKey)) return null;
          return intentSource.putExtra(sKey, bValue);
      }

      public static Intent SafePutInteger(Intent intentSource, String sKey, int iValue)
      {
            if (intentSource == null | TextUtils.isEmpty(sKey)) return null;
            return intentSource.putExtra(sKey ,iValue);
      }
      
      public static Intent SafePutLong(Intent intentSource, String sKey, long lValue)
      {
    	if (intentSource == null | TextUtils.isEmpty(sKey)) return null;
            return intentSource.putExtra(sKey ,lValue);
      }

      /**
       * The data URI is not an extra, so no key is needed.
       */
      public static Uri SafeGetDataUri(Intent intentSource)
      {
            if (intentSource == null) return null;
            return intentSource.getData();
      }

      public static <T extends Parcelable> T SafeGetParcelable(Intent intentSource, String sKey) {
            return SafeGetParcelable(intentSource, sKey, null);
      }
      
      /**
       * Only the presence of the key is checked, so a key that is present but holds null returns
       * null rather than the default.
       */
      @SuppressWarnings("unchecked")
      public static <T extends Parcelable> T SafeGetParcelable(Intent intentSource, String sKey, Parcelable defaultValue)
      {
            if (intentSource == null | TextUtils.isEmpty(sKey)) return (T) defaultValue;
            Bundle bExtras = intentSource.getExtras();

            if (bExtras == null) return (T) defaultValue;
            if (!bExtras.containsKey(sKey)) return (T) defaultValue;

            return (T) bExtras.getParcelable(sKey);
      }

      public static boolean hasFlag(Intent intentSource, int iFlag)
      {
            if (intentSource == null) return false;
            // A null intent counts as the flag not being set.
            return Utils.hasFlag(intentSource.getFlags(), iFlag);
      }
      
      /**
       * Every map value is added as a String extra, and a null map gives an empty Intent.
       */
      public static Intent toIntent(Map<String, String> mapSource)
      {
    	  Intent intentResult = new Intent();
    	  if (mapSource == null) return intentResult;
    	  
    	  for (Map.Entry<String, String> entry : mapSource.entrySet())
    	  {
    		  intentResult.putExtra(entry.getKey(), entry.getValue());
    	  }
    	  
    	  return intentResult;
      }

      /**
       * Keys are read in the JSONObject's iteration order. Only values that are Parcelable or
       * Serializable are copied, with Parcelable checked first. Strings, numbers and booleans go
       * through the Serializable overload, while nested JSONObject or JSONArray values and
       * JSONObject.NULL match neither check and are skipped.
       */
      public static Intent toIntent(JSONObject sourceJson) throws JSONException {

        Intent result = new Intent();
        if (sourceJson == null) return result;

        Iterator<String> keysIt = sourceJson.keys();
        while(keysIt.hasNext()) {
            String key = keysIt.next();
            Object value = sourceJson.get(key);

            if (value instanceof Parcelable) result.putExtra(key, (Parcelable) value);
            else if (value instanceof Serializable) result.putExtra(key, (Serializable) value);
        }

        return result;
      }

      
}
