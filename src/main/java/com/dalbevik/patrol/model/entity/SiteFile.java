/*
 * Serializable description of one attached media file, reached by URL or local path and carrying a
 * thumbnail and a duration, whose equality depends on its status code.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class SiteFile implements Serializable {
    public int status = 2; // 1:视频 2:图片(默认) 3:录音
    public String url = "";
    public String path = "";
    public String thumbnail = "";
    public float duration;
    public int type; // 1:图片 2:视频 3:录音

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof SiteFile)) return false;

        SiteFile v = (SiteFile) o;
        if(status != v.status) return false;
        // Status 2 or 3 compares by url, and any other status, such as 1, falls through to compare
        // by path. So two status-1 files with the same path but different urls are equal, and a
        // null key equals only another null key.
        if(status == 2 || status == 3) {
            if (url == null) return v.url == null;
            return url.equals(v.url);
        }

        if (path == null) return v.path == null;
        return path.equals(v.path);
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
