/*
 * Loads an image for a field into a view off the UI thread, then shows it as the image of an
 * XOnePhotoView or as the background of any other view. The constructor reads the image source and
 * its width and height from the field. onPreExecute reserves space and shows a spinner.
 * doInBackground does one of two things: it decodes embedded Base64 data, or it downloads an
 * http(s) source into a local cache file when no non-empty copy exists, then decodes it into
 * drawableResult. onPostExecute either reports the returned exception to the activity or attaches
 * the drawable. The view is held weakly, so every step tolerates it being gone.
 */
package com.pelvera.android.framework.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.views.XOnePhotoView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import xone.utils.StringUtils;

/**
 * The result type is Exception so failures in the background are returned, not thrown, and
 * reported on the UI thread in onPostExecute.
 */
public class BackgroundViewLoadTask extends AsyncTask<Void, Void, Exception> {
	
	private static final String TAG = "BackgroundViewLoadTask";
	/**
	 * Held weakly so the task does not keep a closed screen alive. getContainer can therefore
	 * return null at any stage.
	 */
	private final WeakReference<View> weakReferenceContainer;
	private final boolean bHideShowNoPicture;
	private final boolean bAnalyzeExifMetadata;
	private final boolean bKeepAspectRatio;
	private final boolean bAbortOnError;
	private final boolean bEmbed;
	private final String sCachePath;
	
	/**
	 * Not final because doInBackground replaces it with the cache file path for http sources and
	 * with null when that file is absent. decodeResultDrawable reads it afterwards.
	 */
	private String sImgPath;
	/**
	 * The raw field value: a URL, a local path, or Base64 image data when bEmbed is set.
	 */
	private final String sImgOriginal; 
	private final String sWidth;
	private final String sHeight;
	
	/**
	 * Written on the background thread and read in onPostExecute. AsyncTask runs these in that
	 * order.
	 */
	private Drawable drawableResult;
	
	public BackgroundViewLoadTask (final IXoneObject objField,
								   final View contentMain,
								   final String sFieldName,
								   final String sFieldPropertyName,
								   final boolean bHideNoPicture, 
								   final boolean bAnalyzeExifMetadata,
								   final boolean bKeepAspectRatio,
								   final boolean bAbortOnError, 
								   final String sCachePath) throws Exception {
		// Delegates with bEmbed false, so the field value is always treated as a path or URL.
		this(objField, contentMain, sFieldName, sFieldPropertyName, 
			 bHideNoPicture, bAnalyzeExifMetadata, bKeepAspectRatio, 
			 bAbortOnError, false, sCachePath);
	}
	
	public BackgroundViewLoadTask(final IXoneObject objField,
								  final View contentMain,
								  final String sFieldName,
								  final String sFieldPropertyName,
								  final boolean bHideShowNoPicture, 
								  final boolean bAnalyzeExifMetadata,
								  final boolean bKeepAspectRatio,
								  final boolean bAbortOnError, 
								  final boolean bEmbed, 
								  final String sCachePath) throws Exception {
		
		super();
		this.sCachePath = sCachePath;
		this.bHideShowNoPicture = bHideShowNoPicture;
		this.bAnalyzeExifMetadata = bAnalyzeExifMetadata;
		this.bKeepAspectRatio = bKeepAspectRatio;
		this.bAbortOnError = bAbortOnError;
		this.bEmbed = bEmbed;
		
		weakReferenceContainer = new WeakReference<View>(contentMain);
		if(contentMain instanceof LinearLayout) {
			((LinearLayout)contentMain).setOrientation(LinearLayout.VERTICAL);
		}
		// A property name selects that property's value, resolved with mode 2. Otherwise the raw
		// field string is used, resolved with mode 1.
		if(!TextUtils.isEmpty(sFieldPropertyName)) {
			sImgOriginal = objField.FieldPropertyValue(sFieldName, sFieldPropertyName);
			sImgPath = Utils.getAbsolutePath(xoneApp.get().getAppName(), 
											 xoneApp.get().getExecutionPath(), 
											 sImgOriginal, false, 2);
		} else {
			sImgOriginal = objField.GetRawStringField(sFieldName);
			sImgPath = Utils.getAbsolutePath(xoneApp.get().getAppName(), 
											 xoneApp.get().getExecutionPath(), 
											 sImgOriginal, false, 1);
		}
		
		// These strings are resolved to pixels later by Utils.getDimensionFromString. A negative
		// result there makes callers use their own fallback.
		sWidth = XoneCSS.getStringValueFromMultiplesValues(objField.FieldPropertyValue(sFieldName, "width"), "100%");
		sHeight = XoneCSS.getStringValueFromMultiplesValues(objField.FieldPropertyValue(sFieldName, "height"), "100%");
	}

