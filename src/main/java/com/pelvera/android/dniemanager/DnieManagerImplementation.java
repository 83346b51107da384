/*
 * Reads a DNIe identity card over NFC and reports the result to JavaScript callbacks. A caller
 * enables reader mode with a parameter object that holds the activity, the card's CAN, an optional
 * PIN, which data to read and the callbacks. When a tag is discovered, the card is opened through
 * a DnieProvider-backed keystore and the requested datagroups and certificates are read.
 * onDnieRead or onDnieReadError then runs with the script scope's self swapped for the caller's
 * object. One shared instance keeps the last parameters, so enableDnieReader must run before a tag
 * arrives or disableDnieReader is called.
 */
package com.pelvera.android.dniemanager;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.EnableDnieReaderParams;
import com.pelvera.interfaces.IDnieManager;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;

import es.gob.jmulticard.jse.provider.DnieKeyStore;
import es.gob.jmulticard.jse.provider.DnieProvider;
import es.gob.jmulticard.jse.provider.MrtdKeyStoreImpl;
import es.gob.jmulticard.ui.passwordcallback.DNIeDialogManager;

import java.security.Key;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Arrays;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

public class DnieManagerImplementation implements IDnieManager, NfcAdapter.ReaderCallback {
	private static final String CERT_ALIAS_AUTHENTICATION = "CertAutenticacion";
	private static final String CERT_ALIAS_SIGNATURE = "CertFirmaDigital";
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static DnieManagerImplementation instance;
	/**
	 * Set by enableDnieReader and read by every other method, so before the first enable call it
	 * is null.
	 */
	private EnableDnieReaderParams params;
	/**
	 * Set by onInvalidPassword so the tag handler reports the PIN error instead of whatever
	 * exception the keystore later surfaces; cleared once reported.
	 */
	private InvalidDniePasswordException invalidDniePasswordException;
	
	private DnieManagerImplementation() {}
	
	public static IDnieManager getInstance() {
		if(instance == null) instance = new DnieManagerImplementation();
		return instance;
	}

