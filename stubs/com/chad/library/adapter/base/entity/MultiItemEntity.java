// Stand-in for BaseRecyclerViewAdapterHelper 2.9's MultiItemEntity (com.chad.library), written from the app's callers.
package com.chad.library.adapter.base.entity;

/** A list row that tells the adapter which view type it is drawn with. */
public interface MultiItemEntity {
    int getItemType();
}
