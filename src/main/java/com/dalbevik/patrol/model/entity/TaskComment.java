/*
 * Comment on a task, parsed from JSON. convert sorts the flat files list into photo, video and
 * voice lists. Equality needs both id and create_time to match.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskComment implements Serializable {
    public long id;
    public long task_id;
    public long org_id;
    public long create_user_id;
    public String create_user_name = "";
    public String create_user_avatar = "";
    public long create_time;
    public long type;
    public String remark = "";
    public ArrayList<SiteFile> photoFiles = new ArrayList<>();
    public ArrayList<SiteFile> voiceFiles = new ArrayList<>();
    public ArrayList<SiteFile> videoFiles = new ArrayList<>();

    public ArrayList<SiteFile> files = new ArrayList<>();
    public long cache_time;
    public ArrayList<MemberInfo> members = new ArrayList<>();

    /**
     * Each derived list is cleared first, so calling convert again after files changes rebuilds
     * the lists instead of appending duplicates.
     */
    public void convert() {
        photoFiles.clear();
        voiceFiles.clear();
        videoFiles.clear();

        // Entries whose type is not 1, 2 or 3 land in no list. For example, files of types 2, 2
        // and 5 give two videos and nothing else.
        for (SiteFile f : files) {
            int type = f.type;

            if (type == 1) { // 图片
                photoFiles.add(f);
            } else if (type == 2) { // 视频
                videoFiles.add(f);
            } else if (type == 3) { // 声音文件
                voiceFiles.add(f);
            }
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof TaskComment)) return false;

        TaskComment src = (TaskComment) obj;
        return create_time == src.create_time && id == src.id;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
