/*
 * A JSONObject subclass whose puts never throw JSONException: each put variant catches it, prints
 * the stack trace and returns this, so calls can be chained. The overrides of the inherited put
 * methods route through the same guarded versions. Static helpers wrap fastjson to turn objects
 * into JSON text and back.
 */
package com.dalbevik.libs.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject extends JSONObject {

    public static SafeJsonObject create() {
        return new SafeJsonObject();
    }

    public SafeJsonObject putInt(String name, int value)  {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public SafeJsonObject putLong(String name, long value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * org.json rejects NaN and infinite doubles, so such a value only prints a stack trace and is
     * not stored.
     */
    public SafeJsonObject putDouble(String name, double value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public SafeJsonObject putObject(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public SafeJsonObject putValue(String name, Object value) {
        return putObject(name, value);
    }

    public SafeJsonObject putNumber(String name, long value) {
        return putLong(name, value);
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * Always returns a new, modifiable list: elements are copied out of fastjson's result, and a
     * null result gives an empty list.
     */
    public static <T> ArrayList<T> parseArray(String jsonString, Class<T> clazz) {
        ArrayList<T> elements = new ArrayList<T>();
        List<T> temp = JSON.parseArray(jsonString, clazz);
        if (temp != null) {
            elements.addAll(temp);
        }
        return elements;
    }

    /**
     * Unlike parseArray, this passes fastjson's result through unchanged, so the caller must allow
     * for null.
     */
    public static <T> T parseObject(String jsonString, Class<T> clazz) {
        return JSON.parseObject(jsonString, clazz);
    }

    /**
     * The declared type stays JSONObject to match the superclass, but the object returned is this
     * instance.
     */
    @Override
    public JSONObject put(String name, int value) {
        return putInt(name, value);
    }

    @Override
    public JSONObject put(String name, long value) {
        return putLong(name, value);
    }

    @Override
    public JSONObject put(String name, double value) {
        return putDouble(name, value);
    }

    @Override
    public JSONObject put(String name, Object value) {
        return putObject(name, value);
    }
}
