/*
 * Turns a reader on with an EnableDnieReaderParams object and turns it off without arguments.
 */
package com.pelvera.interfaces;

import com.pelvera.data.EnableDnieReaderParams;

public interface IDnieManager
{
  public abstract void enableDnieReader(EnableDnieReaderParams oParams);
  public abstract void disableDnieReader();
}
