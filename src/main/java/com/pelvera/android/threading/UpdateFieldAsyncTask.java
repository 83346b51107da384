package com.pelvera.android.threading;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Task de actualización de campo
 */
public class UpdateFieldAsyncTask extends AsyncTask<Void, Void, Exception> {
  private static final String TAG = "UpdateFieldAsyncTask";

  private boolean bIsFinished;
  private Callback callback;

  public UpdateFieldAsyncTask(final Callback callback) {

    if (callback == null) throw new NullPointerException("callback == null");

    this.callback = callback;
    bIsFinished = false;
  }

  @Override
  protected Exception doInBackground(Void... params) {

    // The name stays on the pooled thread after this task ends.
    Thread.currentThread().setName("UpdateFieldAsyncTask");

    try {
      callback.update();
    } catch (Exception ex) {
      return ex;
    }

    return null;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // init runs on the thread that starts the task. A failure there is only printed, and the
    // update still runs.
    try {
      callback.init();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  protected void onPostExecute(Exception ex) {

    if (ex == null) {

      // A failure in onSuccessfulUpdate also goes to onError, so onError receives failures from
      // both steps.
      try {

        callback.onSuccessfulUpdate();

      } catch (Exception exSuccess) {
        callback.onError(exSuccess);
      }
    } else
      callback.onError(ex);

    callback.onFinished();
    bIsFinished = true;
  }

  /**
   * An AsyncTask can run only once, so a second call to run or runSerial throws
   * IllegalStateException.
   */
  public void run() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // From Honeycomb on, plain execute() is serial, so the thread pool is requested explicitly
      // to allow parallel runs.
      executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      execute();
    }
  }

  public void runSerial() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Queues behind every other task on the shared serial executor.
      executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    } else {
      execute();
    }
  }

  @SuppressWarnings("WeakerAccess")
  public boolean isFinished() {
    return bIsFinished;
  }

  /**
   * Defina clases callback para implementación de la ejecución.
   */
  public static abstract class Callback {
    /**
     * Para inicializar recursos
     */
    public void init() throws Exception {
    }

    /**
     * Para dispararse luego de errores
     */
    public abstract void onError(Exception ex);

    /**
     * Para inicializar la actualización del campo
     */
    public abstract void update() throws Exception;

    /**
     * Para realizar lógica luego de inicializada la secuencia de actualización del campo
     * definido en {@link Callback#update}
     */
    public abstract void onSuccessfulUpdate() throws Exception;

    /**
     * Para cerrar recursos
     */
    @SuppressWarnings("EmptyMethod")
    public void onFinished() {
    }
  }
}
