package com.pelvera.android.framework.activities;

/**
 * Edit screen locked to portrait orientation (collection or app screen-orientation="portrait").
 * The orientation comes from the manifest; its usable size is measured once.
 */
public class EditViewHyperPortrait extends EditViewHyper
{
}
