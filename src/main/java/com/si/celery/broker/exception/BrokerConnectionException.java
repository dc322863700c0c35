package com.si.celery.broker.exception;

/**
 * Unchecked failure to reach the broker; callers need not declare it.
 */
public class BrokerConnectionException extends RuntimeException {
	public BrokerConnectionException(String msg) {
		super(msg);
	}
}
