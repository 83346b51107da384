/*
 * Runs Google sign-in synchronously. getResult builds a client that requests email, signs out,
 * registers this object with the activity as a result callback and launches the sign-in intent. It
 * then polls every 200 ms until onActivityResult stores the task and sets the finished flag.
 * Afterwards it unregisters, drops the activity reference and returns the account, so an instance
 * serves one sign-in.
 */
package xone.runtime.callbacks;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;

public class XOneGoogleSignInCallback implements IStartActivityForResultCallback
{
	private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 5001;
	private IStartActivityForResult activity;
	private Task<GoogleSignInAccount> task;
	/**
	 * Volatile, so the polling thread sees the write made on the thread that delivers the activity
	 * result.
	 */
	private volatile boolean bFinished;

	public XOneGoogleSignInCallback(IStartActivityForResult _activity)
	{
		activity = _activity;
	}

	@Override
	public void onActivityResult(int requestCode, Intent data)
	{
		task = GoogleSignIn.getSignedInAccountFromIntent(data);
		// Set after task is assigned, so the loop never reads a null task once it sees the flag.
		bFinished = true;
	}

	/**
	 * Prompts the user for their Google account.
	 */
	public GoogleSignInAccount getResult() throws InterruptedException
	{
		bFinished = false;
		GoogleSignInOptions.Builder oGSIOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		oGSIOptionsBuilder.requestEmail();
		GoogleSignInOptions oGoogleSignInOptions = oGSIOptionsBuilder.build();
		GoogleSignInClient oGoogleSignInClient = GoogleSignIn.getClient(((Context) activity).getApplicationContext(), oGoogleSignInOptions);

		// Sign out any previously signed-in account before prompting
		oGoogleSignInClient.signOut();
		Intent signInIntent = oGoogleSignInClient.getSignInIntent();

		activity.addStartActivityForResultCallback(this);
		activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE);
		// The loop blocks the calling thread, so getResult must run on a thread other than the one
		// that calls onActivityResult.
		while (!bFinished)
			Thread.sleep(200);
		activity.removeStartActivityForResultCallback(this);
		activity = null;
		// Task.getResult throws if the sign-in task did not succeed.
		return task.getResult();
	}

	@Override
	public int getRequestCode()
	{
		return GOOGLE_SIGN_IN_REQUEST_CODE;
	}
}