	/**
	 * Rejects a null activity, and on API 17 and up a destroyed one, because reader mode is bound
	 * to that activity.
	 */
	private void doActivityCheck(Activity activity) {
		if(activity == null) throw new NullPointerException("Error, activity not set yet");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if(activity.isDestroyed()) throw new IllegalStateException("Error, activity is destroyed");
		}
	}

	@Override
	public void enableDnieReader(EnableDnieReaderParams params) {
		doActivityCheck(params.getActivity());
		this.params = params;
		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
		// Passing null removes any Android Beam push message and push callback registered for the
		// activity.
		adapter.setNdefPushMessage(null,params.getActivity());
        adapter.setNdefPushMessageCallback(null, params.getActivity());
		final Bundle options = new Bundle();
		// While the tag stays in the field, Android checks its presence every 250 ms.
		options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
		// Only NFC-B tags are polled and the NDEF check is skipped, so the raw tag goes straight
		// to onTagDiscovered.
		int nReaderFlags = NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
		adapter.enableReaderMode(params.getActivity(),this,nReaderFlags,options);
	}

	@Override
	public void disableDnieReader() {
		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
		adapter.disableReaderMode(params.getActivity());
	}
	
	private Context getApplicationContext() {
		return this.params.getActivity().getApplicationContext();
	}

	/**
	 * Runs on the NFC reader thread once for each tag. On failure, a stored PIN error takes
	 * precedence over the caught exception as the message passed to onDnieReadError. Without an
	 * error callback, or if that callback throws, the caught exception goes to handleError
	 * instead.
	 */
	@Override
	public void onTagDiscovered(final Tag nfcDniETag) {
		final Function onDnieRead = params.getOnDnieRead();
		final Function onDnieReadError = params.getOnDnieReadError();
		try {
			final DnieReadResult result = readDatagroups(nfcDniETag);
			invokeCallback(onDnieRead,result);
		} catch (Exception e) {
			e.printStackTrace();
			String sError = null;
			if(invalidDniePasswordException != null) {
				sError = Utils.getThrowableMessage(invalidDniePasswordException);
				invalidDniePasswordException = null;
			}else {
				sError = Utils.getThrowableMessage(e);
			}
			if(onDnieReadError == null) handleError(e);
			else {
				try {
					invokeCallback(onDnieReadError, sError);
				}catch(Exception e2) {
					handleError(e);
				}
			}
		}
	}

	/**
	 * Opens the card keystore and reads only what params ask for, reporting progress at 0, 10, 20,
	 * 30, 40, 50, 70 and 100. A datagroup is read only if EF.COM lists it, so an absent one stays
	 * null in the result. Certificates need a non-empty PIN, which is checked before any card
	 * access.
	 */
	private DnieReadResult readDatagroups(Tag nfcDniETag) throws Exception {
		onProgressUpdated("Reading keystore...",0);
		
		final boolean bReadProfileData = params.getReadProfileData();
		final boolean bReadUserImage = params.getReadUserImage();
		final boolean bReadAuthenticationCertificate = params.getReadAuthenticationCertificate();
		final boolean bReadSignatureCertificate = params.getReadSignatureCertificate();
		final boolean bReadSignatureImage = params.getReadSignatureImage();
		final String sCurrentPin = params.getPin();
		
		final boolean bIsReadingCertificates = bReadAuthenticationCertificate || bReadSignatureCertificate;
		
		if(bIsReadingCertificates && TextUtils.isEmpty(params.getPin())) 
			throw new NullPointerException("PIN code cannot be null when reading user certificates");
		
		System.setProperty("es.gob.jmulticard.fastmode","true");
		final DnieProvider dnieProvider = new DnieProvider();
		dnieProvider.setProviderTag(nfcDniETag);
		dnieProvider.setProviderCan(params.getCanNumber());
		// Position 1 puts this provider ahead of all others for algorithm lookups.
		Security.insertProviderAt(dnieProvider,1);
		final MrtdKeyStoreImpl mrtdKeyStore = new MrtdKeyStoreImpl();
		final DnieKeyStore dnieKeyStore = new DnieKeyStore(mrtdKeyStore,dnieProvider,"MRTD");
		// Loading with no stream and no password opens the card through the provider, so the tag
		// and CAN set above must already be in place.
		dnieKeyStore.load(null,null);

		DG1_Dnie profileData1 = null;
		DG2 userImage = null;
		DG7 signatureImage = null;
		DG11 profileData2 = null;
		Key authenticationKey = null;
		Certificate[] authenticationCertificateChain = null;
		Key signatureKey = null;
		Certificate[] signatureCertificateChain = null;
		
		if(bReadProfileData && isDatagroupAvailable(dnieKeyStore,1)) {
			onProgressUpdated("Reading user data...",10);
			profileData1 = dnieKeyStore.getDatagroup1(); 
		}
		if(bReadUserImage && isDatagroupAvailable(dnieKeyStore,2)) {
			onProgressUpdated("Reading user image...",20);
			userImage = dnieKeyStore.getDatagroup2();
		}
		if(bReadSignatureImage && isDatagroupAvailable(dnieKeyStore,7)) {
			onProgressUpdated("Reading user signature...",30);
			signatureImage = dnieKeyStore.getDatagroup7();
		}
		// DG11 is read under the same profile-data flag as DG1.
		if(bReadProfileData && isDatagroupAvailable(dnieKeyStore,11)) {
			onProgressUpdated("Reading secondary user data...",40);
			profileData2 = dnieKeyStore.getDatagroup11();
		}
		
		if(bIsReadingCertificates) {
			// Supply the PIN when the card asks for it
	        final PasswordHandler pwdHandler = new PasswordHandler(this,sCurrentPin);
	        // Registered globally so that when the keystore asks for the PIN, the handler can
	        // answer with sCurrentPin.
	        DNIeDialogManager.setDialogUIHandler(pwdHandler);
			if(bReadAuthenticationCertificate) {
				onProgressUpdated("Reading authentication certificates...",50);
				// The password argument is null because the PIN reaches the card through the
				// dialog handler instead.
				authenticationKey = dnieKeyStore.getKey(CERT_ALIAS_AUTHENTICATION,null);
				authenticationCertificateChain = dnieKeyStore.getCertificateChain(CERT_ALIAS_AUTHENTICATION);
			}
			if(bReadSignatureCertificate) {
				onProgressUpdated("Reading signature certificates...",70);
				signatureKey = dnieKeyStore.getKey(CERT_ALIAS_SIGNATURE, null);
				signatureCertificateChain = dnieKeyStore.getCertificateChain(CERT_ALIAS_SIGNATURE);
			}
		}
		onProgressUpdated("Finished",100);		
		return (new DnieReadResult(profileData1, userImage, signatureImage, profileData2, authenticationKey, 
				authenticationCertificateChain, signatureKey, signatureCertificateChain));
	}
	
	/**
	 * Sorts the EF.COM tag list in place so binarySearch can be used, and treats a negative search
	 * result as absent. For example, index 7 searches for tag 103 and yields false if that byte is
	 * not in the list. Any index other than 1, 2, 7 or 11 throws.
	 */
	private boolean isDatagroupAvailable(DnieKeyStore dnieKeyStore,int nDatagroupIndex) {
		if(dnieKeyStore == null) throw new IllegalStateException("DNIe keystore not initialized yet");
		final byte[] lstAvailableDataGroups = dnieKeyStore.getEFCOM().getTagList();
		Arrays.sort(lstAvailableDataGroups);
		boolean bResult = true;
		int nSearchDataGroup = 0;
		// Look up the EF.COM tag of each datagroup
	    switch(nDatagroupIndex) {
	          case 1:
	            nSearchDataGroup = Arrays.binarySearch(lstAvailableDataGroups, (byte) 97);
	            break;
	          case 2:
	            nSearchDataGroup = Arrays.binarySearch(lstAvailableDataGroups, (byte) 117);
	            break;
	          case 7:
	            nSearchDataGroup = Arrays.binarySearch(lstAvailableDataGroups, (byte) 103);
	            break;
	          case 11:
	            nSearchDataGroup = Arrays.binarySearch(lstAvailableDataGroups, (byte) 107);
	            break;
	          default: throw new IllegalArgumentException("Unknown datagram index " + nDatagroupIndex);
	        }
		if (nSearchDataGroup < 0) bResult = false;
	    return bResult;
	}

	/**
	 * Progress is optional: without a callback the step is silently skipped.
	 */
	private void onProgressUpdated(String sProgress,int nPercentage) {
		final Function onProgressUpdated = params.getOnProgressUpdated();
		if(onProgressUpdated == null) return;
		invokeCallback(onProgressUpdated,sProgress,nPercentage);
	}

	/**
	 * Unregisters the dialog handler, stops reader mode, and throws the stored exception to its
	 * caller. onTagDiscovered later reports this stored exception's message and clears it.
	 */
	public void onInvalidPassword() {
		DNIeDialogManager.setDialogUIHandler(null);
		disableDnieReader();
		this.invalidDniePasswordException = new InvalidDniePasswordException("Invalid PIN, DNIe reader disabled");
		throw invalidDniePasswordException;
	}
	
	/**
	 * Errors go to the app's last edit view if one exists; otherwise nothing beyond the stack
	 * trace printed in onTagDiscovered is reported.
	 */
	private void handleError(Throwable t) {
		final IXoneActivity editView = (IXoneActivity) this.getApp().getLastEditView();
		
		if(editView != null) {
			editView.handleError(t);
		}
	}

	private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) this.getApplicationContext();
	}
	
	/**
	 * With no global script scope the callback runs as is. Otherwise the scope's self property
	 * points at the caller's object for the call and is restored in finally, so a throwing
	 * callback still leaves self as it was.
	 */
	private void invokeCallback(Function callback,Object... args) {
		ScriptableObject currentScope = XOneJavascript.getGlobalScope();
		if(currentScope == null) XOneJavascript.run(callback,args);
		else {
			Object oOldSelf = ScriptableObject.getProperty(currentScope,"self");
			ScriptableObject.putProperty(currentScope, "self", this.params.getSelfObject());
			
			try {
				XOneJavascript.run(callback,args);
			}finally {
				ScriptableObject.putProperty(currentScope,"self",oOldSelf);	
			}
		}
	}
}
