package com.dalbevik.libs.utils;

import org.json.JSONException;

/**
 * SafeJsonObject under the name the request-building screens use: create() and every put return
 * the builder itself, so parameters can be chained and kept as a ParamsBuilder.
 */
public class ParamsBuilder extends SafeJsonObject {

    public static ParamsBuilder create() {
        return new ParamsBuilder();
    }

    public static ParamsBuilder getInstance() {
        return new ParamsBuilder();
    }

    public static String toJson(Object object) {
        return toJsonString(object);
    }

    @Override
    public ParamsBuilder put(String name, int value) {
        putInt(name, value);
        return this;
    }

    @Override
    public ParamsBuilder put(String name, long value) {
        putLong(name, value);
        return this;
    }

    @Override
    public ParamsBuilder put(String name, double value) {
        putDouble(name, value);
        return this;
    }

    @Override
    public ParamsBuilder put(String name, boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public ParamsBuilder put(String name, Object value) {
        putObject(name, value);
        return this;
    }
}
