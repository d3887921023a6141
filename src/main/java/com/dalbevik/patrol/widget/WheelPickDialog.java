/*
 * Offers a generic single-choice wheel dialog whose items can be of any type and are shown as
 * text. The anonymous TextWheelAdapter asks the dialog's own getWheelText for each label, so a
 * subclass can override that method to change how items read; String.valueOf is the default.
 * setData loads the items, and the selection can be read back by position or by item. The commit
 * button only calls the registered listener and leaves dismissal to it.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.wheel.WheelRecyclerView;
import com.dalbevik.libs.wheel.TextWheelAdapter;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

public class WheelPickDialog<T> extends BaseDialog {

    private TextView tv_title;
    private WheelRecyclerView wrv;
    private TextWheelAdapter<T> adapter;
    private TextView tv_commit;

    public WheelPickDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_wheel_pick);

        tv_title = getView(R.id.tv_title);
        wrv = getView(R.id.wrv);
        // The wheel does not wrap and draws no divider, and selected and normal text share size
        // 15, so only the color marks the current choice.
        wrv.infinite = false;
        wrv.setDrawDivider(false);
        wrv.normalTextSize = 15;
        wrv.normalTextColor = ContextCompat.getColor(getContext(), R.color.text_99);
        wrv.selectedTextSize = 15;
        wrv.selectedTextColor = ContextCompat.getColor(getContext(), R.color.text_enable);

        adapter = new TextWheelAdapter<T>() {
            @Override
            public String getWheelText(T item) {
                // Delegates to the outer method, so an override in a subclass of the dialog takes
                // effect.
                return WheelPickDialog.this.getWheelText(item);
            }
        };

        wrv.setAdapter(adapter);

        getView(R.id.tv_cancel).setOnClickListener(v -> dismiss());

        tv_commit = getView(R.id.tv_commit);
        tv_commit.setOnClickListener(v -> {
            if (null != listener) {
                listener.onClick(WheelPickDialog.this);
            }
        });
    }

    /**
     * The item comes from the adapter's selection, while getSelectPosition reads the wheel's
     * index.
     */
    public T getSelectItem() {
        return adapter.getSelectItem();
    }

    public int getSelectPosition() {
        return wrv.getSelect();
    }

    public String getWheelText(T item) {
        return String.valueOf(item);
    }

    public void setData(ArrayList<T> list) {
        // Replaces the items through the adapter's notifyDataSetChanged(list) overload.
        adapter.notifyDataSetChanged(list);
    }

    private OnClickListener<T> listener;

    public WheelPickDialog<T> setPositiveListener(OnClickListener<T> listener) {
        this.listener = listener;
        return this;
    }

    public void setSelectPosition(int position) {
        wrv.setSelect(position);
    }

    @Override
    public void setTitle(CharSequence titleText) {
        tv_title.setText(titleText);
    }

    /**
     * Works like the other overload but also relabels the commit button.
     */
    public WheelPickDialog<T> setPositiveListener(String text, OnClickListener<T> listener) {
        tv_commit.setText(text);
        this.listener = listener;
        return this;
    }

    public interface OnClickListener<T> {
        void onClick(WheelPickDialog<T> dialog);
    }
}
