/*
 * Drives a scanner view: prepare returns a View to host, setCodeTypes takes filters, a count and a
 * color, and start and stop control scanning.
 */
package com.pelvera.interfaces;

import android.view.View;

public interface IScanditManager
{
  View prepare();
  void setCodeTypes(String sFilters, int iNumber, int iColor);
  void start();
  void stop();
}
