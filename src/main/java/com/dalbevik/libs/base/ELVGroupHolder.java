/*
 * Group-row holder tagged onto its root view; getGroupView fills the position, expanded flag and
 * data, then calls bind, empty by default.
 */
package com.dalbevik.libs.base;

import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;

public class ELVGroupHolder<T> extends BaseViewHolder {

    protected int groupPosition;
    protected boolean expanded;
    public T data;

    public ELVGroupHolder(View root) {
        super(root);
        root.setTag(this);
    }

    public void bind() {
    }
}
