/*
 * Turns the first message delivered to a RabbitMQ consumer into the value of a Guava
 * SettableFuture, so a caller waiting on that future receives the reply body as a string. JSON
 * content types are decoded as UTF-8 text and all others are returned as Base64 text. If the
 * broker cancels the consumer, the future fails with an InterruptedException instead.
 */
package com.si.celery.backend.rabbit;

import com.google.common.util.concurrent.SettableFuture;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RabbitBackendConsumer extends DefaultConsumer {
    /**
     * Completed once only: after the first delivery, later set or setException calls return false
     * and leave the stored result unchanged.
     */
    private SettableFuture<String> fut;
    private String acceptContent;

    public RabbitBackendConsumer(Channel channel, SettableFuture<String> fut, String acceptContent) {
        super(channel);
        this.acceptContent = acceptContent;
        this.fut = fut;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException
    {
        // acceptContent must be non-null; any type containing "json" is decoded as UTF-8.
        if(acceptContent.toLowerCase().contains("json")) {
            String rString = new String(body, StandardCharsets.UTF_8);
            fut.set(rString);
        }
        else { //Cannot Deserialize message body, translate to base64 and return
            String rString = Base64.getEncoder().encodeToString(body);
            fut.set(rString);
        }
        super.handleDelivery(consumerTag,envelope,properties,body);
    }

    @Override
    public void handleCancel(String consumerTag) throws IOException {
        // A cancel after a delivery has already completed the future does not replace the body
        // that was received.
        fut.setException(new InterruptedException("Cancelled Before Completed"));
        super.handleCancel(consumerTag);
    }
}
