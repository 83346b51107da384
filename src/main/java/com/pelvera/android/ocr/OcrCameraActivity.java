/*
 * Runs a full-screen camera screen that reads license plate text, either continuously from preview
 * frames or from a picture taken on request, and hands the chosen reading back by broadcast.
 * onCreate builds every view in code, reads the launch extras and loads the native libraries; the
 * camera itself is only opened when the window gains focus and is released when it loses focus.
 * Each preview frame that arrives while no pass is running is saved as a JPEG, and a
 * LicensePlateOcrThread detects plates in it, crops the first one and runs OpenALPR on it, adding
 * any non-empty reading to the results list. Tapping a listed reading, or a taken-picture pass
 * that yields text, broadcasts the text and finishes; Back broadcasts an empty string. Both kinds
 * of pass share fixed temp files in the app's files directory and serialize on the
 * OcrCameraActivity.class monitor, while a non-null previewOcrThread marks a preview pass in
 * progress.
 */
package com.pelvera.android.ocr;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.firebase.OcrPluginUtils;
import com.pelvera.android.firebase.ResultsAdapter;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openalpr.OpenALPR;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;

import vn.edu.jalvovo.uitanpr.DetectPlates;
import vn.edu.jalvovo.uitanpr.PossiblePlate;

/**
 * The deprecation warnings are suppressed because the whole class is built on the old
 * android.hardware.Camera API, including the preview and picture callbacks it implements.
 */
@SuppressWarnings({ "deprecation" })
public class OcrCameraActivity extends FragmentActivity implements View.OnClickListener, Camera.PictureCallback, Camera.PreviewCallback {
    
    
    //####################################################################################################################
    // CONSTANTS
    
    private static final boolean DEBUG_SAVE_FILES_ON_EXTERNAL_STORAGE=false,
    		DEBUG_SHOW_GARBAGE_COLLECT_BUTTON=false;
    
    // The only mode defined here; it is the default for nMode and enables the preview surface and
    // per-frame OCR.
    private static final int MODE_LICENSE_PLATE=0;
    
	// Read by readIntentExtras into sRegion, which is passed to OcrWrapper.getOpenAlprInstance
	// when the native libraries load.
	public static final String INTENT_EXTRA_REGION="sRegion";
	// Returned in place of null or missing values, so callers can test results with
	// TextUtils.isEmpty instead of null checks.
	private static final String EMPTY_STRING="";
	// Both size extras default to -1, which initCameraPreview treats as unset and replaces with a
	// size picked from the camera's supported list.
	public static final String INTENT_EXTRA_PICTURE_SIZE_WIDTH="nPictureSizeWidth";
	public static final String INTENT_EXTRA_PICTURE_SIZE_HEIGHT="nPictureSizeHeight";
	public static final String INTENT_EXTRA_MODE="nMode";
	
	// Used as the log tag by DebugLog and by the uncaught-exception handler installed in
	// LicensePlateOcrThread.
	public static final String TAG="XOneOCR";
    
    
    //####################################################################################################################
    // MEMBERS
    
    private SurfaceView vCameraPreview;
    private Button btTakePicture;
    private ImageView vProcessingPreview;
    private ListView lvResults;
    private ResultsAdapter resultsAdapter;
    private Button btFlash, btGarbageCollect;
    
    // Null whenever the camera is not open; isCameraReady tests exactly this, so releaseCamera
    // nulling it also stops onPreviewFrame from doing work.
    private Camera deviceCamera;
    
    private File fDataDirectory;
    
    // Default region string, kept when the extra is missing or empty.
    private String sRegion="eu";
    // Filled in by loadNativeLibrary and used by doOcrOnPlateImageFile for every recognition call.
    private OpenALPR instance=null;
    
    private LicensePlateRectangleOverlayView vOverlayView;
    // Null until a plate rectangle is shown; a preview pass that finds no plates resets it to null
    // before asking the overlay to redraw.
    private Point[] licensePlateRectanglePoints;
    
    private CameraSizeComparator cameraSizeComparator=new CameraSizeComparator();
    // Either both taken from the launch extras or both filled in by setDefaultPictureSize; -1 in
    // either one triggers the automatic choice.
    private int nPictureSizeWidth, nPictureSizeHeight;
    
    // A non-null previewOcrThread means a preview pass is running; its finally block sets it back
    // to null, which lets onPreviewFrame start the next one.
    private Thread previewOcrThread, onPictureTakenThread;
    
    private int nMode=MODE_LICENSE_PLATE;
    
    
    //####################################################################################################################
    // METHODS
    
    public static String SafeGetString(Intent intent, String sKey) {
		// Delegates with "" as the default, so a missing key, null intent or stored empty string
		// all give "".
		return SafeGetString(intent, sKey, EMPTY_STRING);
	}
    
    
    public static String SafeGetString(Intent intent, String sKey, String sDefaultValue) {
		// Guards the getExtras call, so a null intent simply yields the default.
		if (intent == null) return sDefaultValue;

		// Hands off to the Bundle overload, which treats a null bundle the same way.
		return SafeGetString(intent.getExtras(), sKey, sDefaultValue);
	}
	
    
    public static String SafeGetString(Bundle Extras, String sKey) {
		return SafeGetString(Extras, sKey, EMPTY_STRING);
	}
    
    
	public static String SafeGetString(Bundle Extras, String sKey, String sDefaultValue) {
		String sReturn;
		
		// getExtras returns null when the intent carries no extras at all, so this path is reached
		// for intents without any extras.
		if (Extras == null) return sDefaultValue;
		
		sReturn = Extras.getString(sKey);
		// An explicitly stored empty string counts as missing: for example, a region extra of ""
		// still gives "eu" when called from readIntentExtras.
		if(TextUtils.isEmpty(sReturn)) sReturn=sDefaultValue;
		
		return sReturn;
	}
	
	
	private int SafeGetInteger(Intent intent, String sKey, int sDefaultValue) {
		// Same null guard as the String version, for integer extras.
		if (intent == null) return sDefaultValue;

		return SafeGetInteger(intent.getExtras(), sKey, sDefaultValue);
	}
    
    
	private int SafeGetInteger(Bundle Extras, String sKey, int sDefaultValue) {
		int nReturn;
		
		if (Extras == null) return sDefaultValue;
		
		// Bundle.getInt returns the supplied default both when the key is absent and when it maps
		// to a value of another type, so non-int extras fall back silently.
		nReturn = Extras.getInt(sKey, sDefaultValue);
		
		return nReturn;
	}
	
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        // No layout resource is inflated; every view is added by code to the root content frame
        // obtained just below.
        super.onCreate(savedInstanceState);
        
