/*
 * Mutable holder pairing a permission name with a flag telling whether the user has denied that
 * permission permanently.
 */
package com.pelvera.android.utils;

public class PermissionStatus {

    private String                  sPermissionName;
    /**
     * Starts false, so an instance whose flag was never set reports the permission as not
     * permanently denied.
     */
    private boolean                 bUserHasDeniedPermissionPermanently = false;

    public void setPermissionName(String sPermissionName) {
        this.sPermissionName = sPermissionName;
    }

    public void setUserHasDeniedPermissionPermanently(boolean bUserHasDeniedPermissionPermanently) {
        this.bUserHasDeniedPermissionPermanently = bUserHasDeniedPermissionPermanently;
    }

    public String getPermissionName() {
        return sPermissionName;
    }

    public boolean userHasDeniedPermissionPermanently() {
        return bUserHasDeniedPermissionPermanently;
    }
}
