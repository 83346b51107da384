/*
 * Lets the user replace an image field's value by drawing a signature. A tap starts the signature
 * activity and registers the view for lifecycle callbacks. The next onResume picks up the
 * activity's temporary drawing file if it was written after the tap. lSignStarted links the two
 * steps: it holds the tap time while a signature is pending and 0 otherwise.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import xone.utils.NumberUtils;

/**
 * Editable image field (type IMG, readonly="false"): shows the image and, when tapped, opens the
 * signature screen. When the screen comes back with a new drawing, the drawing is copied into the
 * app's files and its file name written into the field.
 */
public class XOneSignView extends XOneImageView implements View.OnClickListener, IActivityLifecycleListener
{
	private long lSignStarted;

	public XOneSignView(Context context)
	{
		super(context);
		setOnClickListener(this);
	}

	public XOneSignView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		final XoneBaseActivity activity = getBaseActivity();
		// bDisableEdit, dataObject and sProp come from the image view this class extends. No tap
		// is handled before a data object is set.
		if (activity == null || bDisableEdit || dataObject == null)
			return;

		try
		{
			final Intent intent = new Intent(activity, XoneSignActivity.class);
			// Size limits from the field's attributes go to the signature screen as ints, with 0
			// as the default.
			intent.putExtra("file-maxwidth", NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "file-maxwidth"), 0));
			intent.putExtra("file-maxheight", NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "file-maxheight"), 0));
			// The tap time is recorded before the activity starts so that the file time check in
			// onResume can compare against it.
			lSignStarted = System.currentTimeMillis();
			activity.addLifecycleListener(this);
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			activity.handleError(e);
		}
	}

	/** Back from the signature screen: a drawing saved after it was opened becomes the value. */
	@Override
	public void onResume()
	{
		final XoneBaseActivity activity = getBaseActivity();
		if (activity == null || lSignStarted == 0)
			return;

		post(() -> activity.removeLifecycleListener(this));
		final File fDrawing = XoneSignActivity.getTempFile(activity);
		// Files changed more than one second before the tap are stale: a tap at 10000 ms accepts a
		// file modified at 9000 ms or later.
		if (!fDrawing.exists() || fDrawing.lastModified() < lSignStarted - 1000)
			return;
		// Cleared before copying so that a later resume does not store the same drawing again.
		lSignStarted = 0;

		try
		{
			final IXoneAndroidApp app = xoneApp.get();
			final String sFileName = "sign_" + System.currentTimeMillis() + ".jpg";
			final File fTarget = new File(Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sFileName, false, 1));
			copy(fDrawing, fTarget);
			// The field gets only the generated name, such as sign_ followed by the millis and
			// .jpg, not the full path.
			activity.UpdateDataObjectValue(dataObject, sProp, sFileName, false);
		}
		catch (Exception e)
		{
			activity.handleError(e);
		}
	}

	@Override
	public void onPause()
	{
	}

	private static void copy(File fSource, File fTarget) throws Exception
	{
		final File fFolder = fTarget.getParentFile();
		// Missing folders of the target are created first; a failed mkdirs stops the copy with an
		// IOException.
		if (fFolder != null && !fFolder.exists() && !fFolder.mkdirs())
			throw new java.io.IOException("Cannot create folder " + fFolder);

		try (InputStream in = new FileInputStream(fSource); OutputStream out = new FileOutputStream(fTarget))
		{
			final byte[] buffer = new byte[8192];
			int nRead;
			while ((nRead = in.read(buffer)) > 0)
				out.write(buffer, 0, nRead);
		}
	}
}
