/*
 * Serializable release note entry with a time string, a version name and a list of log lines;
 * unlike its neighbors, its fields start null.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class UpdateLogInfo implements Serializable {
    public String time;
    public String verName;
    public ArrayList<String> logs;

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
