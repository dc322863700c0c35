package com.si.celery.enums;

/**
 * Whether queues are durable and messages persistent.
 */
public enum QueuePersistenceType {
    PERSISTENT, NONPERSISTENT
}