        FrameLayout vFrameLayout=(FrameLayout)findViewById(android.R.id.content);
        // Keeps the display awake for as long as this screen is shown, since it is scanning
        // continuously.
        vFrameLayout.setKeepScreenOn(true);
        
        // Must come first: every temp file path is built from fDataDirectory, which initTempFiles
        // sets.
        initTempFiles();
        // Must come before the mode check and before loadNativeLibrary, which depend on nMode and
        // sRegion.
        readIntentExtras();
        
        
        if (nMode==MODE_LICENSE_PLATE) {
            // setup live camera preview
            vCameraPreview=new SurfaceView(this);
            vCameraPreview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Push buffers are what the camera preview needed on early Android releases; later
            // releases set this type automatically and ignore the call.
            vCameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            
            // add camera preview to screen
            vFrameLayout.addView(vCameraPreview);
        }
        
        
        // init rectangle overlay view
        vOverlayView=new LicensePlateRectangleOverlayView(this, licensePlateRectanglePoints);
        
        // navigation interface
        RelativeLayout vInterfaceLayout=new RelativeLayout(this);
        // Full-size overlay layer that holds the buttons, the results list and the processing
        // thumbnail above the camera preview.
        vInterfaceLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        
        // All controls are created before any of them is added to vInterfaceLayout below.
        initPreviewListView();
        initFlashButton();
        initGarbageCollectButton();
        initTakePictureButton();
        initProcessingPreviewImage();
        
        // init camera
        showCameraPreview();
        
