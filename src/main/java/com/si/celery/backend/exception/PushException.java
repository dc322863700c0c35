/*
 * Unchecked exception that holds only a message text, so callers need not declare it.
 */
package com.si.celery.backend.exception;

public class PushException extends RuntimeException {
	public PushException(String msg) {
		super(msg);
	}
}
