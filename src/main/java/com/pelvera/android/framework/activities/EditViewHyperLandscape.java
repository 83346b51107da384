package com.pelvera.android.framework.activities;

/**
 * Edit screen locked to landscape orientation (collection or app screen-orientation="landscape").
 * The orientation comes from the manifest; its usable size is measured once.
 */
public class EditViewHyperLandscape extends EditViewHyper
{
}
