/*
 * Mutable holder for one OpenStreetMap marker, linking its id with its data object, address,
 * description, icon file and position. It has plain setters and getters with no validation or
 * defaults, so any field that was never set reads back as null.
 */
package com.pelvera.android.openstreetmap.data;

import com.pelvera.interfaces.IXoneObject;

import java.io.File;

import org.osmdroid.api.IGeoPoint;

/**
 * Plain holder that pairs an OpenStreetMap marker with its data object, address, description, icon
 * file and position.
 */
public class OpenStreetMarkerData {

    /**
     * Stored by reference, so changes made through the object are seen by every holder of this
     * marker data.
     */
    private IXoneObject dataObject;
    private String sOpenStreetMarkerId;
    private String sAddress;
    private String sDescription;
    private File fMarkerIcon;
    /**
     * osmdroid geographic point (latitude and longitude) where the marker sits.
     */
    private IGeoPoint location;

    public void setDataObject(IXoneObject dataObject) {
        this.dataObject = dataObject;
    }

    public void setOpenStreetMarkerId(String sMarkerId) {
        this.sOpenStreetMarkerId = sMarkerId;
    }

    public void setLocation(IGeoPoint location) {
        this.location = location;
    }

    public void setAddress(String sAddress) {
        this.sAddress = sAddress;
    }

    public void setDescription(String sDescription) {
        this.sDescription = sDescription;
    }

    /**
     * Keeps only the File reference; nothing here checks that the file exists.
     */
    public void setMarkerIcon(File fMarkerIcon) {
        this.fMarkerIcon = fMarkerIcon;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getOpenStreetMarkerId() {
        return sOpenStreetMarkerId;
    }

    public IGeoPoint getLocation() {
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
