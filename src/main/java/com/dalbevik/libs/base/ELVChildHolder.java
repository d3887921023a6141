/*
 * Child-row holder that stores itself as its view's tag for reuse; getChildView sets the positions
 * and data before calling bind, which does nothing here.
 */
package com.dalbevik.libs.base;

import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;

public class ELVChildHolder<T> extends BaseViewHolder {

    public int groupPosition;
    public int childPosition;
    protected boolean isLastChild;
    public T data;

    public ELVChildHolder(View itemView) {
        super(itemView);
        itemView.setTag(this);
    }

    public void bind() {
    }
}
