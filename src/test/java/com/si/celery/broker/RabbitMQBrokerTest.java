package com.si.celery.broker;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;
import com.si.celery.TestHosts;
import com.si.celery.broker.exception.BrokerConnectionException;
import com.si.celery.conf.Config;
import com.si.celery.enums.QueuePersistenceType;
import com.si.celery.task.subtask.SubtaskRunner;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class RabbitMQBrokerTest {

    private static final String EMBED = "{\"chord\":null,\"chain\":null,\"callbacks\":null,\"errbacks\":null}";

    private static GetResponse sendAndRead(Config config, String queue, SendCall call) throws Exception {
        RabbitMQBroker broker = new RabbitMQBroker(TestHosts.BROKER, config);
        broker.connect();
        broker.setQueueName(queue);
        SubtaskRunner runner = call.send(broker);
        Channel channel = TestHosts.channel();
        GetResponse response = channel.basicGet(queue, true);
        channel.queueDelete(queue);
        broker.close();
        assertEquals(runner.getMessage().getReplyTo(), response.getProps().getReplyTo());
        return response;
    }

    private interface SendCall {
        SubtaskRunner send(RabbitMQBroker broker);
    }

    private static Object json(byte[] body) throws Exception {
        return new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
    }

    @Test
    public void sendTaskPublishesCeleryProtocolV2Message() throws Exception {
        Map<String, Object> kwargs = new HashMap<>();
        kwargs.put("y", new Object[]{3});
        Date eta = new Date(1_800_000_000_000L);
        GetResponse response = sendAndRead(TestHosts.config(), TestHosts.freshQueue(),
                broker -> broker.sendTask("tasks.add", new Object[]{2, new Object[]{"\u00e9"}}, kwargs, null,
                        "id-7", null, 0, 20L, 10L, eta, 0));

        Map<String, Object> headers = response.getProps().getHeaders();
        assertEquals("tasks.add", headers.get("task").toString());
        assertEquals("id-7", headers.get("id").toString());
        assertEquals("id-7", headers.get("root_id").toString());
        assertEquals(List.of(20L, 10L), headers.get("timelimit"));
        assertEquals("py", headers.get("lang").toString());
        assertEquals(eta, headers.get("eta"));
        assertEquals(2, response.getProps().getDeliveryMode());
        assertEquals(json(("[[2,[\"\u00e9\"]],{\"y\":[3]}," + EMBED + "]").getBytes(StandardCharsets.UTF_8)), json(response.getBody()));
    }

    @Test
    public void nullArgumentsAndNonPersistentDelivery() throws Exception {
        Config config = Config.builder().broker(TestHosts.BROKER)
                .defaultDeliveryMode(QueuePersistenceType.NONPERSISTENT).build();
        GetResponse response = sendAndRead(config, TestHosts.freshQueue(),
                broker -> broker.sendTask("tasks.add", null, null));

        assertEquals(1, response.getProps().getDeliveryMode());
        assertEquals(json(("[[],{}," + EMBED + "]").getBytes()), json(response.getBody()));
    }

    @Test
    public void connectToUnreachableBrokerFails() {
        RabbitMQBroker broker = new RabbitMQBroker(TestHosts.UNREACHABLE_BROKER, TestHosts.config());
        assertThrows(BrokerConnectionException.class, broker::connect);
    }
}
