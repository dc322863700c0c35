package com.si.celery.message;

import lombok.Builder;
import lombok.Getter;

/**
 * Where the result of a task is published.
 */
@Builder
public class ResultMessageV2 {
    private String queueName;
    @Getter
    private String routingKey;
    @Getter
    private String exchangeName;
    private String task;
}
