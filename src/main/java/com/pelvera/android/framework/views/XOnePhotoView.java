/*
 * Shows the picture stored in one field of a data object, with camera, clear and optional rotate
 * buttons in a row at the top-right corner. createView stores the object, the layout and the size
 * inputs, then calls init. init reads the field's properties, builds the child views and starts a
 * background load of the picture. Refresh stores the inputs again and then either creates the view
 * or re-applies visibility, size, image, colour and button state. A touch briefly fades the button
 * row in. The rotate button rotates the stored file by 90 degrees on a worker thread and posts the
 * result back to the UI thread.
 */
package com.pelvera.android.framework.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.exifinterface.media.ExifInterface;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.BackgroundViewLoadTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import xone.utils.StringUtils;

public class XOnePhotoView extends FrameLayout implements IXoneView, View.OnTouchListener {

	private ImageButton vTakePhotoButton;
	private ImageButton vClearPhotoButton;
	private ImageButton vRotateButton;
	private ImageView vImage;
	private ViewGroup vButtons;

	private IEditBaseContent vParent;
	private XoneDataLayout dataLayout;
	private IXoneObject dataObject;
	private boolean bDisableEdit;
	private boolean bExternalEnabled;
	private boolean bKeepAspectRatio;
	private boolean bAbortOnError;
	private boolean bDisableVisible;
	private boolean bRotateButton;
	private boolean bAnalyzeExifMetadata;
	private boolean bEmbed;
	private String sPropName;

	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	private int nZoomX;
	private int nZoomY;

	private boolean bIsCreated;

