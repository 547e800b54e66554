/*
 * Tests TaskExecutor under Robolectric. A single-worker executor must run async tasks and then a
 * waited one in the order they were given, off the main thread. It must also keep serving a caller
 * that makes thousands of calls after a task that throws. The static execute must leave tasks
 * queued until the main looper is idled, then run them there in order.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.concurrent;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    /**
     * Each task records both its value and its thread, so a test can check the order and where the
     * task ran.
     */
    private static Runnable record(final List<Integer> order, final List<Thread> threads, final int value) {
        return new Runnable() {
            public void run() {
                order.add(value);
                threads.add(Thread.currentThread());
            }
        };
    }

    @Test
    public void runsQueuedWorkInOrderOnItsWorker() throws Exception {
        TaskExecutor executor = new TaskExecutor(1);
        // Synchronized because the worker thread appends to these lists while this thread submits
        // tasks and later reads them.
        List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            TaskExecutor.executeAsync(executor, record(order, threads, i));
            expected.add(i);
        }
        TaskExecutor.executeAndWait(executor, record(order, threads, 20));
        expected.add(20);
        // This is checked right after the waited task returns, so with one worker, tasks 0 to 19
        // must already have run ahead of 20.
        assertEquals(expected, order);
        assertNotSame(Looper.getMainLooper().getThread(), threads.get(0));

        // A task that executeAndWait hands back is reused at once; the worker must live on.
        Thread caller = new Thread(() -> {
            // A task that throws still releases the caller that waits for it.
            TaskExecutor.executeAndWait(executor, () -> { throw new IllegalStateException("task failed"); });
            // There are 5000 rounds of a waited call plus an async call; join(5000) then leaves
            // the thread alive, failing the test, if any call hangs.
            for (int i = 0; i < 5000; i++) {
                TaskExecutor.executeAndWait(executor, record(order, threads, i));
                TaskExecutor.executeAsync(executor, record(order, threads, i));
            }
            TaskExecutor.executeAndWait(executor, record(order, threads, 0));
        });
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void runsWorkOnTheMainLooperWithoutWorkers() {
        List<Integer> order = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        new TaskExecutor(1); // as NotificationService builds its own, which sets up the default one
        TaskExecutor.execute(record(order, threads, 1));
        TaskExecutor.execute(record(order, threads, 2));
        // Nothing may run before the main looper is idled.
        assertTrue(order.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList(1, 2), order);
        // Index 1 holds the second task, which must have run on the main thread.
        assertSame(Looper.getMainLooper().getThread(), threads.get(1));
    }
}
