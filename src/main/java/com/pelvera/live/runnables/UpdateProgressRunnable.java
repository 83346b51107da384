package com.pelvera.live.runnables;

import android.widget.ProgressBar;

/**
 * Sets a progress bar's progress on the thread that runs it (the UI thread).
 */
public class UpdateProgressRunnable implements Runnable {
	private final ProgressBar progressBar;
	private final int nProgress;

	public UpdateProgressRunnable(ProgressBar progressBar, int nProgress) {
		this.progressBar = progressBar;
		this.nProgress = nProgress;
	}

	@Override
	public void run() {
		progressBar.setProgress(nProgress);
	}
}
