package com.si.celery.task.result;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class TaskSetResultTest {

    @Test
    public void readyFollowsTheStoredFlag() {
        assertFalse(new TaskSetResult().ready());
        assertFalse(TaskSetResult.builder().ready(false).build().ready());
        assertTrue(TaskSetResult.builder().ready(true).build().ready());
    }
}
