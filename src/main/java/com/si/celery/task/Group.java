/*
 * Holds an array of subtask runners for a group. It is made either through the public constructor
 * or through a nested fluent builder whose build() passes its stored array to that constructor.
 * The array is kept by reference and is not copied.
 */
package com.si.celery.task;

import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.subtask.SubtaskRunner;

import java.util.Arrays;

public class Group implements TaskOrganization {
    private SubtaskRunner[] tasks;

    @Override
    public AsyncResult applyAsync() {
        return null;
    }

    public static GroupBuilder builder() {
        return new GroupBuilder();
    }

    public Group(SubtaskRunner[] tasks) {
        this.tasks = tasks;
    }

    /**
     * tasks(...) replaces any earlier array. An unset array builds a Group whose tasks are null.
     * toString prints the array contents via deepToString.
     */
    public static class GroupBuilder {
        private SubtaskRunner[] tasks;

        GroupBuilder() {
        }

        public GroupBuilder tasks(SubtaskRunner[] tasks) {
            this.tasks = tasks;
            return this;
        }

        public Group build() {
            return new Group(this.tasks);
        }

        public String toString() {
            return "Group.GroupBuilder(tasks=" + Arrays.deepToString(this.tasks) + ")";
        }
    }
}
