/*
 * Fetches a frame page's background image off the UI thread and then applies it on the UI thread.
 * The constructor resolves a local path from the frame's CSS background. onPreExecute sizes the
 * page, and doInBackground either downloads an http(s) URL into the execution path or fetches a
 * missing local file from the app's download URL. Failures are returned as values and reported
 * from onPostExecute, which otherwise decodes the file and installs it, optionally tinted, as both
 * background and bitmap mask. The page is held weakly, so each step quietly stops once it has been
 * collected.
 */
package com.pelvera.android.framework.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.widget.ProgressBar;

import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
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

public class EditFramePageBackgroundLoadTask extends AsyncTask<Boolean, Void, Exception> {
	private final static String TAG = "EditFramePageBackgroundLoadTask";

	/**
	 * Every accessor below starts from this reference and yields null once the page is gone.
	 */
	private final WeakReference<EditFramePage> weakReferenceEditFramePage;
	private String sCachePath;

	private String sImageOriginal;
	/**
	 * Resolved in the constructor and overwritten in doInBackground for http URLs; onPostExecute
	 * loads whichever value is left.
	 */
	private String sImagePath;

	public EditFramePageBackgroundLoadTask(EditFramePage editFramePage, String sCachePath) {
		super();
		weakReferenceEditFramePage = new WeakReference<EditFramePage>(editFramePage);
		this.sCachePath = sCachePath;
		// The page must be non-null, and getImagePath throws NullPointerException on the
		// constructing thread when the background resolves to an empty path.
		XoneCSSFrame xoneCSSFrame = editFramePage.getCssFrame();
		sImageOriginal = xoneCSSFrame.imageBackground;
		sImagePath = getImagePath(xoneCSSFrame);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		final EditFramePage editFramePage = getEditFramePage();
		if (editFramePage == null)
			return;

		resizeLayout();

		ProgressBar progressBar = new ProgressBar(editFramePage.getContext());
		progressBar.setIndeterminate(true);
	}

	@Override
	protected Exception doInBackground(Boolean... params) {

		Thread.currentThread().setName(TAG);
		IXoneAndroidApp currentApp = getApp();
		IXoneApp currentAppData = currentApp.appData();
		try {

			try {
				URL urlImage = new URL(sImageOriginal);

				final String sProtocol = urlImage.getProtocol();

				// Matches both http and https; any other protocol drops through to the local-file
				// branch below.
				if (sProtocol.startsWith("http")) {
					StringBuilder sbRelativePath = new StringBuilder();
					if (!TextUtils.isEmpty(sCachePath))
						sbRelativePath.append("/").append(sCachePath);
					sbRelativePath.append(urlImage.getFile());
					// Splits on either slash and rejects any ".." segment in the combined path or
					// the query, so parent segments cannot move the target file.
					if (hasParentSegment(sbRelativePath.toString()) || hasParentSegment(urlImage.getQuery()))
						throw new IllegalArgumentException("Invalid image path " + urlImage.getFile());
					sImagePath = Utils.getAbsolutePath(currentApp.getAppName(),
							currentApp.getExecutionPath(), StringUtils.TrimFirstString(
									sbRelativePath.toString(), "/"), false);
					// Keeps the query part only when it names an image extension; otherwise the
					// resolved path may come back null.
					sImagePath = getWellFormedImagePath(sImagePath);
					if (TextUtils.isEmpty(sImagePath))
						throw new NullPointerException("Empty image path");

					File imageFile = new File(sImagePath);
					// An existing non-empty file is reused as is, while a zero-length one is
					// deleted and fetched again.
					if (!imageFile.exists()) {
						Utils.downloadFileSync(urlImage, sImagePath);
					} else if (imageFile.length() == 0) {
						if (!imageFile.delete())
							throw new IOException("Cannot delete file "
									+ imageFile.getAbsolutePath());
						Utils.downloadFileSync(urlImage, sImagePath);
					}

					// A null result tells onPostExecute that loading succeeded.
					return null;
				}
			} catch (MalformedURLException e) {
				// Not a URL, fall back to the local image path
			}

			// Reached for strings that are not URLs and for non-http protocols, using the path
			// resolved in the constructor.
			if (!new File(sImagePath).exists()) {
				final String sDownloadURL = currentAppData.getDownloadFileURL();
				if (TextUtils.isEmpty(sDownloadURL))
					throw new IllegalArgumentException("No download URL defined.");
				Utils.downloadFileSync(sDownloadURL, sImagePath);
			}

			return null;

		} catch (Exception e) {
			// Exceptions are handed back instead of thrown so they can be reported on the UI
			// thread.
			return e;
		}
	}

