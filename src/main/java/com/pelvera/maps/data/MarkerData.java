/*
 * Holds the values the map code keeps for one marker: a data object, the map marker's id, an
 * address, a description, an icon file and a coordinate. Each field is read and written through
 * plain accessors with no checks, so a field that was never set reads back as null.
 */
package com.pelvera.maps.data;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;

public class MarkerData {

    private IXoneObject dataObject;
    /**
     * Id of the map marker these values belong to, exactly as the caller supplied it.
     */
    private String sGoogleMarkerId;
    private String sAddress;
    private String sDescription;
    private File fMarkerIcon;
    private LatLng location;

    public void setDataObject(IXoneObject dataObject) {
        this.dataObject = dataObject;
    }

    public void setGoogleMarkerId(String sMarkerId) {
        this.sGoogleMarkerId = sMarkerId;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public void setAddress(String sAddress) {
        this.sAddress = sAddress;
    }

    public void setDescription(String sDescription) {
        this.sDescription = sDescription;
    }

    public void setMarkerIcon(File fMarkerIcon) {
        this.fMarkerIcon = fMarkerIcon;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getGoogleMarkerId() {
        return sGoogleMarkerId;
    }

    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return sAddress;
    }

    public String getDescription() {
        return sDescription;
    }

    public File getMarkerIcon() {
        return fMarkerIcon;
    }
}
