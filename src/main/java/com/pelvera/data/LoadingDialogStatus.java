package com.pelvera.data;

import com.pelvera.interfaces.IXmlNode;

import xone.utils.StringUtils;

/**
 * Which dialog a script node shows while it runs, read from the node's attributes: a progress
 * dialog ("progress-dialog", themed by "progress-theme") or the wait screen ("wait-dialog", with
 * the text "wait-dialog-text").
 */
public class LoadingDialogStatus
{
	private final boolean bShowProgressDialog;
	private final String sProgressTheme;
	private final boolean bShowWaitDialog;
	private final String sWaitDialogText;

	public LoadingDialogStatus(IXmlNode node)
	{
		if (node == null)
		{
			bShowProgressDialog = false;
			sProgressTheme = null;
			bShowWaitDialog = false;
			sWaitDialogText = null;
			return;
		}

		bShowProgressDialog = StringUtils.ParseBoolValue(node.getAttrValue("progress-dialog"), false);
		sProgressTheme = node.getAttrValue("progress-theme");
		bShowWaitDialog = StringUtils.ParseBoolValue(node.getAttrValue("wait-dialog"), false);
		sWaitDialogText = node.getAttrValue("wait-dialog-text");
	}

	public boolean isShowProgressDialog()
	{
		return bShowProgressDialog;
	}

	public String getProgressTheme()
	{
		return sProgressTheme;
	}

	public boolean isShowWaitDialog()
	{
		return bShowWaitDialog;
	}

	public String getWaitDialogText()
	{
		return sWaitDialogText;
	}
}
