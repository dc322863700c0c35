/*
 * Immutable routing settings for a subtask: exchange name, routing key and an optional priority,
 * which may be null.
 */
package com.si.celery.task.subtask;

import lombok.Builder;

public class Options {
    private String exchange;
    private String routingKey;
    private Integer priority;

    @Builder
    Options(String exchange, String routingKey, Integer priority) {
        this.exchange = exchange;
        this.routingKey = routingKey;
        this.priority = priority;
    }

    public String getExchange() {
        return exchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public Integer getPriority() {
        return priority;
    }
}
