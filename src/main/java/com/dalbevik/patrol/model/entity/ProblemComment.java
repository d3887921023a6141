/*
 * Comment on a problem record, parsed from JSON and then split into media lists by convert. The
 * flat files list and the signature string are the source data. convert derives photoFiles,
 * voiceFiles, videoFiles and signatureFiles from them, rebuilding the lists on each call. Equality
 * requires both id and create_time to match.
 */
package com.dalbevik.patrol.model.entity;

import android.text.TextUtils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class ProblemComment implements Serializable {
    /**
     * fastjson also accepts the key comment_id for this field when parsing.
     */
    @JSONField(alternateNames = "comment_id")
    public long id;
    public long problem_id;
    public long org_id;
    public long create_user_id;
    public String create_user_name = "";
    public String create_user_avatar = "";
    public long create_time;
    public int type;
    public String remark = "";
    public ArrayList<SiteFile> photoFiles = new ArrayList<>();
    public ArrayList<SiteFile> voiceFiles = new ArrayList<>();
    public ArrayList<SiteFile> videoFiles = new ArrayList<>();
    public ArrayList<SiteFile> signatureFiles = new ArrayList<>();

    public String signature = "";
    public ArrayList<SiteFile> files = new ArrayList<>();
    public long cache_time;
    /**
     * Parsing also accepts the key mentions for this list.
     */
    @JSONField(alternateNames = "mentions")
    public ArrayList<MemberInfo> members = new ArrayList<>();

    public void convert() {
        photoFiles.clear();
        voiceFiles.clear();
        videoFiles.clear();

        // Types other than 1, 2 and 3 are dropped. For example, files of types 1, 3 and 4 yield
        // one photo and one voice file.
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
        signatureFiles.clear();
        // A non-empty signature becomes a single SiteFile whose url is the signature string. An
        // empty or null signature leaves signatureFiles empty.
        if (TextUtils.isEmpty(signature) == false) {
            SiteFile file = new SiteFile();
            file.url = signature;
            signatureFiles.add(file);
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ProblemComment)) return false;

        ProblemComment src = (ProblemComment) obj;
        return create_time == src.create_time && id == src.id;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
