package com.si.celery.queue;

import com.rabbitmq.client.Channel;
import com.si.celery.TestHosts;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

public class ClientQueueUtilsTest {

    @Test
    public void resultQueueIsCreatedThenDestroyed() throws Exception {
        Channel channel = TestHosts.channel();
        ClientQueueUtils utils = new ClientQueueUtils(channel.getConnection(), channel);
        String queue = TestHosts.freshQueue();
        assertTrue(utils.createResultQueue(queue, false));
        channel.queueDeclarePassive(queue);
        assertTrue(utils.destroy(queue));
        Channel check = channel.getConnection().createChannel();
        assertThrows(IOException.class, () -> check.queueDeclarePassive(queue));
    }
}
