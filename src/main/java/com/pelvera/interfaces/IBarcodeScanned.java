/*
 * Callback that receives scanned barcodes as a list of BarcodeData objects.
 */
package com.pelvera.interfaces;

import java.util.ArrayList;

public interface IBarcodeScanned
{
	 void onBarcodeScanned(ArrayList<BarcodeData> barcodeData);
}
