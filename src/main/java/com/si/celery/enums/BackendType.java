package com.si.celery.enums;

/**
 * Where task results are read from.
 */
public enum BackendType {
    RPC, REDIS
}
