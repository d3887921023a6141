/*
 * Serializable feedback record whose toString gives its JSON form via SafeJsonObject. Two
 * instances are equal when their ids match.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class FeedbackInfo implements Serializable {
    public long id;
    public String content = ""; // 反馈内容
    public String contact = ""; // 联系方式
    public long create_time;
    public UserInfo user = new UserInfo();
    public ArrayList<SiteFile> files = new ArrayList<>();
    public ArrayList<SiteFile> photoFiles = new ArrayList<>();

    /**
     * Rebuilds photoFiles from files, keeping only entries of type 1. The list is cleared first,
     * so repeated calls do not duplicate entries. Example: files of types 1, 2 and 1 give two
     * photos.
     */
    public void convert() {
        photoFiles.clear();
        for (SiteFile f : files) {
            if (f.type == 1)
                photoFiles.add(f);
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof FeedbackInfo)) return false;

        FeedbackInfo src = (FeedbackInfo) obj;
        return id == src.id;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
