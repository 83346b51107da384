/*
 * Holds one runtime-permission request: a mandatory flag, a request code, a message and a
 * non-empty list of permission names, all fixed at construction. Subclasses supply the two
 * callbacks that receive the denied and the granted permission lists. Both callbacks may throw, so
 * whoever calls them must handle exceptions.
 */
package com.pelvera.android.utils;

import java.util.HashSet;
import java.util.List;

public abstract class PermissionsRequestTask {

    private final boolean bMandatory;
    private final int nRequestCode;
    private final String sRequestMessage;
    private final String[] sRequestedPermissions;

    /**
     * A null or zero-length array is rejected with NullPointerException, even in the empty case,
     * so a built task always has at least one permission. The array is stored by reference, so
     * later changes made by the caller show through getRequestedPermissions.
     */
    public PermissionsRequestTask(boolean mandatory, int requestCode, String requestMessage, String... requestedPermissions) {
        bMandatory = mandatory;
        nRequestCode = requestCode;
        sRequestMessage = requestMessage;
        sRequestedPermissions = requestedPermissions;

        if (sRequestedPermissions == null)
            throw new NullPointerException("Null permission list when creating permissions request");

        if (sRequestedPermissions.length <= 0)
            throw new NullPointerException("Empty permission list when creating permissions request");
    }

    public PermissionsRequestTask(boolean mandatory, int requestCode, String requestMessage, HashSet<String> requestedPermissions) {
        // Order follows the HashSet's iteration order. A null set throws here before the checks
        // run, and an empty set is rejected by the main constructor.
        this(mandatory, requestCode, requestMessage, requestedPermissions.toArray(new String[0]));
    }

    public boolean isMandatory() {
        return bMandatory;
    }

    public int getRequestCode() {
        return nRequestCode;
    }

    public String getRequestMessage() {
        return sRequestMessage;
    }

    public String[] getRequestedPermissions() {
        return sRequestedPermissions;
    }

    public abstract void onPermissionsDenied(List<String> deniedPermissions) throws Exception;
    public abstract void onPermissionsGranted(List<String> grantedPermissions) throws Exception;

}
