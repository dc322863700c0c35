package com.si.celery.message;

import com.rabbitmq.client.AMQP;
import lombok.Builder;
import lombok.Getter;

/**
 * A task message of Celery's protocol v2: AMQP properties and headers, the body objects
 * [args, kwargs, embed], and where it is published.
 */
@Builder
public class TaskMessageV2 {
    @Getter
    private String replyTo;
    private String correlationId;
    @Getter
    private AMQP.BasicProperties properties;
    private String task;
    @Getter
    private String queueName;
    @Getter
    private String routingKey;
    @Getter
    private String exchangeName;
    @Getter
    private Object[] bodyObjects;
}
