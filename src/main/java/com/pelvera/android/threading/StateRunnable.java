package com.pelvera.android.threading;

/**
 * Permite encapsular la ejecución de un Runnable de forma controlada,para emular comportamiento
 * sincrónico viéndolo desde el exterior, mientras es ejecutado de forma interna como un Thread u otro Runnable por parte de un medio
 * externo
 *
 */
public class StateRunnable<T> implements Runnable {

  //Lógica a ejecutar y marca que indica si ya ha terminado
  private RunnableWithException<T> runnable;

  private volatile boolean bFinished;

  //Última causal de fallo, null si no falló
  private Exception lastException;

  public StateRunnable(final RunnableWithException<T> runnable) {

    if (runnable == null)
      throw new NullPointerException("runnable == null");

    this.runnable = runnable;
    bFinished = false;
  }

  @Override
  public void run() {
    // The flag is reset so the instance can be run again. lastException is not cleared, so an
    // earlier failure stays visible.
    bFinished = false;
    try {
      runnable.run();
    } catch (Exception ex) {
      //Error durante la ejecución de la clase
      lastException = ex;
    }
    // The flag is also set after a caught exception, so waiters return on failure too.
    bFinished = true;
  }

  public boolean isFinished() {
    return bFinished;
  }

  /**
   * Método auxiliar para poder esperar a que termine el thread con el thread de ejecución
   */
  public void blockThreadUntilFinished() throws InterruptedException {
    // Polls every 100 ms. Callers should check getException afterwards, because a failed run also
    // counts as finished.
    while (!isFinished())
      Thread.sleep(100);
  }

  public Exception getException() {
    return lastException;
  }

  public T getResult() {
    return runnable.getResult();
  }
}
