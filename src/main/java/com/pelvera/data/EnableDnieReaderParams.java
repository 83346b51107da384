/*
 * Holds, unchanged, the values of one DNIe read request so they travel as a single object. The
 * constructor stores each argument as given, with no check, default or copy, and each getter
 * returns one of them. A null argument therefore stays null, and nothing changes after
 * construction.
 */
package com.pelvera.data;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;

/**
 * What a script asked of the DNIe reader: the screen that reads, the object of the script, its
 * callbacks, the card's CAN, the parts to read and the PIN (needed for the certificates only).
 */
public class EnableDnieReaderParams {

    private final FragmentActivity activity;
    private final IXoneObject selfObject;
    /**
     * These are Rhino script functions. This object only holds them; calling them is left to the
     * code that reads them.
     */
    private final Function onDnieRead;
    private final Function onDnieReadError;
    private final Function onProgressUpdated;
    /**
     * The CAN is kept as the text the script gave. No format or length is checked here.
     */
    private final String sCanNumber;
    /**
     * The five read flags below are independent. Any combination is accepted here, including all
     * of them false.
     */
    private final boolean bReadProfileData;
    private final boolean bReadUserImage;
    private final boolean bReadSignatureImage;
    private final boolean bReadAuthenticationCertificate;
    private final boolean bReadSignatureCertificate;
    private final String sPin;

    /**
     * The five booleans come in a row and in the order of the fields: profile data, user image,
     * signature image, authentication certificate, signature certificate. Swapping two of them
     * still compiles, so callers must keep that order.
     */
    public EnableDnieReaderParams(FragmentActivity activity, IXoneObject selfObject, Function onDnieRead,
                                  Function onDnieReadError, Function onProgressUpdated, String sCanNumber,
                                  boolean bReadProfileData, boolean bReadUserImage, boolean bReadSignatureImage,
                                  boolean bReadAuthenticationCertificate, boolean bReadSignatureCertificate,
                                  String sPin) {
        this.activity = activity;
        this.selfObject = selfObject;
        this.onDnieRead = onDnieRead;
        this.onDnieReadError = onDnieReadError;
        this.onProgressUpdated = onProgressUpdated;
        this.sCanNumber = sCanNumber;
        this.bReadProfileData = bReadProfileData;
        this.bReadUserImage = bReadUserImage;
        this.bReadSignatureImage = bReadSignatureImage;
        this.bReadAuthenticationCertificate = bReadAuthenticationCertificate;
        this.bReadSignatureCertificate = bReadSignatureCertificate;
        this.sPin = sPin;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public IXoneObject getSelfObject() {
        return selfObject;
    }

    public Function getOnDnieRead() {
        return onDnieRead;
    }

    public Function getOnDnieReadError() {
        return onDnieReadError;
    }

    public Function getOnProgressUpdated() {
        return onProgressUpdated;
    }

    public String getCanNumber() {
        return sCanNumber;
    }

    public boolean getReadProfileData() {
        return bReadProfileData;
    }

    public boolean getReadUserImage() {
        return bReadUserImage;
    }

    public boolean getReadSignatureImage() {
        return bReadSignatureImage;
    }

    public boolean getReadAuthenticationCertificate() {
        return bReadAuthenticationCertificate;
    }

    public boolean getReadSignatureCertificate() {
        return bReadSignatureCertificate;
    }

    public String getPin() {
        return sPin;
    }
}
