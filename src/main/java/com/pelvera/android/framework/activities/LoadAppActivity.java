/*
 * Shows a splash screen while a NormalLoadAppAsyncTask loads the app, then closes with RESULT_OK
 * once loading is done, or with RESULT_CANCELED after a load error. onCreate uses a video splash
 * if a splash.3gp or splash.mp4 file exists, otherwise a splash image file or the bundled default.
 * It then registers a local broadcast receiver and starts the load task unless a stored task is
 * already marked finished on the app object. The static sendLoadAppMessage and
 * notifyLoadAppFinished post "updateMessages" and "finished" commands to that receiver, which
 * advances the progress text or ends the activity. While a video plays, closing waits for playback
 * to end, coordinated through bLoadFinishedReceived and the shared xoneApp.bLoadAppFinished flag,
 * and errors passed to handleError show a dialog whose dismissal finishes the activity.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.asynctasks.LoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.NormalLoadAppAsyncTask;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.exceptions.LoadAppWizardException;
import com.pelvera.android.framework.exceptions.LoadDatabaseException;
import com.pelvera.android.framework.exceptions.LoadMappingsException;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.gifsupport.GifDrawable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import xone.utils.IntentUtils;

/**
 * 
 * Activity que muestra el splash (imagen o video) mientras se carga la aplicación.
 * Recibe los mensajes de progreso y el aviso de fin de carga por broadcast local.
 * 
 */

