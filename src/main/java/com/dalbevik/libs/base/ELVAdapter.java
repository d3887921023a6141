/*
 * Expandable-list adapter whose groups are the items list and whose children come from
 * getChildItems for each group. When a load-more listener is set, getGroupCount adds one extra
 * group at position items.size(). getGroupType gives that group the last type, so ELVBaseAdapter
 * builds the load-more row there.
 */
package com.dalbevik.libs.base;

import android.content.Context;

import java.util.ArrayList;

public abstract class ELVAdapter<T, K> extends ELVBaseAdapter {

    public ArrayList<T> items = new ArrayList<>();

    public void setItems(ArrayList<T> items) {
        // When the same list instance is passed, it is only re-notified; otherwise its contents
        // are copied into the current items list, and a null argument makes addAll throw.
        if (this.items != items) {
            this.items.clear();
            this.items.addAll(items);
        }
        super.notifyDataSetChanged();
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public ELVAdapter(Context context) {
        super(context);
    }

    public ELVAdapter(Context context, ArrayList<T> items) {
        super(context);
        // Keeps the caller's list itself, so later changes to it show up after a notify.
        this.items = items;
    }

    @Override
    public K getChild(int groupPosition, int childPosition) {
        T group = getGroup(groupPosition);
        if (group == null) {
            return null;
        }
        ArrayList<K> items = getChildItems(group);
        if (items != null && childPosition < items.size()) {
            return items.get(childPosition);
        }
        return null;
    }

    protected abstract ArrayList<K> getChildItems(T group);

    @Override
    public int getChildrenCount(int groupPosition) {
        T group = getGroup(groupPosition);
        if (group == null) {
            return 0;
        }
        ArrayList<K> items = getChildItems(group);
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public T getGroup(int groupPosition) {
        // Positions at or past the end, such as the load-more row, give null, so that row reports
        // no children.
        if (groupPosition < items.size()) {
            return items.get(groupPosition);
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return items.size() + getLoadMoreCount();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return groupPosition == items.size() ? getGroupTypeCount() - 1 : 0;
    }
}
