package com.si.celery.enums;

/**
 * Brokers that tasks can be sent through.
 */
public enum BrokerType {
    RABBITMQ
}
