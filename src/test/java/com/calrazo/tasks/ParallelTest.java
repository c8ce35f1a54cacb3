/*
 * Checks that Parallel.Invoke returns its tasks in argument order even when the callables finish
 * in the opposite order. A latch makes the first callable wait for the second, and a synchronized
 * list records the real finish order from both threads. The result tasks are then read by index
 * once the combined task completes.
 */
package com.calrazo.tasks;

import static org.junit.Assert.assertEquals;

import com.calrazo.tasks.util.concurrent.Task;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ParallelTest {

    @Test
    public void resultsKeepArgumentOrderWhenLaterTasksFinishFirst() throws Exception {
        // The first callable blocks on this for up to five seconds; if Invoke ran the callables
        // one after the other, the first would wait out the timeout and finish first, so the order
        // check or the five-second get would fail.
        final CountDownLatch secondDone = new CountDownLatch(1);
        final List<String> finished = Collections.synchronizedList(new ArrayList<String>());

        Task<List<Task<String>>> all = Parallel.<String>Invoke(
                new Callable<String>() {
                    public String call() throws Exception {
                        secondDone.await(5, TimeUnit.SECONDS);
                        finished.add("first");
                        return "first";
                    }
                },
                new Callable<String>() {
                    public String call() {
                        finished.add("second");
                        secondDone.countDown();
                        return "second";
                    }
                });

        List<Task<String>> results = all.get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("second", "first"), finished);
        assertEquals("first", results.get(0).get());
        assertEquals("second", results.get(1).get());
    }
}
