/*
 * Wraps a single status code for serialization, with toString producing its JSON form through
 * SafeJsonObject.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class LabelStatus implements Serializable {

    public int status;

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