	/**
	 * Null gives false; "a/../b" and "a\..\b" give true, but "a..b" gives false.
	 */
	private static boolean hasParentSegment(String sPath) {
		if (sPath == null)
			return false;
		for (String sSegment : sPath.split("[/\\\\]")) {
			if ("..".equals(sSegment))
				return true;
		}
		return false;
	}

	private static IXoneAndroidApp getApp() {
		return xoneApp.get();
	}

	/**
	 * Tries resolution variant 2 first and uses variant 1 when the result is not an existing file.
	 * Null is turned into an empty string, but an empty first result throws.
	 */
	public static String getImagePath(XoneCSSFrame css) {
		String sImagePath = Utils.getAbsolutePath(getApp().getAppName(),
				getApp().getExecutionPath(), css.imageBackground, false, 2);
		if (TextUtils.isEmpty(sImagePath))
			throw new NullPointerException("Empty image path");

		File imageFile = new File(sImagePath);
		if (!imageFile.getAbsolutePath().startsWith("http:") && !imageFile.exists())
			sImagePath = Utils.getAbsolutePath(getApp().getAppName(), getApp().getExecutionPath(),
					css.imageBackground, false, 1);
		return sImagePath == null ? "" : sImagePath;
	}

	@Override
	protected void onPostExecute(Exception exception) {
		super.onPostExecute(exception);
		// A background failure skips image loading entirely.
		if (exception != null) {
			handleError(exception);
			return;
		}
		
		try {
			loadImagePicture(sImagePath);
		} catch (Exception e) {
			handleError(e);
		}
	}

	private void handleError(Throwable ex) {
		IXoneActivity currentActivity = getActivity();
		// Without a reachable activity, the error is only printed.
		if (currentActivity != null)
			currentActivity.handleError(ex);
		else
			ex.printStackTrace();
	}

	private EditFramePage getEditFramePage() {
		return weakReferenceEditFramePage.get();
	}

	private Context getContext() {
		final EditFramePage editFramePage = getEditFramePage();
		if (editFramePage == null)
			return null;
		return editFramePage.getContext();
	}

	private Resources getResources() {
		final Context context = getContext();
		if (context == null)
			return null;
		return context.getResources();
	}

	private DisplayMetrics getDisplayMetrics() {
		Resources res = getResources();
		if (res == null)
			return null;
		return res.getDisplayMetrics();
	}

	@SuppressWarnings("unchecked")
	public <T extends XoneBaseActivity> T getActivity() {
		Context context = getContext();
		// Activities match directly; other theme wrappers are unwrapped once to their base
		// context.
		if (context instanceof Activity)
			return (T) context;
		if (context instanceof ContextThemeWrapper)
			return (T) ((ContextThemeWrapper) context).getBaseContext();
		return null;
	}

	private void resizeLayout() {
		final EditFramePage editFramePage = getEditFramePage();
		if (editFramePage == null)
			return;

		XoneCSSFrame inlineCSSEdition = editFramePage.getCssFrame();

		DisplayMetrics disp = getDisplayMetrics();
		if (disp == null)
			return;

		XoneBaseActivity mActivity = getActivity();
		if (mActivity == null)
			return;

		// Set width and height of the frame container
		int h = disp.heightPixels - Utils.getStatusBarHeight(mActivity.getWindow());
		int w = disp.widthPixels - (int) Utils.toPixels(mActivity, 10.0f);

		int frameHeight;
		int frameWidth = Utils.getDimensionFromString(inlineCSSEdition.width, w);
		// A negative parsed width falls back to the display width minus 50 pixels.
		if (frameWidth < 0)
			frameWidth = disp.widthPixels - 50;

		frameHeight = Utils.getDimensionFromString(inlineCSSEdition.height, h);
		if (frameHeight < 0)
			frameHeight = (disp.widthPixels * 240) / frameWidth;

		// Only minimums are set, so the layout can still grow the page.
		editFramePage.setMinimumHeight(frameHeight);
		editFramePage.setMinimumWidth(frameWidth);
	}