	@Override
	protected void onPreExecute() {
		// Sizing happens first so the container keeps its space while only the spinner is inside
		// it.
		resizeLayout();
		
		final ProgressBar progressDialog = new ProgressBar(getActivity());
		progressDialog.setIndeterminate(true);
		
		final View contentMain = getContainer();
		if(contentMain instanceof LinearLayout) {
			final LinearLayout lytMainContainer = LinearLayout.class.cast(contentMain);
			// Only a LinearLayout has its children replaced by the spinner. Other views just get
			// their minimum size.
			lytMainContainer.removeAllViews();
			lytMainContainer.addView(progressDialog, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		Thread.currentThread().setName(TAG);
		
		try {
			// Embedded data skips the URL handling entirely. An empty path still yields
			// no_picture.
			if(bEmbed) {
				decodeResultDrawable(true);
				return null;
			}
				
			try {
				// A value that is not a URL throws MalformedURLException, which is ignored, so
				// plain local paths keep the path resolved in the constructor.
				final URL urlLocation = new URL(sImgOriginal);
				if(urlLocation.getProtocol().startsWith("http")) {
					// Any ".." segment is rejected because the URL path is appended to the cache
					// directory and could otherwise point outside it.
					if(hasParentSegment(urlLocation.getFile())) {
						throw new IOException("Invalid file location " + urlLocation.getFile());
					}
					
					// For example, cache path "cache" and URL file "/img/a.jpg?v=1" build
					// "/cache/img/a.jpg?v=1" before TrimFirstString is applied with "/".
					final StringBuilder sbFileName = new StringBuilder();
					if(!TextUtils.isEmpty(sCachePath)) {
						sbFileName.append("/").append(sCachePath);
					}
					
					final String sFileName = StringUtils
							.TrimFirstString(sbFileName.append(urlLocation.getFile()), "/");
					
					final String sAppName = xoneApp.get().getAppName();
					final String sDestinationDir = xoneApp.get().getExecutionPath();
					sImgPath = Utils.getAbsolutePath(sAppName, sDestinationDir, sFileName, false);
					
					if(sImgPath == null)
						throw new NullPointerException("Cannot obtain file path");
					
					// Removes a query part from the local name so the cached file gets an image
					// extension.
					sImgPath = getWellFormedImagePath(sImgPath);
					
					final File destinationFile = new File(sImgPath);
					// A missing file is downloaded. A download failure is ignored unless
					// bAbortOnError is set, leaving the missing-file check below to pick the
					// fallback.
					if(!destinationFile.exists()) {
						try {
							Utils.downloadFileSync(urlLocation.toString(), sImgPath);
						} catch (Exception e) {
							if(bAbortOnError) {
								throw e;
							}
						}
					} else if(destinationFile.length() == 0L) {
						// A zero-length file counts as a failed earlier download. It is deleted
						// and fetched again, and here any download error is always returned.
						if(!destinationFile.delete()) {
							throw new IOException("Cannot delete file " + destinationFile.getAbsolutePath());
						}
						
						Utils.downloadFileSync(urlLocation.toString(), sImgPath);
					}
				}
			} catch (MalformedURLException e) {
			}
			
			// A path whose file is absent becomes null, so decodeResultDrawable falls back to
			// no_picture.
			if(!(TextUtils.isEmpty(sImgPath)) && !(new File(sImgPath)).exists()) {
				sImgPath = null;
			}
			
			decodeResultDrawable(false);
			return null;
		} catch (Exception e) {
			return e;
		}
	}
	
	/** Load image */
	@Override
	protected void onPostExecute(Exception e) {
		// On error the drawable is never attached, so the spinner stays in place.
		if(e != null) {
			handleError(e);
			return;
		}
		
		loadResultDrawable();
	}
	
	/**
	 * Splits on '/', '\\' and '?' and matches whole segments only: "/a/../b.jpg" gives true,
	 * "/a..b/c.jpg" gives false, and null gives false.
	 */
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
	 * Returns null when the bytes do not decode to a bitmap, which leaves drawableResult null.
	 */
	private static BitmapDrawable toBitmapDrawable(final String sData, int nWidth, int nHeight) {
		final Bitmap decodedBitmap = toBitmap(sData, nWidth, nHeight);
		if(decodedBitmap == null)
			return null;
		
		return new BitmapDrawable(getAppResources(), decodedBitmap);
	}
	
	private static Bitmap toBitmap(final String sData, int nWidth, int nHeight) {
		// Invalid Base64 makes Base64.decode throw IllegalArgumentException, which doInBackground
		// returns as the task result.
		final byte[] arrayData = Base64.decode(sData, Base64.DEFAULT);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = nWidth;
		options.outHeight = nHeight;
		return BitmapFactory.decodeByteArray(arrayData, 0, arrayData.length, options);
	}
	
	private void handleError(final Exception e) {
		if(e == null) return;
		
		// Without a container there is no activity, so the error is only printed.
		final IXoneActivity objActivity = (IXoneActivity) getActivity();
		if(objActivity == null) {
			e.printStackTrace();
			return;
		}
		
		objActivity.handleError(e);
	}
	
	private static Resources getAppResources() {
		return xoneApp.getAppResources();
	}
	
	private static DisplayMetrics getAppDisplayMetrics() {
		return getAppResources().getDisplayMetrics();
	}
	
	private View getContainer() {
		return this.weakReferenceContainer.get();
	}
	
	@SuppressWarnings("unchecked")
	private <T extends Activity> T getActivity() {
		final View mContainer = getContainer();
		if(mContainer == null)
			return null;
		
		Context ctx = mContainer.getContext();
		if(ctx instanceof Activity) {
			return (T)ctx;
		}
		
		while(ctx instanceof ContextWrapper) {
			if (ctx instanceof Activity) {
				return (T)ctx;
			}
			ctx = ((ContextWrapper) ctx).getBaseContext();
		}
		
		return (T)ctx;
	}
	
	/**
	 * Example on a 1080x1920 screen with a 60px status bar: nHeight is 1860. If both dimensions
	 * resolve negative, width becomes 1080-50=1030 and height becomes 1080*240/1030=251.
	 */
	private void resizeLayout() {
		final Activity mActivity = getActivity();
		if(mActivity == null)
			return;
		
		int nGetHeight = getAppDisplayMetrics().heightPixels;
		final int nGetStatusHeight = Utils.getStatusBarHeight(mActivity.getWindow());
		int nHeight = nGetHeight - nGetStatusHeight;
		int nWidth = getAppDisplayMetrics().widthPixels;
		
		int nToCompareWidth = Utils.getDimensionFromString(sWidth, (int) (nWidth - Utils.toPixels(xoneApp.get(), 10)));			
		if(nToCompareWidth < 0) {
			nToCompareWidth = nWidth - 50;
		}
		
		int nToCompareHeight = Utils.getDimensionFromString(sHeight, nHeight);
		if(nToCompareHeight < 0) {
			nToCompareHeight = ((nWidth * 240)) / nToCompareWidth;
		}
		
		final View contentMain = getContainer();
				
		if(contentMain != null) {
			contentMain.setMinimumHeight(nToCompareHeight);
			contentMain.setMinimumWidth(nToCompareWidth);
		}
	}
	
	/**
	 * Each dimension resolves against the screen size minus 10dp, and the reference is kept
	 * whenever the resolved value is negative.
	 */
	private void decodeResultDrawable(final boolean bEmbedded) throws IOException {
		if(TextUtils.isEmpty(sImgPath)) {
			drawableResult = getAppResources().getDrawable(R.drawable.no_picture);
			return;
		}
		
		int nWidth = (int) (getAppDisplayMetrics().widthPixels - Utils.toPixels(xoneApp.get(), 10));
		int nSize = Utils.getDimensionFromString(sWidth, nWidth);
		if(nSize >= 0) {
			nWidth = nSize;
		}
		
		int nHeight = (int) (getAppDisplayMetrics().heightPixels - Utils.toPixels(xoneApp.get(), 10));
		nSize = Utils.getDimensionFromString(sHeight, nHeight);
		if(nSize >= 0) {
			nHeight = nSize;
		}
		
		if(bEmbedded) {
			drawableResult = toBitmapDrawable(sImgOriginal, nWidth, nHeight);
		} else {
			if(bAnalyzeExifMetadata) {
				final View contentMain = getContainer();
				if(contentMain == null)
					return;
				
				// Only an XOnePhotoView gets EXIF rotation. The rotated copy "rotated_<name>" is
				// written beside the source, copied over it, then deleted. When
				// analyzeExifMetadataAndRotate returns false, the file is untouched.
				if(contentMain instanceof XOnePhotoView) {
					// Rotate according to the EXIF metadata and replace the original file
					final File temporarySourceFile = new File(sImgPath);
					final File temporaryDestFile = new File (temporarySourceFile.getParentFile(),  "rotated_" + temporarySourceFile.getName());
					if(XOnePhotoView.analyzeExifMetadataAndRotate(temporarySourceFile, temporaryDestFile)) {
						if(!temporarySourceFile.delete())
							throw new IOException("Cannot delete file " + temporarySourceFile.getAbsolutePath());
						
						Utils.copyFile(temporaryDestFile, temporarySourceFile);
						 
						if(!temporaryDestFile.delete())
							throw new IOException("Cannot delete file " + temporaryDestFile.getAbsolutePath());
					}
				}
			}

			// Keeping the aspect ratio passes height 0, so only the width is fixed. no_picture is
			// the fallback resource only when bHideShowNoPicture is set; otherwise 0 is passed.
			if(bKeepAspectRatio)
				drawableResult = xoneApp.get().loadExternalFixedDrawableFile(xoneApp.get(), sImgPath, 
						bHideShowNoPicture ? R.drawable.no_picture : 0, nWidth, 0);
			else
				drawableResult = xoneApp.get().loadExternalFixedDrawableFile(xoneApp.get(), sImgPath,
						bHideShowNoPicture ? R.drawable.no_picture : 0, nWidth, nHeight);
		}
	}
	
	private void loadResultDrawable() {
		final View contentMain = getContainer();
		if(contentMain == null)
			return;
		
		// The scale type follows bKeepAspectRatio: FIT_CENTER preserves proportions, FIT_XY
		// stretches to the view.
		if(contentMain instanceof XOnePhotoView) {
			final ImageView objImagView = ((XOnePhotoView) contentMain).getImageView();
			if(objImagView != null) {
				if(bKeepAspectRatio)
					objImagView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				else
					objImagView.setScaleType(ImageView.ScaleType.FIT_XY);
				
				objImagView.setImageDrawable(drawableResult);
			}
		} else {
			// A null drawable here removes the view's background.
			contentMain.setBackgroundDrawable(drawableResult);
		}
	}
	
	/**
	 * A path already ending in a known extension is returned lowercased. Otherwise the first
	 * extension found in the query is used. Example: path "/img/get" and query "name=a.png&v=2"
	 * join to "/img/get/name=a.png&v=2". ".png" sits at 6 in the query, so the cut length is
	 * 8+6+4+1=19, giving "/img/get/name=a.png".
	 */
	private String getImageCleanPath(final URL urlLocation) {
		final String sFileLowerCase = urlLocation.getPath().toLowerCase();
		final String sQueryLowerCase = urlLocation.getQuery().toLowerCase();
		final String[] arrayPossibleExtensions = new String[] {".jpg", ".png", ".gif", ".bmp"};
		
		for(String sExtension : arrayPossibleExtensions) {
			if(sFileLowerCase.endsWith(sExtension)) {
				return sFileLowerCase;
			}
		}
		
		for(String sExtension : arrayPossibleExtensions) {
			int nPosition = sQueryLowerCase.indexOf(sExtension);
			if(nPosition >= 0) {
				return Utils.getWellFormedFilePath((sFileLowerCase + "/" + sQueryLowerCase)
						.substring(0, sFileLowerCase.length() + nPosition + sExtension.length() + 1));
			}
		}
		
		// Thrown when neither the path nor the query holds a known extension.
		throw new NullPointerException("Cannot get image clean path");
	}
	
	private String getWellFormedImagePath(final String sPath) throws MalformedURLException {
		if(TextUtils.isEmpty(sPath))
			throw new NullPointerException("Empty path attribute");
		
		// File.toURL builds a file: URL. When getFile equals getPath the path has no query part,
		// so it is returned unchanged.
		final URL urlLocation = (new File(sPath)).toURL();
		if(TextUtils.equals(urlLocation.getFile(), urlLocation.getPath()))
			return sPath;
		
		return getImageCleanPath(urlLocation);
	}
}
