package com.pelvera.absclass;

/**
 * One bitmap of a frame handed to the controls of that frame in IXoneView.createView and
 * Refresh; the controls that take the list do not read its entries.
 */
public class FrameBitmapData
{
}
