package com.si.celery.broker.exception;

/**
 * Unchecked failure to send a task message; callers need not declare it.
 */
public class BrokerSendTaskException extends RuntimeException {
	public BrokerSendTaskException(String msg) {
		super(msg);
	}
}
