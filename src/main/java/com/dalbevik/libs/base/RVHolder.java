/*
 * BaseViewHolder carrying a typed item in info, with an empty bind() hook for subclasses to fill
 * views from it.
 */
package com.dalbevik.libs.base;

import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * brvah 的ViewHolder 基类，可重写bind方法
 */


public class RVHolder<T> extends BaseViewHolder {
    public T info;

    public RVHolder(View v) {
        super(v);
    }

    public void bind() {

    }
}
