/*
 * Unchecked exception that holds only a message text, so callers need not declare it.
 */
package com.si.celery.backend.exception;

public class GetException extends RuntimeException {
	public GetException(String msg) {
		super(msg);
	}
}
