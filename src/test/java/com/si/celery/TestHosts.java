package com.si.celery;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.si.celery.broker.RabbitMQBroker;
import com.si.celery.conf.Config;
import com.si.celery.enums.BackendType;
import com.si.celery.task.subtask.SubtaskRunner;
import redis.clients.jedis.Jedis;

import java.util.UUID;

/**
 * The hosts that scripts/services.sh starts; BROKER_URI and REDIS_URI point the tests elsewhere.
 */
public class TestHosts {
    public static final String BROKER = System.getenv().getOrDefault("BROKER_URI", "amqp://guest:guest@localhost:5672");
    public static final String REDIS = System.getenv().getOrDefault("REDIS_URI", "redis://localhost:6379");
    /** A closed port on this machine. */
    public static final String UNREACHABLE_BROKER = "amqp://guest:guest@localhost:1";

    public static Config config() {
        return Config.builder().broker(BROKER).build();
    }

    /** A queue name of its own, which no worker reads. */
    public static String freshQueue() {
        return "java-test-" + UUID.randomUUID();
    }

    public static Channel channel() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(BROKER);
        return factory.newConnection().createChannel();
    }

    /** A Redis-result config whose tasks go to a queue of their own, which no worker reads. */
    public static Config redisConfig() {
        return Config.builder().broker(BROKER).backendType(BackendType.REDIS).resultBackend(REDIS)
                .defaultQueue(freshQueue()).build();
    }

    /** Sends a task under the given id, with storedResult already on the Redis list of its reply-to. */
    public static SubtaskRunner redisRunner(Config config, String correlationId, String storedResult) {
        String replyTo = "reply-" + UUID.randomUUID();
        try (Jedis jedis = new Jedis(REDIS)) {
            jedis.rpush(replyTo, storedResult);
        }
        RabbitMQBroker broker = new RabbitMQBroker(BROKER, config);
        broker.connect();
        return broker.sendTask("tasks.add", new Object[]{1, 2}, null, replyTo, correlationId, null, 0,
                1000L, 1000L, null, 0);
    }
}
