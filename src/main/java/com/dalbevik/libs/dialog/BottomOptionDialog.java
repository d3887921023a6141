/*
 * Shows a bottom sheet that lists options in a RecyclerView and reports the tapped row's position
 * to an OptionClickListener. The constructor inflates the layout and wires up the list, its
 * divider, the cancel view and an adapter built over the items field. setOptions refills that same
 * list and refreshes the adapter. Each row is an OptionHolder that shows its item's text, taken
 * from textConverter when one is set and from toString otherwise. Tapping a row does not close the
 * dialog; only the listener or the cancel view does.
 */
package com.dalbevik.libs.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.RVHolder;

import app.res.Dimens;
import app.res.Layouts;
import app.res.ViewIdResources;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 底部选项弹窗
 */
public class BottomOptionDialog<T extends Object> extends BottomDialog implements BaseQuickAdapter.OnItemClickListener {

    /**
     * The adapter is built over this list object, so it is changed in place with clear and addAll;
     * assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<T> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private BaseQuickAdapter<T, RVHolder<T>> adapter;
    private OptionClickListener<T> itemClickListener;
    private OptionTextConverter<T> textConverter;

    public BottomOptionDialog(Context context) {
        super(context);
        setContentView(Layouts.dialog_bottom_option);
        recyclerView = (RecyclerView) getView(ViewIdResources.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new RVDivider(context, Dimens.divider, 1.0f));
        // Cancel closes the dialog without calling itemClickListener.
        getView(ViewIdResources.tv_cancel).setOnClickListener((v) -> dismiss());
        adapter = getAdapter(Layouts.dialog_bottom_option_item);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public int dp2px(int dp) {
        // The cast truncates, so at density 1.5 a value of 15 dp gives 22.5 and returns 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    public BaseQuickAdapter<T, RVHolder<T>> getAdapter(int layoutId) {
        return new BaseQuickAdapter<T, RVHolder<T>>(layoutId, items) {
            @Override
            protected void convert(RVHolder<T> helper, T item) {
                helper.info = item;
                helper.bind();
            }

            @Override
            protected RVHolder<T> onCreateDefViewHolder(ViewGroup parent, int viewType) {
                // Holder creation goes through createHolder so a subclass can supply its own row
                // holder, while convert still sets info and calls bind.
                return createHolder(mLayoutInflater, mLayoutResId, parent);
            }
        };
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (itemClickListener != null) {
            // Only the position is passed; the listener reads the option from its own array and
            // must call dismiss itself if the dialog should close.
            itemClickListener.onOptionClick(this, position);
        }
    }

    protected RVHolder<T> createHolder(LayoutInflater inflater, int layoutId, ViewGroup parent) {
        return new OptionHolder(inflater.inflate(layoutId, parent, false));
    }

    public BottomOptionDialog<T> setOptions(T... options) {
        // A null array leaves the current options in place, while calling with no arguments gives
        // an empty array that clears the list.
        if (options != null) {
            this.items.clear();
            this.items.addAll(Arrays.asList(options));
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    public BottomOptionDialog<T> setItemClickListener(OptionClickListener<T> cl) {
        this.itemClickListener = cl;
        return this;
    }

    public BottomOptionDialog<T> setOnOptionClickListener(OptionClickListener<T> cl) {
        return setItemClickListener(cl);
    }

    public interface OptionClickListener<T extends Object> {
        void onOptionClick(BottomOptionDialog<T> dialog, int position);
    }

    public interface OptionTextConverter<T extends Object> {
        String convert(T info);
    }

    class OptionHolder extends RVHolder<T> {
        TextView nameView;

        public OptionHolder(View itemView) {
            super(itemView);
            nameView = (TextView) getView(ViewIdResources.tv_name);
        }

        @Override
        public void bind() {
            if (textConverter == null) {
                // With no converter, the row shows info.toString(), so a null option throws here.
                nameView.setText(info.toString());
            } else {
                nameView.setText(textConverter.convert(info));
            }
        }
    }
}
