package com.si.celery.task.subtask.exception;

/**
 * Unchecked failure to fetch a subtask's result; callers need not declare it.
 */
public class SubtaskException extends RuntimeException {
	public SubtaskException(String msg) {
		super(msg);
	}
}
