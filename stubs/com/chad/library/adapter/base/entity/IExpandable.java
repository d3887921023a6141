// Stand-in for BaseRecyclerViewAdapterHelper 2.9's IExpandable (com.chad.library), written from the app's callers.
package com.chad.library.adapter.base.entity;

import java.util.List;

/** A list row that owns sub-rows and can be shown expanded or collapsed. */
public interface IExpandable<T> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<T> getSubItems();

    int getLevel();
}
