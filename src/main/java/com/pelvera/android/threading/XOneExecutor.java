package com.pelvera.android.threading;

import com.pelvera.android.utils.ExceptionUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each executor is created on its first request and then reused. Nothing here shuts them down.
 */
public class XOneExecutor {
  private static ExecutorService mainThreadExecutor;
  private static ExecutorService accountManagerExecutor;
  private static ExecutorService liveExecutorService;
  private static ThreadPoolExecutor viewDispatcherExecutorInstance;
  private static ScheduledExecutorService executeActionAfterDelayExecutor;
  private static CustomSerialExecutor innerMessageBoxExecutor;
  private static CustomSerialExecutor createTabsExecutor;
  private static CustomSerialExecutor backgroundViewLoaderExecutor;

  private XOneExecutor() {
  }

  /**
   * Permite crear acciones que deben corresponderse con el master thread de la aplicación y
   * espera hasta que esté finalizado para devolver el resultado de la ejecución correspondiente
   * @param callable La instancia con la logica a ejecutar dentro del thread prinicipal y que
   *                 opcionalmente puede tener algún valor de retorno
   * @param <T> La clase del valor de salida
   * @return El valor de salida o null si no hay
   */
  public static <T> T runOnUiThreadAndWait(final Callable<T> callable) {
    final Future<T> futureValue = runOnUiThread(callable);
    try {
      // Blocks until the main looper runs the task. Calling this on the main thread would wait
      // forever, because the task is queued behind the current one.
      return futureValue.get();
    } catch (Exception ex) {
      // The ExecutionException wrapping the task's failure, or an InterruptedException, is passed
      // to throwUnchecked.
      throw ExceptionUtils.throwUnchecked(ex);
    }
  }

  public static <T> Future<T> runOnUiThread(final Callable<T> callable) {
    return getMainThreadExecutor().submit(callable);
  }

  public static void runOnUiThreadAndWait(final Runnable runnable) {
    final Future<?> futureValue = runOnUiThread(runnable);
    try {
      futureValue.get();
    } catch (Exception ex) {
      throw ExceptionUtils.throwUnchecked(ex);
    }
  }

  /**
   * Encola el runnable para ejecutarlo en el thread de UI de la aplicación.
   * @return El futuro de la ejecución, cuyo valor es null al no retornar objetos
   */
  public static <T> Future<?> runOnUiThread(final Runnable runnable) {
    return getMainThreadExecutor().submit(runnable);
  }

  public static synchronized ExecutorService getMainThreadExecutor() {
    if (mainThreadExecutor != null)
      return mainThreadExecutor;

    mainThreadExecutor = new MainHandlerExecutorService();
    return mainThreadExecutor;
  }

  public static synchronized ExecutorService getAccountManagerExecutor() {
    if (accountManagerExecutor != null)
      return accountManagerExecutor;

    // A single thread, so account manager calls run one at a time in submission order.
    accountManagerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable);
        thread.setName("ScriptAccountManager");
        return thread;
      }
    });

    return accountManagerExecutor;
  }

  public static synchronized ThreadPoolExecutor getViewDispatcherExecutor() {
    if (viewDispatcherExecutorInstance != null)
      return viewDispatcherExecutorInstance;

    // Twenty core threads take tasks first, then the 128-slot queue fills, then threads grow to
    // 128. The 257th concurrent task, beyond 128 running and 128 queued, is rejected with
    // RejectedExecutionException.
    int maxThreads = 128;

    final int N_CORE_POOL_SIZE = 20;

    LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(maxThreads);

    // Threads above the 20 core threads exit after one idle second.
    viewDispatcherExecutorInstance = new ThreadPoolExecutor(N_CORE_POOL_SIZE, maxThreads, 1,
        TimeUnit.SECONDS, queue, new ViewDispatcherThreadFactory());

    return viewDispatcherExecutorInstance;
  }

  /**
   * Each getter holds its own serial executor, so message boxes, tab creation and background view
   * loading never share a queue.
   */
  public static synchronized CustomSerialExecutor getInnerMessageBoxExecutor() {

    if (innerMessageBoxExecutor == null)
      innerMessageBoxExecutor = new CustomSerialExecutor();

    return innerMessageBoxExecutor;
  }

  public static synchronized ScheduledExecutorService getExecuteActionAfterDelayExecutor() {

    if (executeActionAfterDelayExecutor == null)
      executeActionAfterDelayExecutor =
          Executors.newScheduledThreadPool(1, new ExecuteActionAfterDelayThreadFactory());

    return executeActionAfterDelayExecutor;
  }

  public static synchronized ExecutorService getLiveExecutorService() {
    if (liveExecutorService == null)
      liveExecutorService = Executors.newFixedThreadPool(5);

    return liveExecutorService;
  }

  public static synchronized CustomSerialExecutor getBackgroundViewLoaderExecutor() {
    if (backgroundViewLoaderExecutor == null)
      backgroundViewLoaderExecutor = new CustomSerialExecutor();
    return backgroundViewLoaderExecutor;
  }


  public static synchronized Executor getCreateTabsExecutor() {
    if (createTabsExecutor == null)
      createTabsExecutor = new CustomSerialExecutor();
    return createTabsExecutor;
  }
}
