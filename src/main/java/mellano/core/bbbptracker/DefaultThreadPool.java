/*
 * Runs submitted tasks on a cached thread pool that initialize creates and shutdown stops, so
 * initialize must come before run. When the surefire debug property is present at class load, run
 * keeps each task's future so awaitTaskCompletion can block until those tasks finish. Failed or
 * interrupted waits are printed and do not stop the loop.
 */
package mellano.core.bbbptracker;

import mellano.core.config.CNodeAccessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Default Thread Pool.
 * <p/>
 * When the maven.surefire.debug system property is defined, the futures of submitted tasks are
 * kept so that their completion can be awaited with awaitTaskCompletion.
 */
public class DefaultThreadPool implements ThreadPool {

  private static boolean isTestMode;
  private ExecutorService executorService;
  private List<Future<?>> futures;

  static {
    isTestMode = System.getProperties().containsKey("maven.surefire.debug");
  }

  @Override
  public void initialize(CNodeAccessor nodeAccessor) {
    futures = new ArrayList<Future<?>>();
    executorService = Executors.newCachedThreadPool();
  }

  @Override
  public void shutdown() {
    executorService.shutdownNow();
  }

  @Override
  public void run(Runnable runnable) {
    Future<?> future = executorService.submit(runnable);
    if (isTestMode) {
      futures.add(future);
    }
  }

  void awaitTaskCompletion() {
    Iterator<Future<?>> it = futures.iterator();
    while (it.hasNext()) {
      Future<?> next = it.next();
      try {
        next.get();
      } catch (InterruptedException | ExecutionException e) {
        e.printStackTrace();
      }
      // Each future is removed after its wait, even a failed one, so a later call waits only on
      // tasks submitted since.
      it.remove();
    }
  }
}
