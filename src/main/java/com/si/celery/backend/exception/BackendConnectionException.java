/*
 * Unchecked exception that holds only a message text, so callers need not declare it.
 */
package com.si.celery.backend.exception;

public class BackendConnectionException extends RuntimeException {
	public BackendConnectionException(String msg) {
		super(msg);
	}
}
