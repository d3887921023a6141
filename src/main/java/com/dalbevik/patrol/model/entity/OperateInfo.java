/*
 * Records one action taken on a record: who did it and when, the target and assisting members, a
 * remark, a situation code, and attached photo, voice, video and signature files plus a base64
 * signature string. Equality uses id but keeps entries with id 0 apart.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class OperateInfo implements Serializable {

    public long id;
    public int operate_type;
    public long create_time;
    public String create_member_name = "";
    public String create_member_avatar = "";
    public String target_member_name = "";
    public ArrayList<MemberInfo> assist_members = new ArrayList<>();
    public String remark = "";
    public int situation;
    /**
     * photoFiles also accepts a photos key when fastjson parses, and the voice and video lists map
     * from voices and videos in the same way.
     */
    @JSONField(alternateNames = {"photos"})
    public ArrayList<SiteFile> photoFiles = new ArrayList<>();
    @JSONField(alternateNames = {"voices"})
    public ArrayList<SiteFile> voiceFiles = new ArrayList<>();
    @JSONField(alternateNames = {"videos"})
    public ArrayList<SiteFile> videoFiles = new ArrayList<>();
    public ArrayList<SiteFile> signatureFiles = new ArrayList<>();
    public String signature = "";       // base64图片签名

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof OperateInfo == false)
            return false;

        OperateInfo other = (OperateInfo) obj;
        // An id of 0 never equals another instance, so two new records with default ids stay
        // distinct in a list; the same instance still matches through the identity test above.
        if (this.id == 0)
            return false;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
