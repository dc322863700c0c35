package com.si.celery.task;

import com.si.celery.TestHosts;
import com.si.celery.task.result.AsyncResult;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

public class TaskTest {

    private static Task add(long x, long y) {
        Task task = new Task("tasks.add", new Object[]{x, y}, new HashMap<>());
        task.setConfig(TestHosts.config());
        return task;
    }

    private static Object result(AsyncResult result) throws Exception {
        result.parsePayloadJson();
        assertTrue(result.isSuccess());
        return result.getResult();
    }

    @Test
    public void taskRunsThroughNamedQueueDelayAndGet() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // q2 is a queue of its own, which the test worker also consumes; this warms the worker
            // for the 300 ms reply wait of delay and get.
            Task queued = add(2, 2);
            queued.setExecutor(executor);
            assertEquals(4L, result(queued.applyAsync("q2", 5000L, 5000L, 0L).get(60, TimeUnit.SECONDS)));

            Task delayed = add(3, 3);
            delayed.setExecutor(executor);
            assertEquals(6L, result(delayed.delay(100L).get(60, TimeUnit.SECONDS)));

            assertEquals(8L, result(add(4, 4).get()));
        } finally {
            executor.shutdownNow();
        }
    }
}
