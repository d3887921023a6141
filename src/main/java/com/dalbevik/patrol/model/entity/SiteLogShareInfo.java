/*
 * Bundles a site with its log entries for sharing and serializes them to JSON. Both fields start
 * non-null, with the site as an empty SiteInfo.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class SiteLogShareInfo implements Serializable {

    public SiteInfo site = new SiteInfo();
    public ArrayList<SiteLogInfo> site_logs = new ArrayList<>();

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
