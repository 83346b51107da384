/*
 * Lets a task that may throw store a value with setResult for callers to read through getResult;
 * it is null until set.
 */
package com.pelvera.android.threading;

public abstract class RunnableWithException<T> {

  private T resultValue;

  public abstract void run() throws Exception;

  public final T getResult() {
    return resultValue;
  }

  public final void setResult(T resultValue) {
    this.resultValue = resultValue;
  }
}
