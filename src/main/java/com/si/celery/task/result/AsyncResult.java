/*
 * Holds the outcome of one task: a success flag, traceback, task id, raw payload, decoded result
 * and an optional child result set. The payload can be a JSON string in the result-message shape
 * that ResultJsonUtils.createTaskResultPayload writes. Calling parsePayloadJson decodes that
 * string and overwrites taskId, success, result and traceback from its keys. Instances are built
 * only through the Lombok builder, since the constructor is package-private.
 */
package com.si.celery.task.result;

import lombok.Builder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AsyncResult {

    private boolean success;
    private String traceback;
    private String taskId;
    private Object payload;
    private Object result;
    private TaskSetResult children;

    /**
     * Returns null and changes no field when payload is null. Any non-String payload raises
     * IllegalArgumentException, and text that is not a JSON object fails in the parser or the
     * cast. The returned object is the whole parsed map, so callers can read keys beyond the four
     * copied into fields.
     */
    public JSONObject parsePayloadJson() throws ParseException {
        JSONObject rval = null;
        JSONParser parser = new JSONParser();

        if(payload != null) {

            if(payload instanceof String) {
                rval = (JSONObject) parser.parse((String)payload);
                taskId = (String) rval.get("task_id");
                String status = (String) rval.get("status");

                // Only the exact string "SUCCESS" counts as success, so "FAILED" or any other
                // value, for example "PENDING", gives false.
                if(status.equals("SUCCESS")) {
                    success = true;
                } else {
                    success = false;
                }

                result = rval.get("result");
                traceback = (String) rval.get("traceback");
            } else {
                throw new IllegalArgumentException("Payload for JSON must be a String");
            }
        }

        return rval;
    }

    @Builder
    AsyncResult (boolean success, String traceback, String taskId, Object payload, Object result, TaskSetResult children) {
        this.success = success;
        this.traceback = traceback;
        this.taskId = taskId;
        this.payload = payload;
        this.result = result;
        this.children = children;
    }

    public boolean isSuccess() { return success; }

    public String getTraceback() { return traceback; }

    public String getTaskId() { return taskId; }

    public Object getPayload() { return payload; }

    public Object getResult() { return result; }

    public TaskSetResult getChildren() { return children; }

}
