package com.pelvera.android.browser.data;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * One entry of the file browser: the file, the position it was read at, its icon resource (0 for
 * an image, which shows its thumbnail instead) and whether it is a folder.
 */
public class FileItemData
{
	private final File file;
	private final int nIcon;
	private final boolean bIsFolder;
	private final Drawable thumbnail;

	public FileItemData(int nIndex, File file, int nIcon, boolean bIsImage, boolean bIsFolder, Drawable thumbnail)
	{
		this.file = file;
		this.nIcon = nIcon;
		this.bIsFolder = bIsFolder;
		this.thumbnail = thumbnail;
	}

	public File getFile()
	{
		return file;
	}

	public String getFileName()
	{
		return file.getName();
	}

	public int getIcon()
	{
		return nIcon;
	}

	public boolean isFolder()
	{
		return bIsFolder;
	}

	public Drawable getThumbnail()
	{
		return thumbnail;
	}
}
