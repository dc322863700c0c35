package com.si.celery.task.subtask;

import com.si.celery.TestHosts;
import com.si.celery.broker.RabbitMQBroker;
import com.si.celery.conf.Config;
import com.si.celery.task.subtask.exception.SubtaskException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class SubtaskRunnerTest {

    private static SubtaskRunner sendToNoWorker(Config config) {
        RabbitMQBroker broker = new RabbitMQBroker(TestHosts.BROKER, config);
        broker.connect();
        broker.setQueueName(TestHosts.freshQueue());
        return broker.sendTask("tasks.add", new Object[]{1, 2}, null, 200L, 200L, 0);
    }

    @Test
    public void redisRunnerReadsListNamedAfterReplyTo() {
        SubtaskRunner runner = TestHosts.redisRunner(TestHosts.redisConfig(), "id", "{\"status\":\"SUCCESS\"}");
        assertEquals("{\"status\":\"SUCCESS\"}", runner.get().getPayload());
    }

    @Test
    public void rpcRunnerWithNoReplyInTimeFails() {
        assertThrows(SubtaskException.class, () -> sendToNoWorker(TestHosts.config()).get());
    }

    @Test
    public void runnerWithoutBackendTypeIsRejected() {
        Config config = Config.builder().broker(TestHosts.BROKER).backendType(null).build();
        assertThrows(IllegalArgumentException.class, () -> sendToNoWorker(config).get());
    }
}
