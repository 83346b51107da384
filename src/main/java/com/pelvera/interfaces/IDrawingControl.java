/*
 * Saves a drawing from variadic arguments, reporting success as a boolean, or clears it.
 */
package com.pelvera.interfaces;

public interface IDrawingControl
{
  public boolean saveDrawing(Object... aoArgs) throws Exception;
  public void clearDrawing() throws Exception;
}
