/*
 * Rectification record for a problem, holding a remark, a rectify time, an operate type, the
 * author and four attachment lists. convertOperateInfo maps it onto an OperateInfo so it can be
 * handled like other operations. The constructor keeps strings empty and lists non-null, and with
 * no equals defined, instances compare by reference.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class FixInfo implements Serializable {

    public long org_id;
    public long member_id;
    public long problem_id;

    public String remark;
    public long rectify_stamp;

    public int operate_type;

    public ArrayList<SiteFile> photoFiles;
    public ArrayList<SiteFile> voiceFiles;
    public ArrayList<SiteFile> videoFiles;
    public ArrayList<SiteFile> signatureFiles;

    public String member_name;
    public String member_avatar;

    public FixInfo() {
        remark = "";

        photoFiles = new ArrayList<>();
        voiceFiles = new ArrayList<>();
        videoFiles = new ArrayList<>();
        signatureFiles = new ArrayList<>();
        member_name = "";
        member_avatar = "";
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

    /**
     * operate_type becomes situation and rectify_stamp becomes create_time. The four lists are
     * assigned by reference, so adding a file to a list on either object changes both.
     */
    public OperateInfo convertOperateInfo() {
        OperateInfo operateInfo = new OperateInfo();
        operateInfo.create_member_avatar = member_avatar;
        operateInfo.create_member_name = member_name;
        operateInfo.remark = remark;
        operateInfo.situation = operate_type;
        operateInfo.create_time = rectify_stamp;
        operateInfo.photoFiles = photoFiles;
        operateInfo.voiceFiles = voiceFiles;
        operateInfo.videoFiles = videoFiles;
        operateInfo.signatureFiles = signatureFiles;
        return operateInfo;
    }
}
