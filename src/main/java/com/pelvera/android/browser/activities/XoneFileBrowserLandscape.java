package com.pelvera.android.browser.activities;

/**
 * File browser locked to landscape orientation (chosen by XoneBaseActivity when the screen is landscape);
 * the orientation comes from the manifest.
 */
public class XoneFileBrowserLandscape extends XoneFileBrowser
{
}
