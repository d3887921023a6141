/*
 * Comment on a problem, with the author's name and avatar, text content, photo, voice and video
 * attachments, and a list of members. The constructor sets strings to empty and lists to empty
 * ones, so readers need no null checks. Equality is by id, and toString serializes to JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class CommentInfo implements Serializable {
    /**
     * id also accepts a "comment_id" key, so payloads using either name fill the same field.
     */
    @JSONField(alternateNames = "comment_id")
    public long id;

    public String member_name;

    public String member_avatar;

    public long org_id;

    public long member_id;

    public long problem_id;

    public long create_time;

    public String content;

    /**
     * The three attachment lists likewise accept the shorter keys "photos", "voices" and "videos".
     */
    @JSONField(alternateNames = "photos")
    public ArrayList<SiteFile> photoFiles;
    @JSONField(alternateNames = "voices")
    public ArrayList<SiteFile> voiceFiles;
    @JSONField(alternateNames = "videos")
    public ArrayList<SiteFile> videoFiles;

    public ArrayList<MemberInfo> members;

    public CommentInfo() {
        member_name = "";
        member_avatar = "";
        content = "";

        photoFiles = new ArrayList<>();
        voiceFiles = new ArrayList<>();
        videoFiles = new ArrayList<>();
        members = new ArrayList<>();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof CommentInfo)) return false;
        final CommentInfo other = (CommentInfo) obj;
        return id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
