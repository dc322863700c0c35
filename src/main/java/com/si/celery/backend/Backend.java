/*
 * Contract for result stores: connect prepares the link to the store, push records a finished
 * subtask's result, and get reads a stored value back by name, given an optional hard time limit.
 */
package com.si.celery.backend;

import com.si.celery.backend.exception.BackendConnectionException;
import com.si.celery.backend.exception.GetException;
import com.si.celery.backend.exception.PushException;
import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.subtask.SubtaskRunner;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Backend is where workers keep their state and return value.
 */
public interface Backend {

    public void connect() throws BackendConnectionException;

    public void push(SubtaskRunner task, AsyncResult result) throws PushException;

    public String get(String name, Long hardTimeLimit) 
        throws GetException, IOException, ExecutionException, 
            InterruptedException, TimeoutException;
}
