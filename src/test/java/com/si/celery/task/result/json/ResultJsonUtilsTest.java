package com.si.celery.task.result.json;

import com.si.celery.TestHosts;
import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.subtask.SubtaskRunner;
import org.junit.jupiter.api.Test;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class ResultJsonUtilsTest {

    /** A runner whose result carries the given payload. */
    private static SubtaskRunner runnerWith(Object payload) {
        return new SubtaskRunner() {
            @Override
            public AsyncResult get() {
                return AsyncResult.builder().success(true).payload(payload).build();
            }
        };
    }

    @Test
    public void createdPayloadParsesBack() throws Exception {
        SubtaskRunner runner = TestHosts.redisRunner(TestHosts.redisConfig(), "json-id", "5");
        AsyncResult parsed = AsyncResult.builder().payload(ResultJsonUtils.createTaskResultPayload(runner)).build();
        parsed.parsePayloadJson();
        assertTrue(parsed.isSuccess());
        assertEquals("json-id", parsed.getTaskId());
        assertEquals("5", parsed.getResult());
    }

    @Test
    public void payloadToStringTakesArraysAndMapsOnly() throws Exception {
        assertEquals("[1,\"a\"]", ResultJsonUtils.taskResultPayloadToString(runnerWith(new Object[]{1, "a"})));
        Map<String, Object> map = new HashMap<>();
        map.put("k", 2);
        assertEquals("{\"k\":2}", ResultJsonUtils.taskResultPayloadToString(runnerWith(map)));
        assertEquals("{\"k\":2}", ResultJsonUtils.taskResultPayloadToString(runnerWith(new LinkedHashMap<>(map))));
        assertThrows(NoSuchAlgorithmException.class, () -> ResultJsonUtils.taskResultPayloadToString(runnerWith("text")));
    }
}
