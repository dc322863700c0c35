package com.si.celery;

import com.si.celery.broker.exception.BrokerConnectionException;
import com.si.celery.conf.Config;
import com.si.celery.enums.ThreadPoolType;
import com.si.celery.task.result.AsyncResult;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

public class CeleryTest {

    private static AsyncResult parsed(Future<AsyncResult> future) throws Exception {
        AsyncResult result = future.get(60, TimeUnit.SECONDS);
        result.parsePayloadJson();
        return result;
    }

    @Test
    public void sendsTaskByNameAndReadsResultThroughBuilderOverride() throws Exception {
        Config config = Config.builder().broker(TestHosts.UNREACHABLE_BROKER).build();
        try (Celery celery = Celery.builder().conf(config).brokerURI(TestHosts.BROKER).build()) {
            AsyncResult result = parsed(celery.sendTask("tasks.add", new Object[]{2, 3}, new HashMap<>()));
            assertTrue(result.isSuccess());
            assertEquals(5L, result.getResult());
            assertNotNull(result.getTaskId());
        }
        assertEquals(TestHosts.UNREACHABLE_BROKER, config.broker);
    }

    @Test
    public void sendTaskPaths() throws Exception {
        try (Celery celery = Celery.builder().conf(TestHosts.config()).build()) {
            // soft/hard overload; also warms the worker for the 300 ms wait below
            assertEquals(7L, parsed(celery.sendTask("tasks.add", new Object[]{3, 4}, null, 5000L, 5000L)).getResult());

            celery.setDelay(200L);
            AsyncResult full = parsed(celery.sendTask("tasks.add", new Object[]{1, 1}, new HashMap<>(),
                    "java-id-42", 0, null, null));
            assertEquals("java-id-42", full.getTaskId());
            assertEquals(2L, full.getResult());

            celery.setTimeLimit(0L);
            assertEquals(9L, parsed(celery.sendTask("tasks.add", new Object[]{4, 5}, new HashMap<>())).getResult());
        }
    }

    @Test
    public void failingTaskGivesFailureWithTraceback() throws Exception {
        try (Celery celery = Celery.builder().conf(TestHosts.config()).build()) {
            AsyncResult result = parsed(celery.sendTask("tasks.fail", new Object[]{"boom"}, new HashMap<>()));
            assertFalse(result.isSuccess());
            assertEquals("FAILURE", result.parsePayloadJson().get("status"));
            assertTrue(result.getTraceback().contains("boom"));
        }
    }

    @Test
    public void unreachableBrokerFailsTheFuture() throws Exception {
        Config config = Config.builder().broker(TestHosts.UNREACHABLE_BROKER).build();
        try (Celery celery = Celery.builder().conf(config).build()) {
            Future<AsyncResult> future = celery.sendTask("tasks.add", new Object[]{1, 2}, new HashMap<>());
            ExecutionException e = assertThrows(ExecutionException.class, () -> future.get(60, TimeUnit.SECONDS));
            assertInstanceOf(BrokerConnectionException.class, e.getCause());
        }
    }

    @Test
    public void closeStopsTheExecutorOfEitherPoolType() throws Exception {
        for (ThreadPoolType type : ThreadPoolType.values()) {
            Config config = Config.builder().broker(TestHosts.BROKER).threadpoolExecutor(type).numThreads(2).build();
            Celery celery = Celery.builder().conf(config).build();
            celery.close();
            assertThrows(RejectedExecutionException.class,
                    () -> celery.sendTask("tasks.add", new Object[]{1, 2}, new HashMap<>()), type.name());
        }
    }

    @Test
    public void registerTaskAddsClassNameToTheBuildersList() {
        ArrayList<String> tasks = new ArrayList<>();
        Celery celery = Celery.builder().conf(TestHosts.config()).tasks(tasks).build();
        celery.registerTask(new StringBuilder());
        assertEquals(List.of("java.lang.StringBuilder"), tasks);
        celery.close();
    }
}