	private static class OnRotateButtonThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setName("RotateButtonThreadFactory");
			return thread;
		}

	}

	/**
	 * Handles rotate-button clicks and is also the task it submits. It holds the view only weakly,
	 * so call() returns early once the view has been collected.
	 */
	private static class OnRotateButtonClicked implements OnClickListener, Callable<Void> {

		private final WeakReference<XOnePhotoView> weakReferencePhotoView;

		private ExecutorService executor;

		private OnRotateButtonClicked(XOnePhotoView photoView) {
			weakReferencePhotoView = new WeakReference<XOnePhotoView>(photoView);
		}

		public XOnePhotoView getPhotoView() {
			return weakReferencePhotoView.get();
		}

		@Override
		public void onClick(View v) {
			// The executor is created on the first click and then reused. Clicks on one button
			// therefore queue on a single thread, and their rotations never overlap.
			executor = getExecutor();
			executor.submit(this);
		}

		@Override
		public Void call() {

			XOnePhotoView photoView = getPhotoView();

			if (null == photoView) {
				return null;
			}

			try {
				// The file is read and written off the UI thread. When the result is null, the
				// image view ends up with no drawable.
				final Drawable drawable = photoView.rotatePhotoAndSave(90);
				final ImageView vImageView = photoView.getImageView();

				// View changes must happen on the UI thread, so the new drawable is posted to the
				// image view.
				vImageView.post(new Runnable() {
					@Override
					public void run() {
						vImageView.setImageDrawable(null);
						vImageView.setImageDrawable(drawable);
					}
				});
			} catch (Exception e) {
				photoView.handleError(e);
			}

			return null;
		}

		private ExecutorService getExecutor() {

			if (null != executor) {
				return executor;
			}

			executor = Executors.newSingleThreadExecutor(new OnRotateButtonThreadFactory());

			return executor;
		}

	}

	public XOnePhotoView(Context context) {
		super(context);
	}

	public XOnePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XOnePhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public XOnePhotoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void createView(
			Context context,
			IXoneAndroidApp app,
			IEditBaseContent parent,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			Boolean bFloating,
			Boolean bIsSeparator,
			Boolean bIsHidden,
			Boolean bIsDisabled,
			IXoneCSSBaseObject cssItem,
			int nParentWidth,
			int nParentHeight,
			int nScreenWidth,
			int nScreenHeight,
			int nCellIndex,
			List<FrameBitmapData> lstFrameBitmaps,
			int nZoomX,
			int nZoomY) throws Exception {

		// bIsCreated stays false until init completes, so a failure part-way through makes the
		// next Refresh call createView again.
		bIsCreated = false;
		// Each creation resets external enabling to true, which overwrites an earlier
		// setExternalEnabled(false).
		bExternalEnabled = true;
		vParent = parent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		sPropName = dataLayout.getPropData().getPropName();
		// The edit-disabled flag is seeded from bIsDisabled. refreshDisableEditValue() can only turn
		// it on further.
		bDisableEdit = bIsDisabled;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		init();


	}

	@Override
	public void Refresh(
			Context context,
			IXoneAndroidApp app,
			IEditBaseContent parent,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			Boolean bIsDisabled,
			IXoneCSSBaseObject cssItem,
			int nParentWidth,
			int nParentHeight,
			int nScreenWidth,
			int nScreenHeight,
			int nCellIndex,
			List<FrameBitmapData> lstFrameBitmaps,
			int nZoomX,
			int nZoomY) throws Exception {

		vParent = parent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		sPropName = dataLayout.getPropData().getPropName();
		// The edit-disabled flag restarts from the argument on each refresh, so doRefreshInternal
		// recomputes the external and data-layer conditions instead of keeping an old result.
		bDisableEdit = bIsDisabled;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;

		// A Refresh that arrives before creation has finished builds the view, passing false for
		// floating, separator and hidden.
		if (!isCreated()) {
			createView(context, app, parent, dataObject, dataLayout, false, false, false, bIsDisabled, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);
		} else {
			doRefreshInternal();
		}
	}

	private void doRefreshInternal() throws Exception {
		// Hidden state is read again on every refresh. While the field is hidden, size, image,
		// colour and buttons are left untouched.
		bDisableVisible = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sPropName);
		refreshVisibility();

		if (bDisableVisible) {
			return;
		}

		refreshSize();
		loadImage();
		refreshBackgroundColor();
		refreshDisableEditValue();
		// Only the individual buttons are toggled here. The row's own visibility is set by init
		// and by onTouch.
		if (bDisableEdit) {
			hideAllButtons();
		} else {
			showAllButtons();
		}
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

	@Override
	public void setExternalEnabled(boolean bExternalEnabled) {
		this.bExternalEnabled = bExternalEnabled;
	}

	private void init() throws Exception {
		bDisableVisible = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sPropName);
		// Two flags go through ParseBoolValue with a false default. The next three use
		// Boolean.parseBoolean, which gives true only for "true" in any letter case, and false for
		// null.
		bKeepAspectRatio = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "keep-aspect-ratio"), false);
		bAbortOnError = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "abort-on-error"), false);
		bRotateButton = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "rotate-button"));
		bAnalyzeExifMetadata = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "analyze-exif-metadata"));
		bEmbed = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "embed"));

		// This must run before addButtons, because the buttons are created with the current value
		// of bDisableEdit.
		refreshDisableEditValue();
		ControlsUtils.applyMarginsToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
		refreshSize();

		setTag(sPropName);
		// The image view is added before the buttons, so the frame draws the button row on top of
		// it.
		addImageView();
		addButtons();
		loadImage();
		// An empty field shows the buttons at once. Otherwise they stay hidden until a touch
		// reveals them.
		if (TextUtils.isEmpty(dataObject.GetRawStringField(sPropName))) {
			vButtons.setVisibility(View.VISIBLE);
		} else {
			vButtons.setVisibility(View.GONE);
		}

		// Touches on both the frame and the image view reach onTouch.
		setOnTouchListener(this);
		vImage.setOnTouchListener(this);

		refreshBackgroundColor();
		refreshVisibility();
		bIsCreated = true;
	}

	/**
	 * This method can only set the flag, never clear it. It becomes true when external enabling is
	 * off or when the data layer reports the field as disabled.
	 */
	private void refreshDisableEditValue() throws Exception {
		if (!bDisableEdit) {
			bDisableEdit = !bExternalEnabled;
		}

		if (!bDisableEdit) {
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);
		}
	}

	private void addButtons() throws Exception {
		// The buttons are built only when no row with this id already exists, so repeated calls
		// add nothing and leave the button fields as they were.
		vButtons = (ViewGroup) findViewById(R.id.signbuttonsframe);

		if (null == vButtons) {
			vButtons = new LinearLayout(getContext());
			vButtons.setId(R.id.signbuttonsframe);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.END | Gravity.TOP;
			int margin = (int) Utils.toPixels(getContext(), 5f);
			// The row gets the same margin on every side: the value 5 converted by Utils.toPixels.
			params.setMargins(margin, margin, margin, margin);
			addView(vButtons, params);
			// Each button receives the img-width and img-height property names, its own icon
			// property and a bundled drawable resource.
			vTakePhotoButton = ControlsUtils.createCustomButton(vButtons, getContext(), dataObject, vParent, sPropName, R.id.editphotoshut, R.drawable.camerabt, "img-width", "img-height", "img-camera", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
			vClearPhotoButton = ControlsUtils.createCustomButton(vButtons, getContext(), dataObject, vParent, sPropName, R.id.editphotoclear, R.drawable.cancel, "img-width", "img-height", "img-delete", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
			// The rotate button exists only if rotate-button was true at creation. Later refreshes
			// never add or remove it.
			if (bRotateButton) {
				vRotateButton = ControlsUtils.createCustomButton(vButtons, getContext(), dataObject, vParent, sPropName, R.id.editphotorotate, R.drawable.rotatebutton_notpressed, "img-width", "img-height", "img-rotate", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
				vRotateButton.setOnClickListener(new OnRotateButtonClicked(this));
			}
		}
	}

	private void showAllButtons() {

		if (null != vTakePhotoButton) {
			vTakePhotoButton.setVisibility(View.VISIBLE);
		}

		if (null != vClearPhotoButton) {
			vClearPhotoButton.setVisibility(View.VISIBLE);
		}

		if (null != vRotateButton) {
			vRotateButton.setVisibility(View.VISIBLE);
		}
	}

	private void hideAllButtons() {

		if (null != vTakePhotoButton) {
			vTakePhotoButton.setVisibility(View.GONE);
		}

		if (null != vClearPhotoButton) {
			vClearPhotoButton.setVisibility(View.GONE);
		}

		if (null != vRotateButton) {
			vRotateButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null when the path is empty, the file is missing or is not a regular file, or when a
	 * decode, rotate or write step throws. The output keeps the base name but takes a normalised
	 * extension. For example, "a.JPEG" gives format JPEG and writes "a.jpg", "a.bmp" writes
	 * "a.png", and "a.png" overwrites itself.
	 */
	public Drawable rotatePhotoAndSave(int degrees) throws Exception {

		String relativePath = dataObject.GetRawStringField(sPropName);
		String filePathAbsoluto = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), relativePath, false, 1);

		if (TextUtils.isEmpty(filePathAbsoluto)) {
			return null;
		}

		File file = new File(filePathAbsoluto);

		if (!file.exists()) {
			return null;
		}

		if (!file.isFile()) {
			return null;
		}

		String filePathTargetImage = getTargetImageFileName(filePathAbsoluto, getTargetImageExtension(file));
		File fileTargetImage = new File(filePathTargetImage);
		Bitmap originalBitmap = null;
		Bitmap rotatedBm = null;
		FileOutputStream fos = null;

		try {
			// decodeFile returns null for data it cannot decode. The getWidth call in the next
			// block then throws, and the method returns null.
			originalBitmap = BitmapFactory.decodeFile(filePathAbsoluto);
		} catch (Exception e) {
			e.printStackTrace();
			PicturesUtils.recycleBitmapSafely(originalBitmap, rotatedBm);
			Utils.closeSafely(fos);
			return null;
		}

		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// With filtering on, a 90-degree turn swaps the dimensions, so a 4000x3000 bitmap
			// becomes 3000x4000.
			rotatedBm = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
			PicturesUtils.recycleBitmapSafely(originalBitmap, rotatedBm);
			Utils.closeSafely(fos);
			return null;
		}

		try {
			fos = new FileOutputStream(fileTargetImage);
			// The format comes from the target's extension. Quality 100 matters for JPEG and WEBP;
			// PNG is lossless and ignores it.
			rotatedBm.compress(getTargetImageExtension(fileTargetImage), 100, fos);
			PicturesUtils.recycleBitmapSafely(originalBitmap, rotatedBm);
			Utils.closeSafely(fos);
		} catch (Exception e) {
			e.printStackTrace();
			PicturesUtils.recycleBitmapSafely(originalBitmap, rotatedBm);
			Utils.closeSafely(fos);
			return null;
		}

		// The field is read again because it may have changed while the rotation ran. While it
		// still names the rotated file, it is pointed at the written file when that has another
		// name ("a.jpeg" is written as "a.jpg"); a newer value is left as it is.
		String currentRelativePath = dataObject.GetRawStringField(sPropName);
		String currentFilePathAbsoluto = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), currentRelativePath, false, 1);
		if (currentFilePathAbsoluto != null && currentFilePathAbsoluto.compareTo(filePathAbsoluto) == 0 && filePathTargetImage.compareTo(filePathAbsoluto) != 0) {
			dataObject.SetPropertyValue(sPropName, filePathTargetImage);
		}

		// The drawable is decoded again from the written file, because the rotated bitmap was
		// recycled above.
		return Drawable.createFromPath(fileTargetImage.getAbsolutePath());
	}

	/**
	 * The path is cut at its last dot and the format's extension is appended. Any format other
	 * than JPEG, PNG or WEBP gets ".png".
	 */
	private String getTargetImageFileName(String inputImageFilename, Bitmap.CompressFormat compressFormat) {
		String fileNameWithoutExtension = inputImageFilename.substring(0, inputImageFilename.lastIndexOf("."));
		if (compressFormat == Bitmap.CompressFormat.JPEG) {
			return fileNameWithoutExtension + ".jpg";
		} else if (compressFormat == Bitmap.CompressFormat.PNG) {
			return fileNameWithoutExtension + ".png";
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& compressFormat == Bitmap.CompressFormat.WEBP) {
			return fileNameWithoutExtension + ".webp";
		} else {
			return fileNameWithoutExtension + ".png";
		}
	}

	/**
	 * For EXIF orientations 90, 180 and 270, this writes a rotated copy to targetFile, copies the
	 * source metadata onto it with the orientation reset, and returns true. A missing tag (-1),
	 * undefined, normal, flip, transpose or transverse orientation returns false and writes
	 * nothing. Any other value throws IllegalArgumentException.
	 */
	public static boolean analyzeExifMetadataAndRotate(File sourceFile, File targetFile) throws IOException {
		ExifInterface exifInterface = new ExifInterface(sourceFile.getAbsolutePath());
		int exifOrientationValue = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		boolean rotated = false;

		switch (exifOrientationValue) {
			case -1:
			case ExifInterface.ORIENTATION_UNDEFINED:
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			case ExifInterface.ORIENTATION_TRANSPOSE:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				rotated = false;
			break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate(sourceFile, targetFile, 90);
				rotated = true;
			break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate(sourceFile, targetFile, 180);
				rotated = true;
			break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate(sourceFile, targetFile, 270);
				rotated = true;
			break;
			default:
				throw new IllegalArgumentException("Unknown EXIF orientation attribute value: " + exifOrientationValue);
		}

		// The metadata is copied after the pixels are written, because compress produces a file
		// without the source's EXIF data. Resetting the orientation keeps the tag consistent with
		// the pixels that are already rotated.
		if (rotated) {
			exifInterface = ImageDrawing.copyExifMetadata(sourceFile, targetFile);
			exifInterface.resetOrientation();
			exifInterface.saveAttributes();
		}

		return rotated;
	}

	/**
	 * Decodes the input, rotates it and compresses it to outputFile in the format given by
	 * outputFile's extension. Exceptions propagate to the caller, and the finally block recycles
	 * both bitmaps and closes the stream either way.
	 */
	private static void rotate(final File inputFile, final File outputFile, final int degrees) throws IOException {

		if (degrees == -1) {
			throw new IllegalArgumentException("Rotate(): Empty degrees parameter");
		}

		final Bitmap.CompressFormat compressFormat = getTargetImageExtension(outputFile);
		Bitmap originalBitmap = null;
		Bitmap rotatedBm = null;
		FileOutputStream fos = null;

		try {
			originalBitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			rotatedBm = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
			fos = new FileOutputStream(outputFile);
			rotatedBm.compress(compressFormat, 100, fos);
		} finally {
			PicturesUtils.recycleBitmapSafely(originalBitmap, rotatedBm);
			Utils.closeSafely(fos);
		}

	}

	/**
	 * Compares the text after the last dot of the file name, ignoring case. "IMG.JPG" gives JPEG,
	 * "x.webp" gives WEBP on API 14 and later, and a name with no dot or any other extension gives
	 * PNG.
	 */
	private static Bitmap.CompressFormat getTargetImageExtension(File inputFile) {
		String fileName = inputFile.getName();
		int extensionIndex = fileName.lastIndexOf(".");
		if (extensionIndex == -1) {
			return Bitmap.CompressFormat.PNG;
		} else {
			String extension = fileName.substring(extensionIndex).trim();
			if (TextUtils.isEmpty(extension)) {
				return Bitmap.CompressFormat.PNG;
			} else {
				extension = extension.toLowerCase(Locale.US);
				if (extension.endsWith(".jpg") || extension.endsWith(".jpeg")) {
					return Bitmap.CompressFormat.JPEG;
				} else if (extension.endsWith(".png")) {
					return Bitmap.CompressFormat.PNG;
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
						&& extension.endsWith(".webp")) {
					return Bitmap.CompressFormat.WEBP;
				} else {
					return Bitmap.CompressFormat.PNG;
				}
			}
		}
	}

	private void addImageView() {
		if (null == vImage) {
			vImage = new ImageView(getContext());
			addView(vImage, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	public ImageView getImageView() {
		return vImage;
	}

	private void refreshVisibility() {
		if (bDisableVisible) {
			// A hidden field also drops its drawable. On every call, the parent's animateProperty
			// receives the hidden flag and the resulting visibility.
			vImage.setImageDrawable(null);
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}

		vParent.animateProperty(getContext(), this, dataObject, sPropName, bDisableVisible, getVisibility());
	}

	private void refreshBackgroundColor() throws Exception {
		// A missing or unparsable bgcolor falls back to 0, which as an ARGB int is fully
		// transparent. The colour is applied to both the frame and the image view.
		final int nColor = StringUtils.SafeToColor(dataObject.FieldPropertyValue(sPropName, "bgcolor"), 0);
		setBackgroundColor(nColor);
		if (null != vImage) {
			vImage.setBackgroundColor(nColor);
		}
	}

	private void refreshSize() throws Exception {
		// A negative result means no size was given, and the axis uses WRAP_CONTENT. Otherwise the
		// size is scaled by that axis's zoom value.
		int nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
		int nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
		ViewGroup.LayoutParams params = getLayoutParams();
		if (nWidth >= 0) {
			params.width = Utils.getZoom(nWidth, nZoomX);
		} else {
			params.width = LayoutParams.WRAP_CONTENT;
		}

		if (nHeight >= 0) {
			params.height = Utils.getZoom(nHeight, nZoomY);
		} else {
			params.height = LayoutParams.WRAP_CONTENT;
		}

		setLayoutParams(params);
	}

	private void loadImage() throws Exception {
		final Resources resources = getContext().getResources();
		// The placeholder stays as the image view's background while the task loads the field's
		// picture with the keep-ratio, abort, EXIF and embed options.
		final Drawable noPictureDrawable = resources.getDrawable(R.drawable.no_picture);
		vImage.setBackgroundDrawable(noPictureDrawable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			vImage.setBackground(noPictureDrawable);
		} else {
			vImage.setBackgroundDrawable(noPictureDrawable);
		}
		final BackgroundViewLoadTask bkgViewLoadTask = new BackgroundViewLoadTask(dataObject, XOnePhotoView.this, dataLayout.getPropData().getPropName(), null, true, bAnalyzeExifMetadata, bKeepAspectRatio, bAbortOnError, bEmbed, "cache/media");
		// From API 11, the task runs on the shared background view-loader executor rather than
		// AsyncTask's default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bkgViewLoadTask.executeOnExecutor(XOneExecutor.getBackgroundViewLoaderExecutor());
		} else {
			bkgViewLoadTask.execute();
		}
	}

	/**
	 * Sets a 1000 ms alpha-out animation on the view and hides it. onTouch posts it two seconds
	 * after showing the button row.
	 */
	private static class AlphaOutAnimationRunnable implements Runnable {

		private final View view;

		private final Animation animation;

		private AlphaOutAnimationRunnable(View view) {
			if (view == null) {
				throw new NullPointerException("view == null");
			}
			this.view = view;
			this.animation = TransitionManager.createAnimation(view.getContext(), "##ALPHA_OUT##", 1000);
		}

		@Override
		public void run() {
			view.setAnimation(animation);
			view.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only a hidden row is faded in, so touches while the row is visible schedule no extra
		// fade-outs. A row made visible by init is never hidden this way. Returning false lets the
		// touch carry on to other handlers.
		if (vButtons.getVisibility() == View.GONE) {
			vButtons.setAnimation(TransitionManager.createAnimation(getContext(), "##ALPHA_IN##", 300));
			vButtons.setVisibility(View.VISIBLE);
			postDelayed(new AlphaOutAnimationRunnable(vButtons), 2000);
		}

		return false;
	}

	/**
	 * Casts the context to the caller's activity type without any check.
	 */
	public <T extends XoneBaseActivity> T getActivity() {
		return (T) getContext();
	}

	/**
	 * Sends the error to the activity's handler when getActivity returns one. Otherwise it prints
	 * the stack trace.
	 */
	public void handleError(Exception éxception) {
		XoneBaseActivity activity = getActivity();

		if (activity != null) {
			activity.handleError(éxception);
		} else {
			éxception.printStackTrace();
		}
	}
}
