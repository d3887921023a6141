// Stand-in for BaseRecyclerViewAdapterHelper 2.9's BaseItemProvider (com.chad.library), written from the app's callers:
// draws and handles the rows of one view type for a MultipleItemRvAdapter.
package com.chad.library.adapter.base.provider;

import com.chad.library.adapter.base.BaseViewHolder;

public abstract class BaseItemProvider<T, V extends BaseViewHolder> {

    /** The view type this provider draws; rows whose type equals it come here. */
    public abstract int viewType();

    /** Layout inflated for this provider's rows. */
    public abstract int layout();

    public abstract void convert(V helper, T data, int position);

    /** A tap on a row of this type. */
    public void onClick(V helper, T data, int position) {
    }

    /** A long press on a row of this type; true if it was handled. */
    public boolean onLongClick(V helper, T data, int position) {
        return false;
    }
}
