// Stand-in for BaseRecyclerViewAdapterHelper 2.9's MultipleItemRvAdapter (com.chad.library), written from the app's
// callers: an adapter whose rows are drawn and clicked through the BaseItemProvider registered for each view type.
package com.chad.library.adapter.base;

import android.util.SparseArray;
import android.view.ViewGroup;

import com.chad.library.adapter.base.provider.BaseItemProvider;
import com.chad.library.adapter.base.util.ProviderDelegate;

import java.util.List;

public abstract class MultipleItemRvAdapter<T, V extends BaseViewHolder> extends BaseQuickAdapter<T, V> {

    private SparseArray<BaseItemProvider> mItemProviders;
    protected ProviderDelegate mProviderDelegate;

    public MultipleItemRvAdapter(List<T> data) {
        super(data);
    }

    /** Call from the subclass's constructor, after super(): registers the providers. */
    public void finishInitialize() {
        mProviderDelegate = new ProviderDelegate();
        registerItemProvider();
        mItemProviders = mProviderDelegate.getItemProviders();
    }

    /** The view type of one item; it picks the provider. */
    protected abstract int getViewType(T t);

    /** Registers each provider through mProviderDelegate.registerProvider. */
    public abstract void registerItemProvider();

    @Override
    protected int getDefItemViewType(int position) {
        return getViewType(mData.get(position));
    }

    @Override
    protected V onCreateDefViewHolder(ViewGroup parent, int viewType) {
        BaseItemProvider provider = mItemProviders.get(viewType);
        if (provider == null) {
            throw new IllegalStateException("no ItemProvider registered for view type " + viewType);
        }
        return createBaseViewHolder(parent, provider.layout());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void convert(V helper, T item) {
        BaseItemProvider provider = mItemProviders.get(helper.getItemViewType());
        int position = helper.getLayoutPosition();
        provider.convert(helper, item, position);
        bindClick(helper, item, provider);
    }

    @SuppressWarnings("unchecked")
    private void bindClick(final V helper, final T item, final BaseItemProvider provider) {
        // The adapter-level listeners win when they are set; otherwise the provider handles the row.
        if (getOnItemClickListener() == null) {
            helper.itemView.setOnClickListener(v -> {
                int position = helper.getAdapterPosition();
                if (position >= 0 && position < mData.size()) {
                    provider.onClick(helper, mData.get(position), position);
                }
            });
        }
        if (getOnItemLongClickListener() == null) {
            helper.itemView.setOnLongClickListener(v -> {
                int position = helper.getAdapterPosition();
                if (position >= 0 && position < mData.size()) {
                    return provider.onLongClick(helper, mData.get(position), position);
                }
                return false;
            });
        }
    }
}
