package com.si.celery.backend;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;
import com.si.celery.TestHosts;
import com.si.celery.conf.Config;
import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.subtask.SubtaskRunner;
import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.*;

public class BackendTest {

    private static AsyncResult parse(String payload) throws Exception {
        AsyncResult result = AsyncResult.builder().payload(payload).build();
        result.parsePayloadJson();
        return result;
    }

    @Test
    public void redisBackendIsFifoPerQueueAndNullWhenEmpty() throws Exception {
        Config config = TestHosts.redisConfig();
        SubtaskRunner first = TestHosts.redisRunner(config, "first", "1");
        SubtaskRunner second = TestHosts.redisRunner(config, "second", "2");
        try (RedisBackend backend = RedisBackend.builder().backendURI(TestHosts.REDIS).build()) {
            backend.connect();
            backend.push(first, null);
            backend.push(second, null);
            String queue = first.getMessage().getQueueName();
            assertEquals("first", parse(backend.get(queue, 0L)).getTaskId());
            assertEquals("second", parse(backend.get(queue, 0L)).getTaskId());
            assertNull(backend.get(queue, 0L));
        }
    }

    @Test
    public void rpcPushPublishesResultToPackagedExchange() throws Exception {
        Config config = TestHosts.redisConfig();
        SubtaskRunner runner = TestHosts.redisRunner(config, "pushed", "42");
        RPCBackend.builder().backendURI(TestHosts.BROKER).config(config).build().push(runner, null);

        // The default queue holds the task message first, then the pushed result.
        Channel channel = TestHosts.channel();
        GetResponse result = null;
        for (int i = 0; i < 50 && (result == null || result.getProps().getHeaders() != null); i++) {
            GetResponse next = channel.basicGet(config.defaultQueue, true);
            if (next == null) {
                Thread.sleep(100);
            } else {
                result = next;
            }
        }
        channel.queueDelete(config.defaultQueue);
        AsyncResult parsed = parse(new String(result.getBody()));
        assertEquals("pushed", parsed.getTaskId());
        assertEquals("42", parsed.getResult());
    }

    @Test
    public void rpcGetTimesOutWhenNoReplyComes() throws Exception {
        Channel channel = TestHosts.channel();
        String queue = TestHosts.freshQueue();
        channel.queueDeclare(queue, false, false, true, null);
        RPCBackend backend = RPCBackend.builder().backendURI(TestHosts.BROKER).config(TestHosts.config()).build();
        backend.connect();
        assertThrows(TimeoutException.class, () -> backend.get(queue, 200L));
    }
}