	private void loadImagePicture(String sImagePath) throws IOException {

		final EditFramePage editFramePage = getEditFramePage();
		if (editFramePage == null)
			return;

		loadImagePicture(editFramePage, sImagePath);
	}

	public static void loadImagePicture(EditFramePage editFramePage, String sImagePath) throws IOException {

		final XoneBaseActivity activity = editFramePage.getActivity();
		if (activity == null)
			return;

		XoneCSSFrame inlineCSSEdition = editFramePage.getCssFrame();

		// Uses the activity's maximum screen size rather than display metrics; unlike the width, a
		// negative height is passed on unchanged.
		final int screenWidth = activity.getMaxScreenWidth();
		final int screenHeight = activity.getMaxScreenHeight();

		int frameWidth = Utils.getDimensionFromString(inlineCSSEdition.width, screenWidth);
		if (frameWidth < 0)
			frameWidth = screenWidth;

		int frameHeight = Utils.getDimensionFromString(inlineCSSEdition.height, screenHeight);

		// Loads bitmap
		BitmapDrawable bitmapDrawable = (BitmapDrawable) getApp().loadExternalFixedDrawableFile(activity, sImagePath, R.drawable.no_picture, frameWidth, frameHeight);

		if (bitmapDrawable == null)
			return;

		// The bitmap is copied to mutable ARGB_8888 and drawn onto itself through a
		// LightingColorFilter that multiplies each pixel by sBGColor. The tinted copy becomes both
		// background and mask, and the original is recycled.
		if (editFramePage.getBlendColor()) {
			// create a mutable copy of the bitmap to use as mask
			Bitmap mutableBitmap = bitmapDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
			// paint the color on the mask
			Canvas canvas = new Canvas(mutableBitmap);
			final Paint colorPaint = new Paint();
			// Color.parseColor throws IllegalArgumentException on an unparsable color, which
			// reaches handleError through onPostExecute.
			colorPaint.setColor(Color.parseColor(inlineCSSEdition.sBGColor));
			colorPaint.setColorFilter(new LightingColorFilter(Color.parseColor(inlineCSSEdition.sBGColor), 1));
			canvas.drawBitmap(mutableBitmap, 0, 0, colorPaint);
			editFramePage.setBackgroundDrawable(new BitmapDrawable(mutableBitmap));

			editFramePage.setBitmapMask(mutableBitmap);
			// free the original bitmap for memory
			bitmapDrawable.getBitmap().recycle();
		} else {
			editFramePage.setBackgroundDrawable(bitmapDrawable);
			editFramePage.setBitmapMask(bitmapDrawable.getBitmap());
		}
	}

	/**
	 * Keeps the path if it ends in a listed extension. Otherwise it cuts path + "/" + query just
	 * after the first extension found in the query, taking extensions in list order. For example,
	 * "/x/get" with "f=a.png&s=1" gives "/x/get/f=a.png".
	 */
	private String getImageCleanPath(URL urlImage) {
		final String sClearImagePath = urlImage.getPath();
		final String sClearQuery = urlImage.getQuery();
		final String[] sImageExtensions = new String[] { ".jpg", ".png", ".gif", ".bmp" };
		for (String sImageExtension : sImageExtensions) {
			if (sClearImagePath.toLowerCase().endsWith(sImageExtension))
				return sClearImagePath;
		}
		for (String sImageExtension : sImageExtensions) {
			int nPos = sClearQuery.toLowerCase().indexOf(sImageExtension);
			if (nPos >= 0)
				return Utils.getWellFormedFilePath((sClearImagePath + "/" + sClearQuery).substring(0,
						sClearImagePath.length() + nPos + sImageExtension.length() + 1));
		}
		return null;
	}

	/**
	 * File.toURL leaves '?' unescaped, so a '?' in the path becomes a URL query. getFile then
	 * differs from getPath, and only in that case is the path cleaned.
	 */
	private String getWellFormedImagePath(String sImagePath) {
		if (TextUtils.isEmpty(sImagePath))
			return null;

		File fImagePath = new File(sImagePath);
		URL urlImagePath;
		try {
			urlImagePath = fImagePath.toURL();
		} catch (MalformedURLException e) {
			return null;
		}

		if (TextUtils.equals(urlImagePath.getFile(), urlImagePath.getPath()))
			return sImagePath;
		return getImageCleanPath(urlImagePath);
	}
}
