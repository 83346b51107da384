package com.pelvera.android.browser.miscellaneous;

import java.io.File;
import java.util.Comparator;

/**
 * Order of the file browser: folders first, then files, each by name ignoring case.
 */
public class PathSorter implements Comparator<File>
{
	private static final PathSorter instance = new PathSorter();

	public static PathSorter getInstance()
	{
		return instance;
	}

	@Override
	public int compare(File file1, File file2)
	{
		if (file1.isDirectory() != file2.isDirectory())
			return file1.isDirectory() ? -1 : 1;
		return file1.getName().compareToIgnoreCase(file2.getName());
	}
}
