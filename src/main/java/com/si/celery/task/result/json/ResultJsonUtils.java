/*
 * Turns a SubtaskRunner's fetched result into JSON text. Both methods call subtask.get(), so each
 * call waits on the backend and fetches the result again. One method wraps the payload in a
 * task_id/status/result/traceback envelope. The other serialises only the payload, and only when
 * it is an array or a Map.
 */
package com.si.celery.task.result.json;

import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.subtask.SubtaskRunner;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ResultJsonUtils {

    /**
     * The status becomes "FAILED" when the result reports no success, otherwise "SUCCESS"; task_id
     * comes from the runner's correlation id, not from the result.
     */
    public static String createTaskResultPayload(SubtaskRunner subtask) {
        String status = "SUCCESS";
        AsyncResult result = subtask.get();

        if(!result.isSuccess()) {
            status = "FAILED";
        }

        JSONObject taskRepr = new JSONObject();
        taskRepr.put("task_id", subtask.getCorrelationId());
        taskRepr.put("status", status);
        taskRepr.put("result", result.getPayload());
        taskRepr.put("traceback", result.getTraceback());

        return taskRepr.toJSONString();
    }

    /**
     * Arrays are cast to Object[] and copied element by element into a JSONArray. Maps are copied
     * key by key into a JSONObject.
     */
    public static String taskResultPayloadToString(SubtaskRunner subtask) throws NoSuchAlgorithmException {
        AsyncResult result = subtask.get();
        Object payload = result.getPayload();
        String jsonStr = null;

        if(payload.getClass().isArray()) {
            JSONArray arr = new JSONArray();
            Object[] payloadArr = (Object[])payload;

            for (Object obj : payloadArr) {
                arr.add(obj);
            }

            jsonStr = arr.toJSONString();
        } else if (payload instanceof Map) {
                JSONObject jobj = new JSONObject();
                Map<String, Object> payloadMap = (Map<String, Object>) payload;

                for (String key : payloadMap.keySet()) {
                    jobj.put(key, payloadMap.get(key));
                }

                jsonStr = jobj.toJSONString();
        } else {
            // Any other type, for example a String payload, fails with a message such as
            // "Unsupported conversion type java.lang.String".
            String className = payload.getClass().getName();
            String errorString = String.format("Unsupported conversion type %s", className);
            throw new NoSuchAlgorithmException(errorString);
        }

        return jsonStr;
    }

}
