/*
 * Holds an array of subtask runners for a chain. It is made either through the public constructor
 * or through a nested fluent builder whose build() passes its stored array to that constructor.
 * The array is kept by reference and is not copied.
 */
package com.si.celery.task;

import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.subtask.SubtaskRunner;

import java.util.Arrays;

public class Chain implements TaskOrganization {
    private SubtaskRunner[] tasks;


    @Override
    public AsyncResult applyAsync() {
        return null;
    }

    public static ChainBuilder builder() {
        return new ChainBuilder();
    }

    public Chain(SubtaskRunner[] tasks) {
        this.tasks = tasks;
    }

    /**
     * tasks(...) replaces any earlier array. An unset array builds a Chain whose tasks are null.
     * toString prints the array contents via deepToString.
     */
    public static class ChainBuilder {
        private SubtaskRunner[] tasks;

        ChainBuilder() {
        }

        public ChainBuilder tasks(SubtaskRunner[] tasks) {
            this.tasks = tasks;
            return this;
        }

        public Chain build() {
            return new Chain(this.tasks);
        }

        public String toString() {
            return "Chain.ChainBuilder(tasks=" + Arrays.deepToString(this.tasks) + ")";
        }
    }
}
