package com.si.celery.enums;

/**
 * Executor kinds a client can run its tasks on.
 */
public enum ThreadPoolType {
    THREAD_POOL_EXECUTOR, FORK_JOIN_POOL
}
