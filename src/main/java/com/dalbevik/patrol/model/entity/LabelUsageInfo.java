/*
 * Serializable record linking a label and QR code to an organization and a site. Equality uses id
 * alone, and toString returns JSON from SafeJsonObject.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

/**
 * 标签使用情况详细信息
 * */
public class LabelUsageInfo implements Serializable {
    public long id;

    public OrgInfo organization;
    /**
     * label and qrcode are kept as plain Object, so callers must check the runtime type before
     * casting.
     */
    public Object label;
    public Object qrcode;
    public SiteInfo site;

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof LabelUsageInfo)) return false;

        LabelUsageInfo src = (LabelUsageInfo) obj;
        return id == src.id;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
