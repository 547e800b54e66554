/*
 * Runs Runnables either on a fixed set of worker threads that take them from a shared blocking
 * queue, or on the main thread when the executor has no workers. Each task is wrapped in a
 * PooledTask drawn from a static pool of 100. The wrapper goes back to the pool after it runs for
 * async calls, or after the caller's await for executeAndWait. The first construction sets up the
 * pool, a main-thread Handler and the zero-thread default executor that execute uses, so a
 * TaskExecutor must exist before the static methods are called.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pools;

import java.util.concurrent.LinkedBlockingQueue;

public class TaskExecutor implements Runnable {

  /**
   * Holds only PooledTask objects; both run and the main-thread path cast what they take from it.
   */
  private LinkedBlockingQueue queue;
  /**
   * Null when the executor is built with zero threads, which makes enqueue post tasks to the main
   * thread.
   */
  private Thread[] workers;
  private static Pools.SynchronizedPool<PooledTask> taskPool;
  private static TaskExecutor defaultExecutor;
  private static Handler mainHandler;

  public TaskExecutor(int numThreads) {
    initialize(numThreads, true);
  }

  public TaskExecutor(int numThreads, boolean autoStart) {
    initialize(numThreads, autoStart);
  }

  private void initialize(int numThreads, boolean autoStart) {
    queue = new LinkedBlockingQueue<>();
    if (numThreads > 0) {
      workers = new Thread[numThreads];
      for (int i = 0; i < workers.length; i++) {
        workers[i] = new Thread(this);
        if (autoStart) {
          workers[i].start();
        }
      }
    }
    synchronized (TaskExecutor.class) {
      if (taskPool == null) {
        // The pool's capacity and its prefill are both 100. Acquiring from an empty pool gives
        // null, and releasing into a full pool drops the task.
        taskPool = new Pools.SynchronizedPool<>(100);
        for (int i = 0; i < 100; i++) {
          taskPool.release(new PooledTask());
        }
      }
      if (mainHandler == null) {
        // Handler is set first so the nested construction below does not recurse.
        mainHandler = new Handler(Looper.getMainLooper());
        defaultExecutor = new TaskExecutor(0);
      }
    }
  }

  /**
   * Meant for executors built with autoStart false. It must be called once, and only when the
   * executor has workers.
   */
  public void start() {
    startWorkers();
  }

  private void startWorkers() {
    for (Thread worker : workers) {
      worker.start();
    }
  }

  @Override
  public void run() {
    Throwable error;
    while (true) {
      PooledTask task = null;
      boolean reusable = false;
      try {
        // Blocks until a task arrives. An interrupt ends this worker for good.
        task = (PooledTask) queue.take();
        reusable = task.reusable;
        task.runTask();
        error = null;
      } catch (InterruptedException ex) {
        ex.printStackTrace();
        return;
      } catch (Throwable t) {
        error = t;
      }
      if (error != null) {
        error.printStackTrace();
      }
      // Non-reusable tasks come from executeAndWait, whose caller recycles them after await
      // returns, and may obtain it again at once: so the flag is read before the task runs.
      if (reusable) {
        recycle(task);
      }
    }
  }

  /**
   * The delay is in milliseconds on the main-thread handler. The task is queued only after the
   * delay, so queue waiting comes on top of it.
   */
  public static void executeDelayed(final TaskExecutor executor, int delay, final Runnable task) {
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        TaskExecutor.executeAsync(executor, task);
      }
    }, delay);
  }

  public static void executeAsync(TaskExecutor executor, Runnable task) {
    PooledTask pooledTask = obtainTask(executor, task);
    pooledTask.reusable = true;
    pooledTask.submit();
  }

  /**
   * Blocks the calling thread until the task finishes, then returns the wrapper to the pool.
   */
  public static void executeAndWait(TaskExecutor executor, Runnable task) {
    PooledTask pooledTask = obtainTask(executor, task);
    pooledTask.reusable = false;
    pooledTask.submit();
    pooledTask.await();
    recycle(pooledTask);
  }

  public static void execute(Runnable task) {
    executeAsync(defaultExecutor, task);
  }

  private boolean dequeue(PooledTask task) {
    return queue.remove(task);
  }

  private PooledTask enqueue(PooledTask task) {
    queue.add(task);
    // Without worker threads, tasks run on the main thread.
    if (workers == null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // Takes the oldest queued task, which may not be the one just added. Each add posts
          // once, so there is one post per task. A task cancelled out of the queue leaves a post
          // that finds nothing, hence the null check.
          PooledTask task = (PooledTask) queue.poll();
          if (task != null) {
            task.runTask();
            if (task.reusable) {
              recycle(task);
            }
          }
        }
      });
    }
    return task;
  }

  private static PooledTask obtainTask(TaskExecutor executor, Runnable task) {
    PooledTask pooledTask = taskPool.acquire();
    // A null from taskPool.acquire() means a new task is built instead of reusing one.
    if (pooledTask != null) {
      pooledTask.assign(executor, task);
    } else {
      // A task created here joins the pool when it is recycled, if the pool has room.
      pooledTask = new PooledTask(executor, task);
    }
    pooledTask.reusable = true;
    return pooledTask;
  }

  private static void recycle(PooledTask task) {
    // The references are cleared so that a pooled task does not keep the caller's Runnable or
    // executor alive.
    task.runnable = null;
    task.executor = null;
    task.result = null;
    taskPool.release(task);
  }

  public static class PooledTask implements Runnable {

    private Runnable runnable;
    private TaskExecutor executor;
    /**
     * runTask, await and cancel read and write done and cancelled while holding the task's lock.
     */
    private boolean done;
    private boolean cancelled;
    public Object result;
    private boolean reusable;

    public PooledTask() {
      this(null, null);
    }

    public PooledTask(TaskExecutor executor, Runnable runnable) {
      this.runnable = runnable;
      this.executor = executor;
      this.reusable = false;
    }

    private void runTask() {
      try {
      if (runnable != null) {
        runnable.run();
      } else {
        run();
      }
      } finally {
      // done is set under the lock so await sees it and is woken by notify, even when the
      // runnable throws.
      synchronized (this) {
        done = true;
        notify();
      }
      }
    }

    public void assign(TaskExecutor executor, Runnable runnable) {
      this.runnable = runnable;
      this.executor = executor;
    }

    public void await() {
      synchronized (this) {
        try {
          // Returns at once if the task already finished or was cancelled. A wakeup before that
          // waits again.
          while (!this.done && !this.cancelled) {
            wait();
          }
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }

    /**
     * Succeeds only while the task is still queued. It returns true when the task was removed and
     * wakes a waiting caller. A task a worker has already taken keeps running, and false is
     * returned.
     */
    public boolean cancel() {
      synchronized (this) {
        boolean ret;
        if ((ret = (!done) && (!cancelled))) {
          cancelled = true;
          ret = executor.dequeue(this);
          if (ret)
            notify();
        }
        return ret;
      }
    }

    /**
     * Resets both flags so a recycled task can be awaited again, then queues it on the executor
     * assigned by obtainTask.
     */
    public void submit() {
      done = false;
      cancelled = false;
      executor.enqueue(this);
    }

    @Override
    public void run() {
      // Runs when no runnable was assigned; subclasses supply the work.
    }
  }
}
