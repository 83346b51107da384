package com.pelvera.android.framework.asynctasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import xone.utils.StringUtils;

/**
 * The Class ContentBackgroundLoadAsyncTask. Load a general drawable into a frame instance.
 */
public class ContentBackgroundLoadAsyncTask extends AsyncTask<Void, Void, Exception> {
	
	/** The Constant TAG. */
	private static final String TAG = "ContentBackgroundLoadAsyncTask";
	
	/** The weak reference frame. */
	private final WeakReference<ContentFramePage> weakReferenceFrame;
	
	/** The weak reference context. */
	private final WeakReference<Context> weakReferenceContext;
	
	/** The hide no picture. */
	private final boolean bHideNoPicture;
	
	/** The cache path (for download purposes, supports file inside http:// location). */
	private final String sCachePath;
	
	
	/** The image path. */
	private String sImagePath;
	
	/** The image original path (for http files, the origin location. ex: http://203.0.113.10/file.jpg). */
	private final String sImageOriginal; 
	
	/** The width. */
	private final String sWidth;
	
	/** The height. */
	private final String sHeight;
	
	/** The image drawable. */
	private Drawable imageDrawable;
	
	/**
	 * Instantiates a new content background load async task.
	 *
	 * @param ctx the context
	 * @param carrier the carrier
	 * @param frame the frame
	 * @param bHideNoPicture the hide no picture when problems loading the stream
	 */
	public ContentBackgroundLoadAsyncTask(final Context ctx, final ContentFramePage carrier, 
										  final XoneCSSFrame frame, final boolean bHideNoPicture, 
										  final String sCachePath) {
		super();
		this.weakReferenceContext = new WeakReference<Context>(ctx);
		this.weakReferenceFrame = new WeakReference<ContentFramePage>(carrier);
		this.bHideNoPicture = bHideNoPicture;
		this.sCachePath = sCachePath;
		
		this.sImageOriginal = frame.imageBackground;
		this.sWidth = frame.width;
		this.sHeight = frame.height;
	}
	
	
	/** {@inheritDoc} */
	@Override
	protected void onPreExecute() {
		
		final Context context = getContext();
		if(context == null)
			return;
		
		// A sizing failure is reported but does not stop the load.
		try {
			resizeLayout();
			new ProgressBar(context).setIndeterminate(true);
		} catch(Exception e) {
			if(context instanceof XoneBaseActivity) {
				((XoneBaseActivity)context).handleError(e);
			} else {
				e.printStackTrace();
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected Exception doInBackground(final Void... params) {
		Thread.currentThread().setName(TAG);
		
		final IXoneAndroidApp app = xoneApp.get();
		final IXoneApp application = xoneApp.getAppData();
		// Without app data the task ends with no error and no drawable, so the frame background
		// stays unchanged.
		if(application == null)
			return null;
		
		try {
			// Unlike BackgroundViewLoadTask, a value that is not a URL throws into the outer catch
			// and is reported. sImagePath is assigned only in the http branch.
			final URL urlLocation = new URL(this.sImageOriginal);
			if(urlLocation.getProtocol().startsWith("http")) {
				if(hasParentSegment(urlLocation.getFile()))
					throw new IOException("Invalid file location " + urlLocation.getFile());
				
				final StringBuilder sbFileName = new StringBuilder();
				if(!TextUtils.isEmpty(this.sCachePath)) {
					sbFileName.append("/").append(this.sCachePath);
				}
				
				// Example: cache "c" and URL file "/x.jpg?v=1" give "c/x.jpg?v=1" after the
				// leading '/' is trimmed.
				sbFileName.append(urlLocation.getFile());
				
				final String sFileName = StringUtils.TrimFirstString(sbFileName.toString(), "/");
				
				this.sImagePath = getWellFormedImagePath(
								Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sFileName, false));
				
				final File destinationFile = new File(this.sImagePath);
				if(!destinationFile.exists()) {
					// A fresh download is loaded at once. Any download error propagates and is
					// reported.
					Utils.downloadFileSync(urlLocation, this.sImagePath);
					loadImageDrawable();
					return null;
				} else if(destinationFile.length() == 0L) {
					if(!destinationFile.delete())
						throw new IOException("Error, cannot delete temporary file " + destinationFile.getAbsolutePath());
					
					Utils.downloadFileSync(urlLocation, this.sImagePath);
					loadImageDrawable();
					return null;
				} 
			} 
			
			if(TextUtils.isEmpty(this.sImagePath))
				throw new IllegalArgumentException("Empty image path");
			
			final File destinationFile = new File(this.sImagePath);
			if(!destinationFile.exists()) {
				final String sDownloadURL = application.getDownloadFileURL();
				if(TextUtils.isEmpty(sDownloadURL))
					throw new IllegalArgumentException("No download URL defined for file " + destinationFile.getAbsolutePath());
				
				Utils.downloadFileSync(sDownloadURL, this.sImagePath);
				loadImageDrawable();
				return null;
			}
			
			loadImageDrawable();
			
			return null;
		} catch (Exception e) {
			return e;
		}
	}
	
	@Override
	protected void onPostExecute(final Exception e) {
		if(e != null) {
			final Context ctx = getContext();
			if(ctx instanceof IXoneActivity) {
				((IXoneActivity)ctx).handleError(e);
			} else {
				e.printStackTrace();
			}
		} else {
			setImageDrawable();
		}
	}
	
	private static boolean hasParentSegment(final String sPath) {
		if(sPath == null)
			return false;
		for(String sSegment : sPath.split("[/\\\\?]")) {
			if("..".equals(sSegment))
				return true;
		}
		return false;
	}
	
	/**
	 * Gets the context.
	 *
	 * @return the context
	 */
	private Context getContext() {
		return weakReferenceContext.get();
	}
	
	/**
	 * Gets the frame.
	 *
	 * @return the frame
	 */
	private ContentFramePage getFrame() {
		return weakReferenceFrame.get();
	}
	
	@SuppressWarnings("deprecation")
	private void resizeLayout() {
		final Context context = getContext();
		if(context == null)
			return;
		
		final ContentFramePage frame = getFrame();
		if(frame == null)
			return;
		
		final int nGetHeight = context.getResources().getDisplayMetrics().heightPixels;
		// The context must be a XoneBaseActivity. Otherwise the cast throws, and onPreExecute
		// catches and reports it.
		final int nGetStatusHeight = Utils.getStatusBarHeight(((XoneBaseActivity)context).getWindow());
		final int nHeight = nGetHeight - nGetStatusHeight;
		final int nWidth = context.getResources().getDisplayMetrics().widthPixels;
		
		int nToCompareWidth = Utils.getDimensionFromString(sWidth, (int) (nWidth - Utils.toPixels(context, 10)));			
		if(nToCompareWidth < 0) {
			nToCompareWidth = nWidth - 50;
		}
		
		int nToCompareHeight = Utils.getDimensionFromString(sHeight, nHeight);
		if(nToCompareHeight < 0) {
			// Example: a 1080 px screen and a 1030 px width give 251 px.
			nToCompareHeight = ((nWidth * 240)) / nToCompareWidth;
		}
		
		frame.setMinimumHeight(nToCompareHeight);
		frame.setMinimumWidth(nToCompareWidth);
	}
	
	/**
	 * Load image drawable.
	 */
	private void loadImageDrawable() throws IOException {
		final Context context = getContext();
		if(context == null)
			return;
		
		final xoneApp app = xoneApp.get();
		final int nWidth = (int)(context.getResources().getDisplayMetrics().widthPixels - Utils.toPixels(context, 10));
		final int nComputedWidth = Utils.getDimensionFromString(sWidth, nWidth);
		// True passes 0 and false passes no_picture as the fallback resource.
		this.imageDrawable = app.loadExternalFixedDrawableFile(context, sImagePath, this.bHideNoPicture ? 0 : R.drawable.no_picture,
							 nComputedWidth < 0 ? nWidth : nComputedWidth, 0);
	}
	
	/**
	 * Sets the image drawable.
	 */
	private void setImageDrawable() {
		setImageDrawable(this.getFrame(), this.imageDrawable);
	}
	
	/**
	 * Sets the image drawable.
	 *
	 * @param frame the frame
	 * @param drawable the drawable
	 */
	public static void setImageDrawable(final ContentFramePage frame, final Drawable drawable) {
		if(frame == null)
			return;
		
		// A null drawable leaves the current background in place.
		if(drawable != null) {
			frame.setBackgroundDrawable(drawable);
		}
	}
	
	/**
	 * Gets the image clean path.
	 *
	 * @param urlLocation the url location
	 * @return the image clean path
	 */
	private String getImageCleanPath(final URL urlLocation) {
		final String sFileLowerCase = urlLocation.getPath().toLowerCase();
		final String[] arrayPossibleExtensions = new String[] {".jpg", ".png", ".gif", ".bmp"};
		
		for(String sExtension : arrayPossibleExtensions) {
			if(sFileLowerCase.endsWith(sExtension)) {
				return sFileLowerCase;
			}
		}
		
		// Reached only when a query exists. Example: "/d/img" with query "v=2" becomes
		// "/d/v=2_img".
		final String sQueryLowerCase = urlLocation.getQuery().toLowerCase();
		final File inputFile = new File(sFileLowerCase);
		
		String sFileName = inputFile.getName();
		
		File outputFile = new File(inputFile.getParentFile(), sQueryLowerCase + "_" + sFileName);
		return Utils.getWellFormedFilePath(outputFile.getAbsolutePath());
	}
	
	/**
	 * Gets the well formed image path. Cleans the path into a XOne image driver compatible path not like:
	 * http://203.0.113.10/1.jpg?size=33280&amp;time=20120706081627Z&amp;ver=0BF7BEE80
	 *
	 * @param sPath the path
	 * @return the well formed image path
	 * @throws MalformedURLException the malformed url exception
	 */
	private String getWellFormedImagePath(final String sPath) throws MalformedURLException {
		// File.toURL leaves '?' unescaped, so a query-bearing cached name is split into path and
		// query here.
		final URL urlLocation = (new File(sPath)).toURL();
		if(TextUtils.equals(urlLocation.getFile(), urlLocation.getPath()))
			return sPath;
		
		return getImageCleanPath(urlLocation);
	}
}
