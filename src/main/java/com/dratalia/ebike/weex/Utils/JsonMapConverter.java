/*
 * Converts a JSONObject recursively into HashMaps and ArrayLists: toMap and toList pass each value
 * through fromJson, which recurses into nested objects and arrays and returns any other value
 * unchanged.
 */
package com.dratalia.ebike.weex.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Turns JSON into the maps and lists that Weex pages take: nested objects become maps, arrays lists.
 */
public class JsonMapConverter {

    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Strings, numbers, booleans and JSONObject.NULL pass through as they are, so a JSON null
        // stays JSONObject.NULL and does not become a Java null.
        return value;
    }
}