public class LoadAppActivity extends Activity implements 
							View.OnClickListener, 
							MediaPlayer.OnPreparedListener, 
							MediaPlayer.OnCompletionListener, 
							MediaPlayer.OnErrorListener{
        
	/**
	 * Bundle keys under which onSaveInstanceState stores the progress text and the progress value
	 * so they survive recreation.
	 */
	private static final String NAME = "loadapp_message";
    private static final String PGVALUE = "pgvalue";
    
    /**
     * Message box currently owned by the activity; getNewMessageBoxDialog dismisses and replaces
     * it, and onDestroy dismisses it.
     */
    private MessageBoxDialog vMessageBoxDialog;
    private ProgressBar vProgressBar;
    private TextView vTextViewMessage;
    private AlertDialog vErrorDialog;
	/**
	 * Non-null once a video splash was chosen and the layout holds the video view, even if no
	 * source could be set; doUpdateMessages and doLoadFinished use it to tell video mode from
	 * image mode.
	 */
	private VideoView vVideoViewSplash;
	private RelativeLayout vSplashLayout;
	/**
	 * Set when the "finished" broadcast arrives, so onCompletion can close the activity when
	 * loading ended while the video was still playing.
	 */
	private boolean bLoadFinishedReceived = false;

	/**
	 * Handles commands posted by sendLoadAppMessage and notifyLoadAppFinished; an intent with no
	 * action, another action, no extras, or an empty or unknown "loadAppCommand" is only logged.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = IntentUtils.SafeGetAction(intent);
            if (TextUtils.isEmpty(action)) {
                Utils.DebugLog("XoneAndroidFramework", "LoadAppActivityReceiver(): Empty action received");
                return;
            }

            // The IntentFilter in registerMessagesReceiver already limits the action, so this is a
            // second guard.
            if (!action.equals("LoadAppActivityReceiver")) {
                Utils.DebugLog("XoneAndroidFramework", "LoadAppActivityReceiver(): Invalid receiver action: " + action);
            } else {
                Bundle b = intent.getExtras();
                if (b == null) {
                    Utils.DebugLog("XoneAndroidFramework", "LoadAppActivityReceiver(): Empty extras received");
                    return;
                }

                final String sCommand = b.getString("loadAppCommand");
                if (TextUtils.isEmpty(sCommand)) {
                    Utils.DebugLog("XoneAndroidFramework", "LoadAppActivityReceiver(): Empty command received");
                    return;
                }

                switch (sCommand) {
                    case "updateMessages":
                        doUpdateMessages(b);
                        break;
                    case "finished":
                        doLoadFinished();
                        break;
                    default:
                        Utils.DebugLog("XoneAndroidFramework", "LoadAppActivityReceiver(): Unknown command received: " + sCommand);
                        break;
                }
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.loadapp);
		
		// Any exception during setup, including an IOException from loadSplashImage, goes to
		// handleError; if it happens before the task block, no load task is started.
		try {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			// Dims whatever lies behind this window to half; blur is requested only on versions
			// before GINGERBREAD_MR1.
			getWindow().getAttributes().dimAmount = 0.5f;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			vSplashLayout =  (RelativeLayout) findViewById(R.id.loadappsplash);
			vProgressBar = (ProgressBar) findViewById(R.id.loadappprogress);
			vTextViewMessage = (TextView) findViewById(R.id.loadappmessage);
			// With a max of 3, each "updateMessages" broadcast adds 1 in doUpdateMessages, so the
			// third message fills the bar and further ones leave it full.
			vProgressBar.setMax(3);
			
			// A video splash takes precedence; the image path runs only when getVideoSplash
			// returns null or empty.
			String videoplash = getVideoSplash();
			
			if (TextUtils.isEmpty(videoplash))
                loadSplashImage();
			else
				loadSplashVideo(videoplash);
			
			final xoneApp app = xoneApp.get();

			// Registered before the task is started so the task's messages and its "finished"
			// notice can reach this instance.
			registerMessagesReceiver();

			LoadAppAsyncTask load;
			// A new load task starts unless one is already stored and bLoadAppFinished is true.
			// finishWithError sets that flag, so after it, a later
			// onCreate starts nothing while a task is still stored.
			if (app.getLoadAppAsyncTask() == null || !app.bLoadAppFinished) {
				load = new NormalLoadAppAsyncTask(this);
                load.execute();
				// Kept on the app object so the task outlives this activity instance across
				// recreation.
				app.setLoadAppAsyncTask(load);
			}
			
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// An empty message is not saved, so a restore leaves the text view untouched; the progress
		// value is always saved.
		CharSequence tmp = vTextViewMessage.getText();
		if (tmp != null){
			String value = tmp.toString();
			if (value.length() > 0)
				savedInstanceState.putString(NAME, value);
		}
		
		savedInstanceState.putInt(PGVALUE, vProgressBar.getProgress());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		String message = savedInstanceState.getString(NAME);
		if (message != null)
			vTextViewMessage.setText(message);
		
		// getInt yields 0 when the key is absent.
		vProgressBar.setProgress(savedInstanceState.getInt(PGVALUE));
		
		xoneApp app = xoneApp.get();
		// The indeterminate spinner is shown whenever a task is stored on the app, finished or
		// not.
		if (app.getLoadAppAsyncTask() != null){			
			setProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	protected void onDestroy() {
        // Dialogs are dismissed and the receiver is removed so later broadcasts never reach a
        // destroyed instance.
        SafeDismissDialog(vErrorDialog);
		SafeDismissDialog(vMessageBoxDialog);
        unregisterMessagesReceiver();
		super.onDestroy();
	}

	/**
	 * Only the skip button, shown by addVideoToLayout, is handled: playback is stopped repeatedly
	 * with a one-second pause until the player reports it is not playing, and an interrupt ends
	 * the loop. The activity closes only if loading has finished; otherwise the later "finished"
	 * broadcast sees the video stopped and closes it.
	 */
	public void onClick(View v) {
		int idv = v.getId();
		if (idv == R.id.loadappskip){
			if (vVideoViewSplash != null)
				while (vVideoViewSplash.isPlaying()){
					vVideoViewSplash.stopPlayback();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			final xoneApp app = xoneApp.get();
			if (app.bLoadAppFinished)
				quitActivity(RESULT_OK);
		}
	}
	
	/**
	 * Nothing to do here; addVideoToLayout already called start().
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The activity closes only if loading already finished. Otherwise the later "finished"
		// broadcast finds the video stopped and closes it.
		final xoneApp app = xoneApp.get();
		// Hides the ended video so the layout behind it shows while loading continues.
		if (vVideoViewSplash != null)
			vVideoViewSplash.setVisibility(View.GONE);
		if (bLoadFinishedReceived || app.bLoadAppFinished) {
			// Records completion on the shared flag when only the broadcast had been seen.
			app.bLoadAppFinished = true;
			quitActivity(RESULT_OK);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false means the error is not consumed, so the completion path still runs and
		// onCompletion closes the activity with RESULT_OK once loading has finished.
		return false;
	}

    /**
     * Failures are only printed; the activity then runs without progress updates or the "finished"
     * notice.
     */
    private void registerMessagesReceiver() {
        try {
            IntentFilter filter = new IntentFilter("LoadAppActivityReceiver");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterMessagesReceiver() {
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null is ignored. The title depends on the exception type, defaulting to R.string.error, and
     * an empty message falls back to Utils.getThrowableMessage; for example, a
     * LoadDatabaseException with a null message gets the erroropeningdatabase title and the
     * fallback text. Both buttons dismiss the dialog, and the dismiss listener then calls
     * finishWithError, so leaving the dialog in any of these ways ends the activity.
     */
    public void handleError(Throwable throwable) {
		if (throwable == null)
			return;
		
		String message = null;
		
		DialogInterface.OnClickListener dialogOKOnClick = new LoadAppOnPositiveButtonClicked();
		int nTitleResId = R.string.error;
		message = throwable.getMessage();
		
		if (throwable instanceof LoadMappingsException) {
			nTitleResId = R.string.errorloadingmappings;
			message = throwable.getMessage();
		} else if (throwable instanceof LoadAppWizardException){
			nTitleResId = R.string.errorloadingappwizard;
			message = throwable.getMessage();
		}
		else if (throwable instanceof LoadDatabaseException){
			nTitleResId = R.string.erroropeningdatabase;
			message = throwable.getMessage();
		} 
		
		if (TextUtils.isEmpty(message))
			message = Utils.getThrowableMessage(throwable);
		
		// The full stack trace becomes the bug report body sent by the neutral button.
		String sBugReport = Utils.getThrowableFullStackTrace(throwable);
		
		AlertDialog.Builder ad = XoneBaseActivity.getErrorDialogBuilder(this, null, message, dialogOKOnClick);
		ad.setTitle(nTitleResId);
		
		ad.setNeutralButton(R.string.send_bug_report, new LoadAppOnNeutralButtonClicked(this, message, sBugReport));
		
		vErrorDialog = ad.create();
		vErrorDialog.setOwnerActivity(this);
		vErrorDialog.setOnDismissListener(new LoadAppOnDismissListener(this));
		vErrorDialog.show();
		
		// Looked up after show(), because the dialog's content views exist only once it has been
		// created.
		TextView messageView = (TextView) vErrorDialog.findViewById(android.R.id.message);
	    if(messageView != null)
	        messageView.setTypeface(getDefaultTypeface());
	}

	private void finishWithError(DialogInterface dialog){
		if(dialog != null) dialog.dismiss();
		// The result is set before finish() so the launching activity receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
		xoneApp.get().bLoadAppFinished = true;
	}
	
	private void loadSplashVideo(String videoFile){
		// Drops the background image, hides the progress views (doUpdateMessages also ignores
		// messages in video mode) and stretches the layout to fill the screen.
		vSplashLayout.setBackgroundDrawable(null);
		vProgressBar.setVisibility(View.INVISIBLE);
		vTextViewMessage.setVisibility(View.INVISIBLE);
		ViewGroup.LayoutParams lp = vSplashLayout.getLayoutParams();
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		addVideoToLayout(videoFile);
	}
	
	/**
	 * An empty file or an undecodable bitmap raises IOException, which onCreate passes to
	 * handleError. The GIF check is on the lower-cased path, so "SPLASH.GIF" is also treated as
	 * animated.
	 */
	private void loadSplashImage() throws IOException {
		File vSplashFile = findSplashImage();
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = 0;

		if (vSplashFile == null)
			setSplashDrawable(width, getResources().getDrawable(R.drawable.default_splash));
		else{
			final long lSplashLength = vSplashFile.length();
			if (lSplashLength <= 0){
				throw new IOException("Cannot load splash image " + vSplashFile.getAbsolutePath() + ", file size is " + lSplashLength + " bytes");
			}
			if (vSplashFile.getAbsolutePath().toLowerCase(Locale.US).endsWith(".gif")){
				GifDrawable gd = new GifDrawable(vSplashFile);
				gd.setSize(width, height);
				setSplashDrawable(width, gd);
				// Drawable.setVisible with restart set to true asks the animation to start from
				// its first frame.
				gd.setVisible(true, true);
			}
			else{
				Bitmap bitmap = PicturesUtils.getPicture(vSplashFile, width, height, false);
				if (bitmap == null)
					throw new IOException("Cannot obtain bitmap from file " + vSplashFile.getAbsolutePath());
				else
					setSplashDrawable(width, new BitmapDrawable(bitmap));
			}
		}
	}

	/**
	 * Candidates are tried in the order jpg, png, gif, bmp, and the first existing file wins; null
	 * makes loadSplashImage use R.drawable.default_splash.
	 */
	private File findSplashImage() {
        xoneApp app = xoneApp.get();
        
		String sAppName = app.getAppName();
	    String sPath = app.getExecutionPath();
	    
		File vSplashFile = getFile(Utils.getAbsolutePath(sAppName, sPath, "./splash.jpg"));
		if (vSplashFile != null) return vSplashFile;
	    
		vSplashFile = getFile(Utils.getAbsolutePath(sAppName, sPath, "./splash.png"));
		if (vSplashFile != null) return vSplashFile;

		vSplashFile = getFile(Utils.getAbsolutePath(sAppName, sPath, "./splash.gif"));
		if (vSplashFile != null) return vSplashFile;

		vSplashFile = getFile(Utils.getAbsolutePath(sAppName, sPath, "./splash.bmp", true));
		if (vSplashFile != null) return vSplashFile;
	    
		return null;
	}

	/**
	 * Returns a File only for a non-empty name that exists on disk, otherwise null.
	 */
	private File getFile(String filename){
		File file = null;
		if (!TextUtils.isEmpty(filename)) {
			file = new File(filename);
			if (file.exists()) return file;
		}
		return null;
	}
	
	/**
	 * For a BitmapDrawable the layout takes the bitmap's pixel height, e.g. a 1920-pixel-high
	 * bitmap gives a 1920-pixel layout at screen width; any other drawable gets WRAP_CONTENT.
	 */
	private void setSplashDrawable(int width, Drawable drawable) {
		int height = (drawable instanceof BitmapDrawable) ? ((BitmapDrawable)drawable).getBitmap().getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
		vSplashLayout.setBackgroundDrawable(drawable);
		ViewGroup.LayoutParams lp = vSplashLayout.getLayoutParams();
		lp.width = width;
		lp.height = height;
		vSplashLayout.setLayoutParams(lp);
	}
	
    /**
     * When getOnlineUri returns a URI the video is streamed; otherwise the string is a local path
     * that must exist. If it doesn't, the method returns before starting or showing the skip
     * button, with vVideoViewSplash already set, so doLoadFinished sees it not playing and closes
     * at once.
     */
    private void addVideoToLayout(String videofile) {
    	if (TextUtils.isEmpty(videofile)) return;
        vVideoViewSplash = (VideoView) findViewById(R.id.loadappvideo);
        if (vVideoViewSplash == null) return;
        
		Uri uri = FrameworkUtils.getOnlineUri(videofile);
        if (uri == null){
        	final File file = new File(videofile);
        	if (!file.exists()) return;
        	vVideoViewSplash.setVideoPath(videofile);
        }
        else
            vVideoViewSplash.setVideoURI(uri);
        
        // A null controller means no on-screen playback controls.
        vVideoViewSplash.setMediaController(null);
        vVideoViewSplash.setOnPreparedListener(this);
        vVideoViewSplash.setOnCompletionListener(this);
        vVideoViewSplash.setOnErrorListener(this);

        Button skipbtn = (Button) findViewById(R.id.loadappskip);
        if (skipbtn != null){
        	skipbtn.setVisibility(View.VISIBLE);
        	skipbtn.setOnClickListener(this);
        }
        
        vVideoViewSplash.requestFocus();
        vVideoViewSplash.setVisibility(View.VISIBLE);
        vVideoViewSplash.start();
    }
    
    /**
     * Looks in the execution path for splash.3gp, then splash.mp4, then in an app folder on
     * external storage in the same order; null sends onCreate to the image splash.
     */
    private String getVideoSplash(){
    	xoneApp app = xoneApp.get();
    	
    	File file = new File(app.getExecutionPath(), "splash.3gp");
		if (file.exists() && file.isFile()) return file.getAbsolutePath();

		file = new File(app.getExecutionPath(), "splash.mp4");
		if (file.exists() && file.isFile()) return file.getAbsolutePath();

		file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/app_" + app.getAppName(), "splash.3gp");
		if (!file.exists())
			file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/app_" + app.getAppName(), "splash.mp4");
		if (!file.exists()) return null;

    	return file.getAbsolutePath();
    }
    
	/**
	 * Cierra la Activity con el resultado proporcionado y llama a 
	 * <i>onActivityResult(int requestCode, int resultCode, Intent data)</i>
	 * @param resultCode
	 */
	
	public void quitActivity( int resultCode )
	{
		// The result must be set before finish() for the caller to receive it.
		setResult(resultCode);
		finish();
	}
		
	/**
	 * Function that returns the target activity to load when loading a new Activity 
	 * that extends the LoadAppActivity
	 * @return
	 */
	public static Intent getTargetLoadApp() {
		// The orientation match is exact and case-sensitive, so "Portrait" or any other value
		// falls back to the base LoadAppActivity, as does an empty value.
		Intent loadAppActivityIntent = null;
		
		xoneApp app = xoneApp.get();
		String sOrientation = app.getScreenOrientation();
		
		loadAppActivityIntent = new Intent(Intent.ACTION_MAIN);

		if (TextUtils.isEmpty(sOrientation))
			loadAppActivityIntent.setClass(app, com.pelvera.android.framework.activities.LoadAppActivity.class);
		else if (sOrientation.compareTo("portrait") == 0)
			loadAppActivityIntent.setClass(app, com.pelvera.android.framework.activities.LoadAppActivityPortrait.class);
		else if (sOrientation.compareTo("landscape") == 0)
			loadAppActivityIntent.setClass(app, com.pelvera.android.framework.activities.LoadAppActivityLandscape.class);
    	else
    		loadAppActivityIntent.setClass(app, com.pelvera.android.framework.activities.LoadAppActivity.class);
		
		return loadAppActivityIntent;
	}
	
	/**
     * 
     * Oculta el ProgressBar y <i>textview</i> interno
     * 
     */
	
	public void hideProgressViews(){		
		// Callable from any thread; off the UI thread the change is posted, so the views may still
		// be visible when this returns.
		if (Utils.isUiThread()) {
			vProgressBar.setVisibility(View.GONE);
			vTextViewMessage.setVisibility(View.GONE);
		}
		else 
			runOnUiThread(new Runnable(){
				public void run(){
					vProgressBar.setVisibility(View.GONE);
					vTextViewMessage.setVisibility(View.GONE);			
				}
			});
	}
	
	/**
     * 
     * Muestra el ProgressBar y <i>textview</i> interno
     * 
     */
	
	public void showProgressViews(){
		// Same threading rule as hideProgressViews.
		if (Utils.isUiThread()) {
			vProgressBar.setVisibility(View.VISIBLE);
			vTextViewMessage.setVisibility(View.VISIBLE);
		} 
		else 
			runOnUiThread(new Runnable(){
				public void run(){
					vProgressBar.setVisibility(View.VISIBLE);
					vTextViewMessage.setVisibility(View.VISIBLE);					
				}
			});
	}

	/**
	 * Like the progress methods, runs directly on the UI thread and posts otherwise.
	 */
	public void hideSplash(){
		if (Utils.isUiThread())
			vSplashLayout.setVisibility(View.GONE);
		else
			runOnUiThread(new Runnable(){
				public void run(){
					vSplashLayout.setVisibility(View.GONE);
				}
			});
	}
	
	public void showSplash(){
		if (Utils.isUiThread())
			vSplashLayout.setVisibility(View.VISIBLE);
		else
			runOnUiThread(new Runnable(){
				public void run(){
					vSplashLayout.setVisibility(View.VISIBLE);
				}
			});
	}
	
	/**
	 * 
	 * @param nOptions
	 * @param sTitle
	 * @param sMessage
	 * @param settings
	 * 
	 * Permite mostrar un message box desde un Hilo que no sea 
	 * la aplicación central de la actividad
	 */
	
	public void showMessageBox(int nOptions, String sTitle, String sMessage, SoundManagerSettings settings){
		// The local variable shadows the field, but getNewMessageBoxDialog stores the same object
		// in the field, so onDestroy can still dismiss it.
		if (Utils.isUiThread()){
			MessageBoxDialog vMessageBoxDialog = getNewMessageBoxDialog();
			
	        vMessageBoxDialog.refresh(nOptions, false, settings, sTitle, sMessage);
			vMessageBoxDialog.show();
		} else 
			runOnUiThread(new ShowMessageBoxRunnable(this, nOptions, sTitle, sMessage, settings));
	}	
	
	/**
	 * Dismissing the previous box first keeps at most one message box tracked and showing from
	 * this activity.
	 */
	private MessageBoxDialog getNewMessageBoxDialog(){
		LoadAppActivity.SafeDismissDialog(vMessageBoxDialog);
		vMessageBoxDialog = new MessageBoxDialog(this);
		return vMessageBoxDialog;
	}
	
	/**
	 * Dismissal errors are printed and swallowed, so onDestroy and getNewMessageBoxDialog
	 * continue.
	 */
	private static void SafeDismissDialog(Dialog dialog){
    	if (dialog == null) return;
    	try {
	        if (dialog.isShowing()) 
	        	dialog.dismiss();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Before JELLY_BEAN_MR1 this always returns false, so the weak-reference helpers can then only
	 * detect a collected activity.
	 */
	public boolean isDestroyedCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
        	return isDestroyed();
        else
        	return false;
    }
	
	/**
	 * Applied to the error dialog's message text in handleError.
	 */
	public Typeface getDefaultTypeface(){
		return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
	}

	/*
	PRIVATE CLASS IMPLEMENTATIONS
	 */
	
	private static class LoadAppOnPositiveButtonClicked implements DialogInterface.OnClickListener{
		/**
		 * Dismissing here triggers LoadAppOnDismissListener, which finishes the activity with
		 * RESULT_CANCELED.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Hands the message and stack trace to SendBugReportListener and then dismisses, which also
	 * ends the activity through the dismiss listener.
	 */
	private static class LoadAppOnNeutralButtonClicked implements DialogInterface.OnClickListener {
		private final SendBugReportListener sendBugReportListener;

		private LoadAppOnNeutralButtonClicked(Activity activity, CharSequence message, CharSequence bugReport){
			sendBugReportListener = new SendBugReportListener(activity, message, bugReport);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			sendBugReportListener.onClick(dialog, which);
			dialog.dismiss();
		}
	}
	
	private static class LoadAppOnDismissListener implements DialogInterface.OnDismissListener {
		/**
		 * A weak reference keeps the dialog from holding the activity; nothing happens if the
		 * activity was collected or is already destroyed.
		 */
		private final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity;

		private LoadAppOnDismissListener(LoadAppActivity activity){
			weakReferenceLoadAppActivity = new WeakReference<>(activity);
		}
		
		private LoadAppActivity getActivity(){
			LoadAppActivity activity = weakReferenceLoadAppActivity.get();
			if (activity == null) return null;
			if (activity.isDestroyedCompat()) return null;
			return activity;
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			LoadAppActivity activity = getActivity();
			if (activity == null) return;
			activity.finishWithError(dialog);
		}
	}
	
	private static class ShowMessageBoxRunnable implements Runnable {
		/**
		 * Arguments are captured when posted; the weak reference lets a pending runnable skip a
		 * collected or destroyed activity instead of showing a box on it.
		 */
		private final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity;
		private final int nOptions;
		private final CharSequence sTitle;
		private final CharSequence sMessage;
		private final SoundManagerSettings settings;
		
		private ShowMessageBoxRunnable(LoadAppActivity activity, int nOptions, String sTitle, String sMessage, SoundManagerSettings settings){
			weakReferenceLoadAppActivity = new WeakReference<>(activity);
			this.nOptions = nOptions;
			this.sTitle = sTitle;
			this.sMessage = sMessage;
			this.settings = settings;
		}
		
		private LoadAppActivity getActivity(){
			LoadAppActivity activity = weakReferenceLoadAppActivity.get();
			if (activity == null) return null;
			if (activity.isDestroyedCompat()) return null;
			return activity;
		}
		
		@Override
		public void run() {
			LoadAppActivity activity = getActivity();
			if (activity == null) return;
			MessageBoxDialog vMessageBoxDialog = activity.getNewMessageBoxDialog();
	        vMessageBoxDialog.refresh(nOptions, false, settings, sTitle, sMessage);
			vMessageBoxDialog.show();
		}
	};

    /**
     * Uses the application context so the load task can call it without an activity reference;
     * delivery is asynchronous, and when no LoadAppActivity is registered nobody receives it.
     */
    public static void notifyLoadAppFinished() {
        Intent i = new Intent("LoadAppActivityReceiver");
        i.putExtra("loadAppCommand", "finished");
        LocalBroadcastManager.getInstance(xoneApp.getContext()).sendBroadcast(i);
    }

    /**
     * doUpdateMessages uses the id only when it is positive and otherwise reads a "textValue"
     * extra that this method never sets, so sendLoadAppMessage(0) is logged as empty and ignored.
     */
    public static void sendLoadAppMessage(int textResourceId) {
        Intent i = new Intent("LoadAppActivityReceiver");
        i.putExtra("loadAppCommand", "updateMessages");
        i.putExtra("textResourceId", textResourceId);
        LocalBroadcastManager.getInstance(xoneApp.getContext()).sendBroadcast(i);
    }

    private void doUpdateMessages(Bundle b) {
        // Aqui se reciben los mensajes de progreso broadcasteados al receiver
        if (vVideoViewSplash != null) return;

        int textResourceId = b.getInt("textResourceId", 0);
        CharSequence message;
        if (textResourceId > 0)
            message = getApplicationContext().getResources().getText(textResourceId);
        else
            message = b.getCharSequence("textValue");

        if (TextUtils.isEmpty(message)) {
            Utils.DebugLog("XoneAndroidFramework", "LoadAppActivity.doUpdateMessages(): Empty text received");
            return;
        }

        // For example, the third accepted message takes the progress from 2 to 3, the maximum set
        // in onCreate.
        if (vProgressBar != null) vProgressBar.incrementProgressBy(1);
        if (vTextViewMessage != null) vTextViewMessage.setText(message);
    }

    private void doLoadFinished() {
        // Aviso de fin de carga; si el video de splash sigue reproduciendose se espera a que acabe
        bLoadFinishedReceived = true;
        if (vVideoViewSplash == null)
            quitActivity(RESULT_OK);
        else if (!vVideoViewSplash.isPlaying())
            quitActivity(RESULT_OK);
    }
}
