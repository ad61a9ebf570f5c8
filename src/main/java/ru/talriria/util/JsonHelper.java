package ru.talriria.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON objects and arrays as Maps and Lists, both ways
 */
public class JsonHelper {
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        // LinkedHashMap keeps the keys in the order the JSONObject iterator returns them.
        final Map<String, Object> result = new LinkedHashMap<String, Object>();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            result.put(key, fromJson(json.get(key)));
        }
        return(result);
    } // toMap
    private static List<Object> toList(JSONArray json) throws JSONException {
        final List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < json.length(); ++i)
            result.add(fromJson(json.get(i)));
        return(result);
    } // toList
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject)
            return(toMap((JSONObject) value));
        if (value instanceof JSONArray)
            return(toList((JSONArray) value));
        // JSONObject.NULL becomes Java null, so the key stays in the map with a null value.
        return((value == JSONObject.NULL) ? null : value);
    } // fromJson
    public static JSONObject toJson(Map<?, ?> map) throws JSONException {
        final JSONObject result = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet())
            result.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        return(result);
    } // toJson
    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map)
            return(toJson((Map<?, ?>) value));
        if (value instanceof List) {
            final JSONArray array = new JSONArray();
            for (Object item : (List<?>) value)
                array.put(toJsonValue(item));
            return(array);
        }
        // Java null goes back to JSONObject.NULL because put with a null value would remove the
        // key instead of keeping it.
        return((value == null) ? JSONObject.NULL : value);
    } // toJsonValue
};
