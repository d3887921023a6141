/*
 * Named group of inspections plus UI selection state, serialized to JSON by toString. Equality
 * looks only at id, so selectCount, needExpand and the inspection list do not affect it.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionGroup implements Serializable {
    public long id;
    /**
     * Default name used until a value is assigned.
     */
    public String name = "默认分类";
    public long organization_id;

    public ArrayList<InspectionInfo> inspections = new ArrayList<>();

    public int selectCount; // 已选择个数
    public boolean needExpand = false; // 是否需要展开显示

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof InspectionGroup)) return false;

        InspectionGroup src = (InspectionGroup) obj;
        return id == src.id;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
