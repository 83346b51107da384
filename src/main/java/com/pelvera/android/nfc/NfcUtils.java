/*
 * Reads Mifare Classic blocks after authenticating their sector, and reports NFC read and write
 * outcomes to the app's current Handler. readDataFromBlock authenticates with a supplied key map
 * or, without one, by trying the standard public type A keys. It then joins the requested blocks
 * and returns them as hex or as trimmed text. The four onNfc methods all go through sendMessage,
 * which packs node name, tag id, error text and result list into a Bundle on a
 * GENERIC_EXECUTE_NODE message. All members are static and the private constructor blocks
 * instances.
 */
package com.pelvera.android.nfc;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import xone.utils.StringUtils;

public class NfcUtils {

	private NfcUtils(){
		
	}

	private static final String TAG = "XOneNFC";
	
	public static String readDataFromBlock (MifareClassic mifareClassic,
										int nSectorIndex,
                                        int[] aryBlocks,
                                        int nReadMode,
										MifareKeyMap mapKey) throws Exception {
		
		// Authenticate
        boolean bAuthenticated;
		
		if (mapKey!=null)
			bAuthenticated= mapKey.authenticateWithKeyA(mifareClassic, nSectorIndex);
		else
			bAuthenticated = doAuthenticationWithDefaultKeysTypeA(mifareClassic, nSectorIndex);
		
		// Authentication happens once per call, before any block is read; failure throws
		// SecurityException rather than returning a value.
		if (!bAuthenticated)
			throw new SecurityException("No valid keys found for Mifare Classic tag sector " + nSectorIndex);
		
		// First absolute block of the sector; aryBlocks holds offsets from it, so on a tag with
		// four blocks per sector, sector 2 starts at block 8 and offsets {0, 1} read blocks 8 and
		// 9.
		int nBlockIndex = mifareClassic.sectorToBlock(nSectorIndex);

		byte[] arrByte;
        // Collects the blocks in aryBlocks order; outside mode 1 the bytes are decoded with the
        // platform default charset, and trim drops leading and trailing characters at or below
        // space, such as zero padding.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
            for (int i : aryBlocks) {

                // Checked before each block, so a tag lost between blocks stops the loop with
                // IllegalStateException.
                if (!mifareClassic.isConnected())
                    throw new IllegalStateException("NFC disconnected");

                arrByte = mifareClassic.readBlock(nBlockIndex + i);
                out.write(arrByte);
            }
		}
		finally{
            // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray and
            // toString below still see every block read.
            Utils.closeSafely(out);
		}

