/*
 * Carries aggregate flags for a group of tasks: success, failure, waiting, ready and a completed
 * count. Values come either from the builder factory or from the no-argument constructor, which
 * sets every flag false and the count 0. The class implements Iterator, but hasNext here returns
 * false, so iterating it yields no elements.
 */
package com.si.celery.task.result;

import com.si.celery.task.Task;
import lombok.Builder;

import java.util.Iterator;

public class TaskSetResult implements Iterator {

    private boolean success;
    private boolean failed;
    private boolean waiting;
    private boolean ready;
    private int completedCount;
    private Task[] tasks;

    /**
     * Lombok generates a builder over these five parameters, so the tasks array is never set on
     * this path and stays null.
     */
    @Builder
    private static TaskSetResult of(boolean success, boolean failed, boolean waiting,
                                    boolean ready, int completedCount) {
        TaskSetResult result = new TaskSetResult();

        result.success = success;
        result.failed = failed;
        result.waiting = waiting;
        result.ready = ready;
        result.completedCount = completedCount;

        return result;
    }

    /**
     * Public defaults for a result where nothing has run yet; the tasks field is left null.
     */
    public TaskSetResult() {
        success = false;
        failed = false;
        waiting = false;
        ready = false;
        completedCount = 0;
    }

    public boolean succesful() { return success; }

    public boolean failed() { return failed; }

    public boolean waiting() { return waiting; }

    public boolean ready() { return ready; }

    public int completedCount() { return completedCount; }

    public void revoke() {}

    public void iterate() {}

    public void join() {}

    // Iterator interface METHODS
    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        return null;
    }

}
