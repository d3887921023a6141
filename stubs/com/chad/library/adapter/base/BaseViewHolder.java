// Stand-in for BaseRecyclerViewAdapterHelper 2.9's BaseViewHolder (com.chad.library), written from the app's callers:
// a RecyclerView holder that caches child views by id and forwards child clicks to its BaseQuickAdapter.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashSet;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    /** Child views found so far, by id. */
    private final SparseArray<View> views = new SparseArray<>();
    /** Ids of children whose taps go to the adapter's OnItemChildClickListener. */
    private final LinkedHashSet<Integer> childClickViewIds = new LinkedHashSet<>();
    /** The adapter that created this holder; null for holders used outside a BaseQuickAdapter. */
    private BaseQuickAdapter ownerAdapter;

    public BaseViewHolder(View view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    public BaseViewHolder setImageResource(int viewId, int imageResId) {
        ImageView view = getView(viewId);
        view.setImageResource(imageResId);
        return this;
    }

    /** Shows the view (VISIBLE) or takes it out of the layout (GONE). */
    public BaseViewHolder setGone(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /** Shows the view (VISIBLE) or hides it while keeping its space (INVISIBLE). */
    public BaseViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    /** Routes taps on these children to the adapter's OnItemChildClickListener. */
    public BaseViewHolder addOnClickListener(final int... viewIds) {
        for (int viewId : viewIds) {
            childClickViewIds.add(viewId);
            View view = getView(viewId);
            if (view != null) {
                if (!view.isClickable()) {
                    view.setClickable(true);
                }
                view.setOnClickListener(v -> {
                    if (ownerAdapter != null && ownerAdapter.getOnItemChildClickListener() != null) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        ownerAdapter.getOnItemChildClickListener().onItemChildClick(ownerAdapter, v, position);
                    }
                });
            }
        }
        return this;
    }

    public HashSet<Integer> getChildClickViewIds() {
        return childClickViewIds;
    }

    void setAdapter(BaseQuickAdapter adapter) {
        this.ownerAdapter = adapter;
    }
}