        // Read mode 1 returns the data as a hex string
        if (nReadMode==1)
            return getHexTagId(out.toByteArray());
        else
            return out.toString().trim();

	}
	
	// Mifare Classic sector authentication using default key type A
    public static boolean doAuthenticationWithDefaultKeysTypeA(MifareClassic mifareClassic, int nSectorIndex) throws IOException {
    	
        if (mifareClassic == null)
            throw new IllegalArgumentException("mifareClassic == null");

        // Only sectors 0 to 15 are accepted; any other index throws before a key is tried.
        if ((nSectorIndex < 0) || (nSectorIndex > 15))
            throw new IllegalArgumentException("Invalid sector index " + nSectorIndex + ", cannot authenticate tag");

        // Authenticate sector with default key
        // KeyA
        if (mifareClassic.authenticateSectorWithKeyA(nSectorIndex, MifareClassic.KEY_DEFAULT))
            return true;

        //Try with MIFARE application directory key next
        if (mifareClassic.authenticateSectorWithKeyA(nSectorIndex, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY))
            return true;

        //Try with NFC Forum key last
        if (mifareClassic.authenticateSectorWithKeyA(nSectorIndex, MifareClassic.KEY_NFC_FORUM))
            return true;

        return false;
	}
    
    // Mifare Classic sector authentication using default key type B
    public static boolean doAuthenticationWithDefaultKeysTypeB(MifareClassic mifareClassic, int nSectorIndex) throws IOException {

        // Mirrors the type A method with key B: same argument checks and the same three keys in
        // the same order.
        if (mifareClassic == null)
            throw new IllegalArgumentException("mifareClassic == null");

        if ((nSectorIndex < 0) || (nSectorIndex > 15))
            throw new IllegalArgumentException("Invalid sector index " + nSectorIndex + ", cannot authenticate tag");

        // Authenticate sector with default key
        // KeyB
        if (mifareClassic.authenticateSectorWithKeyB(nSectorIndex, MifareClassic.KEY_DEFAULT))
            return true;

        //Try with MIFARE application directory key next
        if (mifareClassic.authenticateSectorWithKeyB(nSectorIndex, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY))
            return true;

        //Try with NFC Forum key last
        if (mifareClassic.authenticateSectorWithKeyB(nSectorIndex, MifareClassic.KEY_NFC_FORUM))
            return true;

        return false;
    }
	
	public static String getHexTagId(byte[] arrId){
		
		return StringUtils.getHexStringFromByteArray(arrId);

	}
	
	public static String getAllTechsAvailable(Tag tag){

		String arrTechs[] = tag.getTechList();
		
		final StringBuilder builder = new StringBuilder();

		// Tech names are appended with no separator between them.
		for (String tech : arrTechs)
			builder.append(tech);

		return builder.toString();
		
	}
	
	public static boolean isTechAvailable(Tag tag, java.lang.Class<?> cls){
		
		// getTechList reports fully qualified class names such as android.nfc.tech.MifareClassic,
		// so the class name matches them exactly.
		return isTechAvailable(tag, cls.getName()); 

	}
	
	public static boolean isTechAvailable(Tag tag, String sTech){
		
		String arrTechs[] = tag.getTechList();
		for (String tech : arrTechs)
			if (tech.equals(sTech))
				return true;
		
		return false;
		
	}
	
	public static void onNfcWriteSuccess (IXoneActivity currentActivity,
										  Tag currentTag,
									 	  String sNodeName){

		// Success is reported under the writeerror key with an empty message and an empty result
		// list; only the message text tells it apart from onNfcWriteError.
		sendMessage(currentActivity.getApplicationContext(),
				currentTag,
				sNodeName,
				"writeerror",
				"",
				new ArrayList<>());

	}
	
	public static void onNfcWriteError (IXoneActivity currentActivity,
			  							Tag currentTag,
			  							String sNodeName,
			  							Throwable ex){
		
		
		sendMessage(currentActivity.getApplicationContext(),
					currentTag,
					sNodeName,
					"writeerror",
					Utils.getThrowableMessage(ex),
					new ArrayList<>());

		
	}
	
	public static void onNfcReadSuccess (Context context,
			  							 Tag currentTag,
			  							 String sNodeName,
			  							 ArrayList<String> listSuccess) {
		
		
		// Read results travel in listSuccess with an empty readerror message.
		sendMessage(context,
					currentTag,
					sNodeName,
					"readerror",
					"",	
					listSuccess);
		
	}
	
	public static void onNfcReadError (Context context,
			  							Tag currentTag,
			  							String sNodeName,
			  							Throwable ex){
		
		
		sendMessage(context,
					currentTag,
					sNodeName,
					"readerror",
					Utils.getThrowableMessage(ex),
					new ArrayList<>());
		
	}
	

	private static void sendMessage(Context context,
			   Tag currentTag,
			   String sNodeName,
			   String sMessageErrorType,
			   String sMessageError,
			   ArrayList<String> listSuccess){
		
		// The application object must implement IXoneAndroidApp or the cast throws
		// ClassCastException; with no current handler the outcome is dropped silently.
		Handler handler = ((IXoneAndroidApp)context.getApplicationContext()).getCurrentHandler();
			
		if (handler==null)
			return;
			
		Message msg = handler.obtainMessage();
		msg.what = Utils.GENERIC_EXECUTE_NODE;
			
		Bundle bundle = new Bundle();
		bundle.putString("nodename", sNodeName);

		// params tells the receiver which bundle keys to read: the error-type key, then id, then
		// data.
		String arrParamsNames[] = new String[]{
            sMessageErrorType,
            "id",
            "data"
        };

        bundle.putStringArrayList("data", listSuccess);
		bundle.putStringArray("params", arrParamsNames);

		bundle.putString(sMessageErrorType, sMessageError);
		bundle.putString("id", getHexTagId(currentTag.getId()));
			
		msg.setData(bundle);
		handler.sendMessage(msg);
		
	}
    public static void DebugLog(CharSequence text){
        Utils.DebugLog(TAG, text);
    }
}
