/*
 * Finishes a video recording from XOneCameraView. The recorded file's name is stored in the given
 * data object property, the file is shown in the view's preview, and the script callback receives
 * the name. Exceptions go to the view's handleError, or are printed when there is no view.
 */
package com.pelvera.android.framework.callables;

import android.text.TextUtils;

import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;

public class OnVideoRecordedCallable implements Callable<Void>
{
	private final XOneCameraView vXOneCameraView;
	private final File fVideo;
	private final IXoneObject dataObject;
	private final String sPropName;
	private final Function jsOnRecordFinished;

	public OnVideoRecordedCallable(final XOneCameraView vXOneCameraView,
								   final IXoneObject dataObject,
								   final String sPropName,
								   final Function jsOnRecordFinished,
								   final String sTargetVideo)
	{
		this.vXOneCameraView = vXOneCameraView;
		this.dataObject = dataObject;
		this.sPropName = sPropName;
		this.jsOnRecordFinished = jsOnRecordFinished;
		// Only the path is wrapped here, and the file is not checked for existence. A null path
		// makes the File constructor throw.
		this.fVideo = new File(sTargetVideo);
	}

	@Override
	public Void call()
	{
		try
		{
			final String sFileName = fVideo.getName();

			// Stores just the file name, not the full path. This happens only when both a data
			// object and a non-empty property name are given.
			if(this.dataObject != null && !TextUtils.isEmpty(sPropName))
			{
				dataObject.put(sPropName, sFileName);
			}

			vXOneCameraView.showFilePreviewView(fVideo);
			vXOneCameraView.invokeCallback(jsOnRecordFinished, sFileName);
		}
		catch(Exception ex)
		{
			if(vXOneCameraView != null)
			{
				vXOneCameraView.handleError(ex);
			}
			else
			{
				ex.printStackTrace();
			}
		}

		return null;
	}
}