        // add overlay view to screen
        vFrameLayout.addView(vOverlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        // add interface elements
        vInterfaceLayout.addView(btTakePicture);
        vInterfaceLayout.addView(lvResults);
        vInterfaceLayout.addView(btFlash);
        vInterfaceLayout.addView(vProcessingPreview);
        // A tap on any empty part of the interface layer starts an autofocus cycle; the callback
        // ignores whether focusing succeeded.
        vInterfaceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus
				getCamera().autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {}
				});
			}
		});
        
        // add interface view to screen
        vFrameLayout.addView(vInterfaceLayout);
        
        // Loaded after the views are built; if OpenCV fails to initialise the screen shows an
        // error toast and closes without scanning.
        loadNativeLibrary();
        if (!isNativeLibraryLoaded()) {
        	showToast(R.string.errorloadingnativelibraries);
        	finish();
        }
        
    }
	
	
    //--------------------------------------------------------------------------------------------------------------------
	@Override
    public void onPreviewFrame(byte[] data, Camera camera) {
		// quick checks
        if (!isCameraReady()) return;
        // At most one preview pass runs at a time; frames that arrive meanwhile are simply
        // dropped.
        if (previewOcrThread != null) return;
        // Nor while a taken picture's pass runs: it holds the same lock and temp files.
        if (onPictureTakenThread != null && onPictureTakenThread.isAlive()) return;

        // skip frames during the first second after the preview started
        if (System.currentTimeMillis()-nPreviewStartTime<1000) return;

        // The frame is written to the shared preview file on the UI thread before the worker
        // starts, so the worker always reads a complete JPEG.
        try {
            writePreviewCameraFrameToFile(getCameraParameters(), data, getPreviewPhotoFile());
            
            // do ocr on camera frame
            previewOcrThread=new LicensePlateOcrThread();
            // The field is set before start(), so the next frame already sees a running pass.
            previewOcrThread.start();
        } catch(FileNotFoundException ex) { ex.printStackTrace(); }
    }
	
	
    //--------------------------------------------------------------------------------------------------------------------
    private void initTempFiles() {
        // save application directory on internal storage
        this.fDataDirectory=getFilesDir();

        // create temp directory for photo files
        File fPictureDirectory=getPhotoFile().getParentFile();
        // Creates the files directory if needed; failure aborts onCreate with a RuntimeException.
        if (!fPictureDirectory.exists()) {
            if (!fPictureDirectory.mkdirs()) {
                throw new RuntimeException("onCreate(): Cannot create temp directory");
            }
        }
        // Leftover images from an earlier run are removed so no stale file is shown or recognised
        // before the new pass writes its own.
        if (getPreviewPhotoFile().delete()) DebugLog("No previous preview temp photo");
        if (getGrayscalePhotoFile().delete()) DebugLog("No previous grayscale temp photo");
        if (getPhotoFile().delete()) DebugLog("No previous photo file");
        if (getLicensePlateFile().delete()) DebugLog("No previous license plate file");
    }
    
    
    //--------------------------------------------------------------------------------------------------------------------
    private void readIntentExtras() {
    	// getIntent returns the intent that launched this screen; the Safe helpers cover missing
    	// extras.
    	Intent startingIntent=getIntent();
        sRegion=SafeGetString(startingIntent, INTENT_EXTRA_REGION, "eu");
        // -1 is the unset marker that initCameraPreview checks before picking a size.
        nPictureSizeWidth=SafeGetInteger(startingIntent, INTENT_EXTRA_PICTURE_SIZE_WIDTH, -1);
        nPictureSizeHeight=SafeGetInteger(startingIntent, INTENT_EXTRA_PICTURE_SIZE_HEIGHT, -1);
        nMode=SafeGetInteger(startingIntent, INTENT_EXTRA_MODE, MODE_LICENSE_PLATE);
    }
    
	
	//####################################################################################################################
    // LOAD NATIVE LIBRARIES
    
    private boolean bNativeLibrariesLoaded;
    
    
    //--------------------------------------------------------------------------------------------------------------------
    private boolean isNativeLibraryLoaded() {
		// Reflects only the result of OpenCV initialisation, or false after any throwable while
		// loading.
		return bNativeLibrariesLoaded;
	}
    
    
    private void loadNativeLibrary() {
    	// Guards against loading twice in the same activity instance.
    	if (isNativeLibraryLoaded()) return;
    	
    	try {
    		// The plugin's own native libraries are loaded first, before the OpenALPR instance is
    		// created from them.
    		OcrPluginUtils.loadNativeLibraries(getApplicationContext());
    		
    		// Created for the region read from the launch extras, so readIntentExtras must already
    		// have run.
    		instance=OcrWrapper.getOpenAlprInstance(getApplicationContext(), sRegion);
    		
    		// Load OpenCV native library
            bNativeLibrariesLoaded=OpenCVLoader.initDebug();
		} catch (Throwable th) {
			// Any Throwable is caught, including linker errors from missing native code, and the
			// load is reported as failed instead of crashing.
			th.printStackTrace();
			bNativeLibrariesLoaded=false;
		}
    }
    
    
	//####################################################################################################################
    // SEND RESULT 
    // @param sResult La cadena con el resultado o en blanco si cancelado
	
	private void sendResults(String sResult) {
        // Null means cancelled, so receivers always get a non-null "result" extra and read "" as
        // no plate.
        if (sResult==null) sResult=EMPTY_STRING;
        // The reading leaves this screen only by this app-wide broadcast; the activity sets no
        // result of its own.
        Intent intent=new Intent("com.pelvera.android.ocr.LicensePlateFound");
		intent.putExtra("result", sResult);
		getApplicationContext().sendBroadcast(intent);
		// Each path that sends a result also closes the screen.
		finish();
    }

	
    //####################################################################################################################
    // INIT LIST VIEW
    
    private void initPreviewListView() {
        // The fixed id lets other views in the relative layout position themselves against the
        // list.
        lvResults=new ListView(this);
        lvResults.setId(R.id.resultslistview);
        
        // 220 dp in pixels for this screen; at a density of 2.0 that is 440 px.
        int nWidth=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics());
        lvResults.setLayoutParams(new LinearLayout.LayoutParams(nWidth, LinearLayout.LayoutParams.MATCH_PARENT));

        lvResults.setVerticalFadingEdgeEnabled(true);
        lvResults.setScrollbarFadingEnabled(false);
        // Together with stacking from the bottom, this keeps the newest reading visible at the
        // bottom as readings are appended.
        lvResults.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lvResults.setStackFromBottom(true);
        
        resultsAdapter=new ResultsAdapter(this);
        
        lvResults.setAdapter(resultsAdapter);
        // Choosing any listed reading sends it as the result and finishes the screen.
        lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	// Send selected item
            	sendResults(resultsAdapter.getItem(position));
            }
        });
    }

    
    //####################################################################################################################
    // INIT FLASH BUTTON
    
    private void initFlashButton() {
        // The id is what initGarbageCollectButton refers to in its BELOW rule.
        btFlash=new Button(this);
        btFlash.setId(R.id.flashbutton);
        
        RelativeLayout.LayoutParams flashButtonParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the top right corner of the interface layer.
        flashButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btFlash.setLayoutParams(flashButtonParams);
        btFlash.setText(R.string.flash);
        btFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press flips between torch and off; see toggleFlash.
                toggleFlash();
            }
        });
    }
    
    
    //####################################################################################################################
    // INIT GC BUTTON
    
    private void initGarbageCollectButton() {
        // Laid out to sit right under the flash button in the top right corner.
        btGarbageCollect=new Button(this);
        
        RelativeLayout.LayoutParams flashButtonParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        flashButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        flashButtonParams.addRule(RelativeLayout.BELOW, R.id.flashbutton);
        btGarbageCollect.setLayoutParams(flashButtonParams);
        btGarbageCollect.setText(R.string.garbagecollect);
        btGarbageCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests a garbage collection and runs pending finalizers; both calls are only
                // hints to the runtime.
                System.gc();
                System.runFinalization();
            }
        });
    }


    //####################################################################################################################
    // INIT PICTURE BUTTON
    
    /**
     * Button to manually send image shoot
     */
    private void initTakePictureButton() {
        // Clicks go to the activity's own onClick, which compares the view against btTakePicture.
        btTakePicture=new Button(this);
        btTakePicture.setId(R.id.takepicturebutton);
        btTakePicture.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btTakePicture.setText(R.string.takepicture);
        btTakePicture.setOnClickListener(this);
        // Starts hidden, so picture taking only becomes possible once showTakePictureButton is
        // called.
        hideTakePicture();
    }

    
    private void initProcessingPreviewImage() {
        // Thumbnail of the image currently being recognised; showPreview fills it and makes it
        // visible.
        vProcessingPreview=new ImageView(this);

        vProcessingPreview.setVisibility(View.GONE);
        vProcessingPreview.setScaleType(ImageView.ScaleType.FIT_XY);

        float nWidth=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics());
        // The height is one third of the width: 130 dp is 260 px at a density of 2.0, giving 260
        // by 86 px after the int truncation.
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int)nWidth, (int)(nWidth/3));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        vProcessingPreview.setLayoutParams(params);
    }

    
    //####################################################################################################################
    // INTERRUPT THREADS
    
    @Override
    public void onBackPressed() {
        // Both worker threads are signalled and the camera is released before the empty result is
        // broadcast and the screen finishes.
        interruptPreviewThread();
        interruptOnPictureTakenThread();
        releaseCamera();
        
        // Send result back
        sendResults(null);
    }
    
    
    private void interruptPreviewThread() {
        if (previewOcrThread == null) return;
        // Only sets the interrupt flag; a preview pass notices it at its next isThreadCancelled
        // check.
        if (!previewOcrThread.isInterrupted()) previewOcrThread.interrupt();
    }

    
    private void interruptOnPictureTakenThread() {
        if (onPictureTakenThread == null) return;
        // Sets the flag on the taken-picture thread; its runnable has no checks of its own for it,
        // so a pass already in progress continues.
        if (!onPictureTakenThread.isInterrupted()) onPictureTakenThread.interrupt();
    }

    
    //####################################################################################################################
    // SHOW & HIDE PREVIEW & BUTTONS
    
    private void showCameraPreview() {
        // vCameraPreview exists only in license plate mode, so the mode check keeps this from
        // touching a null view.
        if (nMode == MODE_LICENSE_PLATE) {
            vCameraPreview.setVisibility(View.VISIBLE);
        }
    }
    
    
    private void showTakePictureButton() {
        btTakePicture.setVisibility(View.VISIBLE);
    }

    
    private void hideTakePicture() {
        btTakePicture.setVisibility(View.GONE);
    }
    
    
    //####################################################################################################################
    // INIT CAMERA PREVIEW
    
    private void initCameraPreview() {
        // Also runs each time focus returns, making the surface visible again before the camera is
        // reopened.
        showCameraPreview();

        // Open the default i.e. the first rear facing camera.
        releaseCamera();
        // Camera.open(int) only exists from Gingerbread on; older releases fall back to the
        // no-argument call.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.GINGERBREAD) setCamera(Camera.open(0));
        else setCamera(Camera.open());

        // Any camera this activity already held was released just above, so this is always a
        // freshly opened camera.
        Camera camera=getCamera();
        // enableShutterSound exists from API 17 on, so older releases keep the system shutter
        // sound.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) camera.enableShutterSound(false);
        // Parameters are edited on this copy and only take effect at setParameters below.
        Camera.Parameters cameraParameters=camera.getParameters();

        // set some properties
        cameraParameters.setPictureFormat(ImageFormat.JPEG);

        // set auto size if not defined
        if(nPictureSizeWidth==-1 || nPictureSizeHeight==-1) setDefaultPictureSize(cameraParameters);
        // By now both fields hold real values, either from the extras or from findNicePictureSize.
        cameraParameters.setPictureSize(nPictureSizeWidth, nPictureSizeHeight);
        // The preview uses the same size as the picture where the camera can preview at that size;
        // writePreviewCameraFrameToFile reads it back from getPreviewSize.
        if (cameraParameters.getSupportedPreviewSizes().contains(cameraParameters.getPictureSize()))
            cameraParameters.setPreviewSize(nPictureSizeWidth, nPictureSizeHeight);
        // Macro focus is chosen when the camera supports it; otherwise the camera keeps its
        // default focus mode.
        if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO))
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);

        // A single setParameters applies format, sizes and focus together before the preview
        // starts.
        camera.setParameters(cameraParameters);

        // no display rotation
        camera.setDisplayOrientation(0);
        
        // The holder of the surface created in onCreate; setPreviewDisplay can throw IOException,
        // which is printed and the preview still starts.
        SurfaceHolder cameraHolder=vCameraPreview.getHolder();
        try {
            camera.setPreviewDisplay(cameraHolder);
        } catch(IOException ex) { ex.printStackTrace(); }
        
        // Frames reach onPreviewFrame only in license plate mode.
        if (nMode==MODE_LICENSE_PLATE) camera.setPreviewCallback(this);
        
        // Going through startPreview resets the one-second grace period that onPreviewFrame
        // checks.
        startPreview();
    }

    
    private void startPreview() {
        // Recorded before the preview actually starts, so onPreviewFrame skips frames for the
        // first 1000 ms counted from here.
        nPreviewStartTime=System.currentTimeMillis();
        // Also used after a picture is taken, because takePicture leaves the preview stopped.
        getCamera().startPreview();
    }
    
    
    // Milliseconds since the epoch at the last startPreview call.
    private long nPreviewStartTime;
    
    
    //####################################################################################################################
    // FLASH BUTTON LOGIC
    
    private void toggleFlash() {
        // Parameters are read fresh from the camera each time, so the toggle always starts from
        // the mode the camera currently reports.
        Camera.Parameters cameraParameters=getCameraParameters();
        String sFlashMode=cameraParameters.getFlashMode();
        // Torch turns off; any other mode, including a null or empty mode, turns the torch on.
        // initCameraPreview does not reapply this choice after focus returns.
        if (TextUtils.isEmpty(sFlashMode)==false && Camera.Parameters.FLASH_MODE_TORCH.compareTo(sFlashMode)==0) {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        else {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        // Applied immediately to the open camera; there must be one, since getCamera is
        // dereferenced here without a check.
        setCameraParameters(cameraParameters);
    }

    
    // Runs on the preview OCR thread; empty readings are dropped so only non-empty text reaches
    // the results list.
    private void addNewPossiblePlateToListView(String candidate) {
    	if (TextUtils.isEmpty(candidate)==false) {
			resultsAdapter.addNew(candidate);
        }
    }

    
    private void showPreviewPlateRectangle(PossiblePlate licensePlate) {
        // A new four-element array is filled with the corners of the rotated rectangle of the
        // plate's location in the scene.
        licensePlateRectanglePoints=new Point[4];
        licensePlate.rrLocationOfPlateInScene.points(licensePlateRectanglePoints);
        // postInvalidate can be called from a worker thread; the overlay is redrawn on the UI
        // thread.
        vOverlayView.postInvalidate();
    }

    
    //####################################################################################################################
    // PICTURE SIZE
    
    /**
     * Set default recognition picture size (preferred: 720x480)
     * 
     * @param cameraParameters Camera parameters
     */
    private void setDefaultPictureSize(Camera.Parameters cameraParameters) {
        // Stores the chosen size in the two fields, which initCameraPreview then applies as the
        // picture size.
        Camera.Size optimumSize=findNicePictureSize(cameraParameters);
        nPictureSizeWidth=optimumSize.width;
        nPictureSizeHeight=optimumSize.height;
    }
    
    
    @SuppressWarnings("unchecked")
	private Camera.Size findNicePictureSize(Camera.Parameters cameraParameters) {
    	Camera.Size oSize;
        // Assumes the camera reports at least one size; the fallback below reads element 0 of this
        // list.
        List<Camera.Size> sizes=cameraParameters.getSupportedPictureSizes();
        
        // sort supported sizes
        Collections.sort(sizes, cameraSizeComparator);

        // filter
        ArrayList<Camera.Size> niceSizes = new ArrayList<Camera.Size>();
        // Only sizes exactly 640 or 720 pixels wide qualify, whatever their height.
        for(Camera.Size size : sizes) if((size.width == 640) || (size.width==720)) niceSizes.add(size);

        // prefer 720x480 among nice sizes
        optimalSizeLoop: if(niceSizes.size() > 0) {
            for(Camera.Size size : niceSizes) {
                // An exact 720 by 480 wins; for example, with 640x480 and 720x480 both supported,
                // 720x480 is returned.
                if((size.width == 720) && (size.height == 480)) {
                    oSize=size;
                    break optimalSizeLoop;
                }
            }
            // With no exact match the last qualifying size in the comparator's order is used; for
            // nice sizes 640x360 and 640x480 in that order, 640x480 is picked.
            oSize=niceSizes.get(niceSizes.size() - 1); // otherwise select last nice size
        }

        // otherwise first supported size
        else oSize=sizes.get(0);
        
        // Returns the camera's own Size object, which the caller only reads width and height from.
        return oSize;
    }
    
    
    //####################################################################################################################
    // SHOW SHOOT PREVIEW
    
    private void showPreview(final File file) {
        // Nothing is shown when the file has not been written yet.
        if (file.isFile() == false) return;

        // Callers are worker threads, so the ImageView is updated by posting to its UI queue.
        vProcessingPreview.post(new Runnable() {
            @Override
            public void run() {
                vProcessingPreview.setImageURI(Uri.fromFile(file));
                vProcessingPreview.setVisibility(View.VISIBLE);
            }
        });
    }
    
    
    //####################################################################################################################
    // CAMERA AUXILIARY METHODS
    
    private boolean isActivityRunning() {
        // isDestroyed exists only from API 17; before that, only the finishing state is checked.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) if (isDestroyed()) return false;
        return !isFinishing();
    }

    
    private void setCamera(Camera camera) {
        deviceCamera=camera;
    }

    
    /**
     * @return Dispositivo de la cámara
     */
    public Camera getCamera() {
		// May return null when the camera is released; several callers dereference it directly.
		return deviceCamera;
	}

    
    private void setCameraParameters(Camera.Parameters cameraParameters) {
        Camera camera=getCamera();
        // Applies edited parameters to the current camera; it expects an open camera.
        camera.setParameters(cameraParameters);
    }

    
    private Camera.Parameters getCameraParameters() {
        Camera camera=getCamera();
        // Returns a fresh Parameters object, so changes to it stay local until setCameraParameters
        // is called.
        return camera.getParameters();
    }

    
    private boolean isCameraReady() {
        // Used by onPreviewFrame and releaseCamera as the sole test of whether the camera is open.
        return getCamera() != null;
    }

    
    private void releaseCamera() {
        Camera camera=getCamera();
        if(isCameraReady()) {
            // The preview is stopped and the frame callback cleared before release, so no further
            // frames are delivered for a released camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
        }
        // Cleared unconditionally, so calling this twice is harmless and the next
        // initCameraPreview starts from a clean state.
        setCamera(null);
    }
    
    
    //####################################################################################################################
    // TEMP FILES LOGIC
    
    /**
     * @return Temp file used to save the preview frame
     */
    private File getPreviewPhotoFile() {
        // Written on the UI thread by onPreviewFrame and read by each preview pass; its fixed name
        // means each frame overwrites the last.
        return new File(fDataDirectory, "photo-preview.jpg");
    }

    
    /**
     * @return Temp file used to save the scene for the second ocr attempt
     */
    private File getGrayscalePhotoFile() {
        // The whole scene is written here as the second attempt, by both the preview and the
        // taken-picture passes.
        return new File(fDataDirectory, "photo-grayscale.jpg");
    }
    
    
    /**
     * @return Temp file used to save the taken picture
     */
    private File getPhotoFile() {
        // Holds the JPEG bytes from takePicture; its parent is the files directory that
        // initTempFiles creates if needed.
        return new File(fDataDirectory, "photo.jpg");
    }

    
    /**
     * Temp file used to save possible plate
     * 
     * @return Temp file used to save possible plate
     */
    private File getLicensePlateFile() {
        // Receives the cropped image of the first detected plate, which is recognised first in
        // both kinds of pass.
        return new File(fDataDirectory, "photo-license-cropped.jpg");
    }

    
    //####################################################################################################################
    // ACTIVITY LIFE CYCLE LOGIC
    
    @Override
    public void onDestroy() {
        // The same cleanup as Back, but without broadcasting a result.
        interruptPreviewThread();
        interruptOnPictureTakenThread();
        releaseCamera();

        vCameraPreview=null;
        btTakePicture=null;

        super.onDestroy();
        // Ends the whole app process right after the activity is destroyed, so anything else
        // running in this process stops with it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The camera is held only while this window has focus: gaining focus opens and configures
        // it, losing focus releases it.
        if (hasFocus) {
            initCameraPreview();
        }
        else {
            releaseCamera();
        }
    }
    
    
    //####################################################################################################################
    // take picture when TakePicture Button is pressed
    
    @Override
    public void onPictureTaken(final byte[] data, Camera camera) {
        // process the picture off the UI thread
        onPictureTakenThread=new Thread(new Runnable() {
            // Runs the whole picture pass on a worker thread, because decoding, detection and
            // recognition are too slow for the camera callback thread.
            @Override
            public void run() {
                // The pass holds the OcrCameraActivity.class lock, as the preview OCR passes do, so
                // a preview pass still running ends before this one uses the same temp files, and
                // onPreviewFrame starts no other until this one ends.
                synchronized (OcrCameraActivity.class) {
                    try {
                        // The preview is restarted first, because the camera stops previewing
                        // after a picture is taken.
                        startPreview();

                        // Null or empty picture data ends the pass with a toast and no result.
                        if((data == null) || (data.length <= 0)) {
                            showToast(R.string.imagedatanotfound);
                            return;
                        }

                        showToast(R.string.scanninglicenseplate);
                    
                        // The bytes are already JPEG-encoded by the camera, so they are written
                        // unchanged.
                        writeCameraByteArrayToFile(data, getPhotoFile());

                        // read the saved image
                        Mat originalImage = Imgcodecs.imread(getPhotoFile().getAbsolutePath(), Imgcodecs.IMREAD_COLOR);

                        // detect license plate
                        ArrayList<PossiblePlate> possibleLicensePlates=detectLicensePlates(originalImage);

                        // Without a detected plate, no recognition is tried at all, not even on
                        // the full picture.
                        if(possibleLicensePlates.size() <= 0) {
                            showToast(R.string.nolicenseplatefoundinimage);
                            return;
                        }

                        // get potential license plate
                        Imgcodecs.imwrite(getLicensePlateFile().getAbsolutePath(), possibleLicensePlates.get(0).imgPlate);
                    
                        // do OCR on cropped image
                        showPreview(getLicensePlateFile());
                        // Three attempts run in order, cropped plate, re-encoded scene, then
                        // original picture, and the first non-empty reading is sent and finishes
                        // the screen.
                        String sOcrLicense=doOcrOnPlateImageFile(getLicensePlateFile());
                        // Returning here also releases the class lock through the synchronized
                        // block.
                        if(TextUtils.isEmpty(sOcrLicense)==false) {
                        	sendResults(sOcrLicense);
                            return;
                        }
                    
                        // do OCR on the re-encoded scene
                        Imgcodecs.imwrite(getGrayscalePhotoFile().getAbsolutePath(), originalImage);
                        // Second attempt on the whole scene as OpenCV re-encoded it, used when the
                        // cropped plate gave no text.
                        showPreview(getGrayscalePhotoFile());
                        sOcrLicense=doOcrOnPlateImageFile(getGrayscalePhotoFile());
                        if(TextUtils.isEmpty(sOcrLicense)==false) {
                        	sendResults(sOcrLicense);
                            return;
                        }
                    
                        // do OCR on the original picture
                        showPreview(getPhotoFile());
                        // Last attempt on the camera's own JPEG bytes.
                        sOcrLicense=doOcrOnPlateImageFile(getPhotoFile());
                        if(TextUtils.isEmpty(sOcrLicense)==false) {
                        	sendResults(sOcrLicense);
                            return;
                        }

                        // Reached only after all three attempts return empty text.
                        showToast(R.string.nolicensedetected);
                    }
                    catch(Throwable th) {
                    	// Any failure, including a JSON parse error from the recogniser, becomes a
                    	// toast instead of a crash.
                    	th.printStackTrace();
                    	String sMessage=th.getClass().getSimpleName();
                    	// The toast shows the class name plus the message when there is one; an
                    	// exception named FooException with message "bad" gives "FooException():
                    	// bad".
                    	if (TextUtils.isEmpty(th.getMessage())==false) sMessage+="(): "+th.getMessage();
                    	showToast(sMessage);
                    }
                }
            }
        });
        onPictureTakenThread.start();
    }

    
    private void showToast(String Message) {
    	// String toasts go through the plugin helper with the application context, so they can be
    	// shown from worker threads.
    	OcrPluginUtils.showToast(getApplicationContext(), Message);
    }
    
    
    private void showToast(int nMessageId) {
    	// Overload that takes a string resource id.
    	OcrPluginUtils.showToast(getApplicationContext(), nMessageId);
    }
    
    
    //####################################################################################################################
    // CLICK
    
    @Override
    public void onClick(View v) {
        // Only the take-picture button is handled here; other views route their clicks elsewhere.
        if (v.equals(btTakePicture)) {
            getCamera().autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // A picture is taken only when focusing succeeds; a failed focus leaves the
                    // button waiting for another press.
                    if (success) doTakePicture();
                }
            });
        }
    }

    
    private void doTakePicture() {
        // Only the JPEG callback is passed, so onPictureTaken receives compressed bytes and no
        // shutter, raw or postview data.
        getCamera().takePicture(null, null, null, this);
    }
    
    
    //####################################################################################################################
    // DISK OPERATIONS
    
    /**
     * Write preview camera frame to file, using jpeg format
     * 
     * @param parameters Camera parameters. Used to get preview size
     * @param media Preview frame. Format is ImageFormat.NV21
     * @param file File to write the image to
     * 
     * @throws FileNotFoundException File cannot be saved to disk
     */
    private void writePreviewCameraFrameToFile(Camera.Parameters parameters, byte[] media, File file) throws FileNotFoundException {
        // Read from the current parameters, so it matches the frame buffer as long as the preview
        // size has not changed since the frame was captured.
        Camera.Size size=parameters.getPreviewSize();
        // Wraps the NV21 bytes without copying pixel data; null strides let YuvImage derive them
        // from the width.
        YuvImage image=new YuvImage(media, ImageFormat.NV21, size.width, size.height, null);

        // The full frame is compressed, from the top left corner to width and height.
        Rect imageBounds=new Rect();
        imageBounds.bottom=size.height;
        imageBounds.top=0;
        imageBounds.left=0;
        imageBounds.right=size.width;

        // stream converts img to jpeg
        FileOutputStream fileOutputStream=new FileOutputStream(file);
        try {
            // Quality 100 gives the least compression loss for the detector and recogniser.
            image.compressToJpeg(imageBounds, 100, fileOutputStream);
        }
        finally {
            // The stream is closed even when compression throws.
            closeSafely(fileOutputStream);
        }
    }

    
    /**
     * Write taken picture data to file, using jpeg format
     * 
     * @param data Byte array
     * @param file File to write the image to
     * 
     * @throws FileNotFoundException File cannot be saved to disk
     * @throws IOException Cannot write data to file
     */
    private void writeCameraByteArrayToFile(byte[] data, File file) throws IOException {
        // Starts as null so the finally block can tell whether the stream was ever opened.
        FileOutputStream fileOutputStream=null;
        try {
            fileOutputStream=new FileOutputStream(file);
            // Writes the whole array in one call; an IOException propagates to the picture
            // thread's catch block.
            fileOutputStream.write(data);
        }
        finally {
            closeSafely(fileOutputStream);
        }
    }

    
    /**
     * Close stream, printing instead of rethrowing exceptions
     * 
     * @param fileOutputStream Stream to close
     */
    public static synchronized void closeSafely(Closeable fileOutputStream) {
        // A null stream is tolerated, which covers a constructor that threw before assignment.
        if(fileOutputStream == null) return;

        // Being static synchronized, this takes the same OcrCameraActivity.class monitor that the
        // OCR passes hold, so a UI thread call waits while any pass is running, while a pass's own
        // call simply re-enters the lock.
        try {
            fileOutputStream.close();
        }
        catch(Exception ex) {
            // Close errors are printed and never rethrown, so they cannot mask an earlier
            // exception.
            ex.printStackTrace();
        }
    }

    
    //####################################################################################################################
    // OCR LOGIC

    /**
     * Detect all valid license plates
     * 
     * @param originalImage Scene
     * 
     * @return Return license plates list
     * 
     * @throws CloneNotSupportedException Cannot copy Scene
     */
    private ArrayList<PossiblePlate> detectLicensePlates(Mat originalImage) throws CloneNotSupportedException {
        // apply top hat on original image
        Mat topHatImage=DetectPlates.applyTopHat(originalImage);

        // detect possible license plates
        return DetectPlates.detectPlatesInScene(originalImage, topHatImage);
    }
    
    
    // A preview pass: reads the last saved frame, detects plates, and recognises the first crop,
    // then the whole frame, adding the first non-empty reading to the list.
    private class LicensePlateOcrThread extends Thread {
        /**
         * Also used as the thread's name, which helps when reading thread dumps.
         */
        private static final String TAG = "LicensePlateOcrThread";
        /**
         * The default handler that was installed when this pass began, so the wrapper can forward
         * to it.
         */
        Thread.UncaughtExceptionHandler exceptionHandler;

        /**
         * Named through the super constructor; started from onPreviewFrame.
         */
        public LicensePlateOcrThread() {
            super(TAG);
        }

        @Override
        public void run() {
        	// The class monitor makes preview and picture passes run one at a time, since both
        	// write the same temp files.
        	synchronized (OcrCameraActivity.class) {
	            // Declared outside the try so the finally block can free them even after an early
	            // return.
	            Mat originalImage=null;
	            ArrayList<PossiblePlate> possiblePlates=null;
	
	            try {
	                // set exception handler to find out thread crashes
	                exceptionHandler=Thread.getDefaultUncaughtExceptionHandler();
	                // Replaces the process-wide default handler: uncaught errors are logged under
	                // TAG and then passed on to the previous handler.
	                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	                    @Override
	                    public void uncaughtException(Thread thread, Throwable ex) {
	                        Log.e(OcrCameraActivity.TAG, ex.getMessage());
	                        exceptionHandler.uncaughtException(thread, ex);
	                    }
	                });
	
	                // Checked before each expensive step, so a finishing activity or an interrupt
	                // stops the pass early.
	                if (isThreadCancelled()) return;
	
	                // Reads the frame that onPreviewFrame wrote just before starting this thread.
	                originalImage=Imgcodecs.imread(getPreviewPhotoFile().getAbsolutePath(), Imgcodecs.IMREAD_COLOR);
	
	                // imread yields an empty Mat when the file is missing or cannot be decoded, so
	                // the pass ends without detecting.
	                if ((originalImage.rows() == 0) || (originalImage.cols() == 0) || (originalImage.empty())) {
	                    DebugLog("Scene.rows() == 0 || Scene.cols() == 0 || Scene.empty()");
	                    return;
	                }
	
	                // The same detector as the picture pass, run on the preview frame.
	                possiblePlates=detectLicensePlates(originalImage);
	
	                // no plate detected
	                if(possiblePlates.size() == 0) {
	
	                    // no plate detected, remove last preview
	                    licensePlateRectanglePoints=null;
	                    // Clears the drawn rectangle so the overlay stops marking a plate that has
	                    // left the frame.
	                    vOverlayView.postInvalidate();
	                    return;
	                }
	
	                // Detection may take long, so cancellation is checked again before
	                // recognition.
	                if (isThreadCancelled()) return;
	
	                
	                // do ocr on license plate cropped image
	                Imgcodecs.imwrite(getLicensePlateFile().getAbsolutePath(), possiblePlates.get(0).imgPlate);
	
	                // The crop is shown in the thumbnail before recognition, whatever the outcome.
	                showPreview(getLicensePlateFile());
	
	                // A JSONException from parsing is caught by the handler below.
	                String sOcrLicense=doOcrOnPlateImageFile(getLicensePlateFile());
	
	                if (TextUtils.isEmpty(sOcrLicense)==false) {
	                    // A good crop reading ends the pass without trying the full frame.
	                    addNewPossiblePlateToListView(sOcrLicense);
	                    return;
	                }
	
	                // Last cancellation check before the slower full-frame attempt.
	                if (isThreadCancelled()) return;
	
	                
	                // do ocr on the whole preview frame
	                Imgcodecs.imwrite(getGrayscalePhotoFile().getAbsolutePath(), originalImage);
	
	                // The full frame is recognised only when the crop gave no text.
	                showPreview(getGrayscalePhotoFile());
	
	                sOcrLicense=doOcrOnPlateImageFile(getGrayscalePhotoFile());
	
	                // Adds the second-attempt reading, if any, then the pass ends.
	                if (TextUtils.isEmpty(sOcrLicense)==false) {
	                    addNewPossiblePlateToListView(sOcrLicense);
	                }
	                
	            }
	            catch(Exception e) {
	                // Errors only end this pass; the next frame can start a new one.
	                e.printStackTrace();
	            }
	            finally {
	                // release memory
	                previewOcrThread=null;
	                // Native memory behind both results is freed on every exit path, including
	                // early returns and caught exceptions.
	                OcrWrapper.free(originalImage);
	                // The detected plates list may still be null here when the pass returned
	                // before detection.
	                OcrWrapper.free(possiblePlates);
	            }
        	}
        }
        
        
        /**
         * Check if current thread is cancelled (activity finishing or destroyed, or thread interrupted)
         * 
         * @return true if cancelled
         */
        public boolean isThreadCancelled() {
            // activity finishing or destroyed
            if (!isActivityRunning()) return true;

            // call to interrupt()
            if (Thread.interrupted()) return true;

            // Note that Thread.interrupted clears the interrupt flag as it reads it, so a single
            // interrupt cancels at the first check that sees it.
            return false;
        }
    }

    
    /**
     * Do Optical Character Recognition on image
     * 
     * @param possiblePlateFile Image to do ocr to
     * 
     * @return Optical Text Recognized
     * 
     * @throws JSONException Recognition result cannot be parsed
     */
    private String doOcrOnPlateImageFile(File possiblePlateFile) throws JSONException {
        // Holds either the first plate string or "" when the recogniser returned nothing.
        String sReturn;

        // The recogniser is expected to return JSON text with a "results" array; a null or empty
        // string means no text.
        String sJson=instance.recognize(possiblePlateFile);
        
        if (TextUtils.isEmpty(sJson)) sReturn=EMPTY_STRING;
        else {
        	// For a reply such as {"results":[{"plate":"AB123"}]} this takes the array and, below,
        	// returns "AB123".
        	JSONArray resultsArray=new JSONObject(sJson).getJSONArray("results");
        	// An empty results array gives "" rather than an index error.
        	if (resultsArray.length() == 0) return EMPTY_STRING;
            JSONObject resultObject=resultsArray.getJSONObject(0);
            // Only the first result is used; getString throws JSONException if it has no "plate"
            // key.
            sReturn=resultObject.getString("plate");
        }
        
        // Returns "" for any empty outcome, which every caller tests with TextUtils.isEmpty.
        return sReturn;
    }

    
	//####################################################################################################################
    // LOGGING
    
    private void DebugLog(CharSequence Message) {
		// Empty or null messages are skipped, since there is nothing to log.
		if (TextUtils.isEmpty(Message)) return;
		// Verbose level, so these messages are normally filtered out of the log.
		Log.v(TAG, Message.toString());
	}
    
}
