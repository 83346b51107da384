package com.pelvera.android.browser.activities;

/**
 * File browser locked to portrait orientation (chosen by XoneBaseActivity when the screen is portrait);
 * the orientation comes from the manifest.
 */
public class XoneFileBrowserPortrait extends XoneFileBrowser
{
}
