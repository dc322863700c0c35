package com.si.celery.broker.json;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.util.Map;

/**
 * JSON text of a task's arguments and message body. Java arrays, nested ones too, are written as
 * JSON arrays.
 */
public class JSONUtils {

    public static String convertArgsToString(Object[] args) {
        return JSONValue.toJSONString(toJSON(args));
    }

    public static String convertKwargsToString(Map<String, Object> kwargs) {
        return JSONValue.toJSONString(toJSON(kwargs));
    }

    public static String convertBodyToString(Object[] body) {
        return JSONValue.toJSONString(toJSON(body));
    }

    private static Object toJSON(Object value) {
        if (value instanceof Object[]) {
            JSONArray arr = new JSONArray();
            for (Object obj : (Object[]) value) {
                arr.add(toJSON(obj));
            }
            return arr;
        }
        if (value instanceof Map) {
            JSONObject jobj = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                jobj.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return jobj;
        }
        return value;
    }
}
