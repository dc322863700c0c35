/*
 * Holds an array of subtask runners for a chord. It is made either through the public constructor
 * or through a nested fluent builder whose build() passes its stored array to that constructor.
 * The array is kept by reference and is not copied.
 */
package com.si.celery.task;

import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.subtask.SubtaskRunner;

import java.util.Arrays;

public class Chord implements TaskOrganization {
    private SubtaskRunner[] tasks;

    @Override
    public AsyncResult applyAsync() {
        return null;
    }

    public static ChordBuilder builder() {
        return new ChordBuilder();
    }

    public Chord(SubtaskRunner[] tasks) {
        this.tasks = tasks;
    }

    /**
     * tasks(...) replaces any earlier array. An unset array builds a Chord whose tasks are null.
     * toString prints the array contents via deepToString.
     */
    public static class ChordBuilder {
        private SubtaskRunner[] tasks;

        ChordBuilder() {
        }

        public ChordBuilder tasks(SubtaskRunner[] tasks) {
            this.tasks = tasks;
            return this;
        }

        public Chord build() {
            return new Chord(this.tasks);
        }

        public String toString() {
            return "Chord.ChordBuilder(tasks=" + Arrays.deepToString(this.tasks) + ")";
        }
    }
}
