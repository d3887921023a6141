/*
 * Lists items, each row with a check mark, and tracks which ones the user picks; the mode is
 * multi-choice by default and single-choice after setSingleChoice. Three lists drive it: items
 * feeds the adapter, selectedItems holds the picks and disabledItems holds rows that ignore taps.
 * ChoiceHolder reads all three, matching by equals, whenever it binds a row. A row tap goes
 * through onItemClick, and an ItemSelectListener can veto it. The buttons close the dialog unless
 * their ButtonClickListener returns false, and onCreate sets button visibility once, so buttons
 * should be set before the first show.
 */
package com.dalbevik.libs.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.RVHolder;

import app.res.Dimens;
import app.res.DrawableIds;
import app.res.Layouts;
import app.res.ViewIdResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiChoiceDialog<T extends Object> extends BaseDialog implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener {

    private TextView titleView, contentView, singleButton, leftButton, rightButton;
    private View buttonsLayout;
    private ImageView dividerView;
    /**
     * Each listener receives the dialog, so it can read getSelectedItems when deciding whether to
     * close.
     */
    private ButtonClickListener<T> singleListener, leftListener, rightListener;
    private RecyclerView recyclerView;
    private BaseQuickAdapter<T, RVHolder<T>> adapter;
    /**
     * selectedItems need not be a subset of items; bind only checks whether each shown item is
     * contained in it.
     */
    private ArrayList<T> items = new ArrayList<>(), selectedItems = new ArrayList<>();
    // Items shown greyed out that a tap does not select.
    private ArrayList<T> disabledItems = new ArrayList<>();
    private ChoiceTextConverter<T> textConverter;
    private DialogItemBinder<T> itemBinder;
    private ItemSelectListener<T> itemSelectListener;
    /**
     * singleChoice is read when a row holder is created and on every tap. dismissOnSelect matters
     * only in single-choice mode, and by default the dialog closes on the first pick.
     */
    private boolean singleChoice = false, dismissOnSelect = true;

    public MultiChoiceDialog(Context context) {
        super(context);
        setContentView(Layouts.dialog_multi_choice);
        titleView = (TextView) getView(ViewIdResources.tv_dialog_title);
        contentView = (TextView) getView(ViewIdResources.tv_dialog_content);
        dividerView = (ImageView) getView(ViewIdResources.iv_dialog_divider_top);
        singleButton = (TextView) getView(ViewIdResources.btn_dialog_single);
        buttonsLayout = getView(ViewIdResources.layout_dialog_buttons);
        leftButton = (TextView) getView(ViewIdResources.btn_dialog_left);
        rightButton = (TextView) getView(ViewIdResources.btn_dialog_right);

        titleView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        singleButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        recyclerView = (RecyclerView) getView(ViewIdResources.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new RVDivider(context, Dimens.divider, 1.0f));
        // items is initialised before the constructor body runs, so the adapter is built over the
        // live list that the setters later refill in place.
        adapter = getAdapter(Layouts.dialog_multi_choice_item);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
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
                return createHolder(mLayoutInflater, mLayoutResId, parent);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v == singleButton) {
            // A listener that returns false keeps the dialog open, for example to require at least
            // one pick; with no listener the tap just closes.
            if (singleListener == null || singleListener.canDismiss(this)) {
                dismiss();
            }
        } else if (v == rightButton) {
            if (rightListener == null || rightListener.canDismiss(this)) {
                dismiss();
            }
        } else if (v == leftButton) {
            if (leftListener == null || leftListener.canDismiss(this)) {
                dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The left/right pair and the single button are handled separately. Left or right turns on
        // the button row, and a single listener turns on its own button and the divider, so both
        // can show at once.
        if (leftListener == null && rightListener == null) {
            buttonsLayout.setVisibility(View.GONE);
        } else {
            buttonsLayout.setVisibility(View.VISIBLE);
        }
        if (singleListener == null) {
            singleButton.setVisibility(View.GONE);
        } else {
            singleButton.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Disabled rows return before the listener is asked, so a disabled item that is already
        // selected cannot be unchecked by tapping it.
        if (disabledItems.contains(items.get(position))) return;
        // The listener sees the position before the selection changes and can refuse the tap by
        // returning false.
        if (itemSelectListener == null || itemSelectListener.canSelect(this, position)) {
            T item = items.get(position);
            if (singleChoice) {
                // In single choice, the previous pick is dropped, so the whole list is redrawn to
                // uncheck its row. With dismissOnSelect, the dialog then closes at once and no
                // button listener runs.
                selectedItems.clear();
                selectedItems.add(item);
                adapter.notifyDataSetChanged();
                if (dismissOnSelect) dismiss();
            } else {
                // Multi choice toggles by equals: tapping an unchecked item adds it, tapping it
                // again removes it, and only the tapped row is redrawn.
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item);
                } else {
                    selectedItems.add(item);
                }
                adapter.notifyItemChanged(position);
            }
        }
    }

    protected RVHolder<T> createHolder(LayoutInflater inflater, int layoutId, ViewGroup parent) {
        return new ChoiceHolder(inflater.inflate(layoutId, parent, false));
    }

    public MultiChoiceDialog<T> setItems(T... items) {
        // A null argument leaves the list as it is, while calling with no arguments gives an empty
        // array that empties the list.
        if (items != null) {
            this.items.clear();
            this.items.addAll(Arrays.asList(items));
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    public MultiChoiceDialog<T> setSingleButton(String right, ButtonClickListener<T> cl) {
        singleButton.setText(right);
        this.singleListener = cl;
        return this;
    }

    /**
     * Selections are stored as given, without checking that they appear in items, and all rows are
     * redrawn to show them.
     */
    public MultiChoiceDialog<T> setSelectedItems(T... selectedItems) {
        if (selectedItems != null) {
            this.selectedItems.clear();
            this.selectedItems.addAll(Arrays.asList(selectedItems));
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    public MultiChoiceDialog<T> setSelectedItems(List<T> items) {
        if (items != null) {
            this.selectedItems.clear();
            this.selectedItems.addAll(items);
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    public MultiChoiceDialog<T> setItems(List<T> items) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    public MultiChoiceDialog<T> setTitleText(String s) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(s);
        dividerView.setVisibility(View.VISIBLE);
        return this;
    }

    public MultiChoiceDialog<T> setContentText(String s) {
        contentView.setVisibility(View.VISIBLE);
        contentView.setText(s);
        dividerView.setVisibility(View.VISIBLE);
        return this;
    }

    public MultiChoiceDialog<T> setSingleButton(ButtonClickListener<T> cl) {
        return setSingleButton(singleButton.getText().toString(), cl);
    }

    public MultiChoiceDialog<T> setRightButton(String right, ButtonClickListener<T> cl) {
        rightButton.setText(right);
        this.rightListener = cl;
        return this;
    }

    public MultiChoiceDialog<T> setRightButton(ButtonClickListener<T> cl) {
        return setRightButton(rightButton.getText().toString(), cl);
    }

    public MultiChoiceDialog<T> setLeftButton(String left, ButtonClickListener<T> leftListener) {
        leftButton.setText(left);
        this.leftListener = leftListener;
        return this;
    }

    public ArrayList<T> getSelectedItems() {
        // Returns the dialog's own list rather than a copy. Changes made by the caller alter the
        // selection the rows show, and later taps change the list the caller holds.
        return selectedItems;
    }

    public T getItem(int position) {
        // A position at or past the end returns null; a negative position reaches ArrayList.get
        // and throws IndexOutOfBoundsException.
        if (position < items.size())
            return items.get(position);
        else
            return null;
    }

    public MultiChoiceDialog<T> setItemSelectListener(ItemSelectListener<T> listener) {
        this.itemSelectListener = listener;
        return this;
    }

    public MultiChoiceDialog<T> setTextConverter(ChoiceTextConverter<T> converter) {
        this.textConverter = converter;
        return this;
    }

    public MultiChoiceDialog<T> setSingleChoice() {
        // Call this before the list is first drawn, because each row picks its drawable when its
        // holder is created.
        this.singleChoice = true;
        return this;
    }

    /**
     * With false, a tap still replaces the single pick but leaves the dialog open, so a button can
     * confirm the choice.
     */
    public MultiChoiceDialog<T> setSingleChoiceDismiss(boolean dismissOnSelect) {
        this.singleChoice = true;
        this.dismissOnSelect = dismissOnSelect;
        return this;
    }

    public MultiChoiceDialog<T> setDisabledItems(T... disabledItems) {
        // Replaces the whole disabled set and redraws all rows to grey them out; items that are
        // already selected stay checked.
        this.disabledItems.clear();
        this.disabledItems.addAll(Arrays.asList(disabledItems));
        adapter.notifyDataSetChanged();
        return this;
    }

    /**
     * A binder fills each row's text view itself, in place of the text converter.
     */
    public MultiChoiceDialog<T> setItemBinder(DialogItemBinder<T> itemBinder) {
        // ChoiceHolder still sets the check mark and the enabled state after the binder runs, so
        // the binder only has to fill in the text.
        this.itemBinder = itemBinder;
        return this;
    }

    public MultiChoiceDialog<T> multiple() {
        // dismissOnSelect keeps its value but has no effect until single choice is set again.
        this.singleChoice = false;
        return this;
    }

    /**
     * Dialog's own title is not part of this layout, so a title set the Dialog way goes to the
     * title view.
     */
    @Override
    public void setTitle(CharSequence title) {
        setTitleText(title.toString());
    }

    @Override
    public void setTitle(int titleId) {
        setTitleText(getContext().getString(titleId));
    }

    // The names callers use for the setters above.
    public MultiChoiceDialog<T> singleChoice() { return setSingleChoice(); }
    /**
     * The varargs array is passed on unchanged, so null and empty calls behave as in
     * setSelectedItems.
     */
    public MultiChoiceDialog<T> setSelected(T... selectedItems) { return setSelectedItems(selectedItems); }
    public MultiChoiceDialog<T> setCheckedItems(T... selectedItems) { return setSelectedItems(selectedItems); }
    public MultiChoiceDialog<T> setItemTextProvider(ChoiceTextConverter<T> converter) { return setTextConverter(converter); }
    public MultiChoiceDialog<T> setTextFormatter(ChoiceTextConverter<T> converter) { return setTextConverter(converter); }
    public MultiChoiceDialog<T> setItemFormatter(ChoiceTextConverter<T> converter) { return setTextConverter(converter); }
    public MultiChoiceDialog<T> setChoiceTextConverter(ChoiceTextConverter<T> converter) { return setTextConverter(converter); }
    public MultiChoiceDialog<T> setItemTextFormatter(ChoiceTextConverter<T> converter) { return setTextConverter(converter); }
    public MultiChoiceDialog<T> setTextMapper(ChoiceTextConverter<T> converter) { return setTextConverter(converter); }
    public MultiChoiceDialog<T> setItemText(ChoiceTextConverter<T> converter) { return setTextConverter(converter); }
    public MultiChoiceDialog<T> setOnItemClickListener(ItemSelectListener<T> listener) { return setItemSelectListener(listener); }
    public MultiChoiceDialog<T> setOnItemPickListener(ItemSelectListener<T> listener) { return setItemSelectListener(listener); }
    public MultiChoiceDialog<T> setOnItemSelectListener(ItemSelectListener<T> listener) { return setItemSelectListener(listener); }
    public MultiChoiceDialog<T> setOnItemSelectedListener(ItemSelectListener<T> listener) { return setItemSelectListener(listener); }
    public MultiChoiceDialog<T> setOnItemSelected(ItemSelectListener<T> listener) { return setItemSelectListener(listener); }
    public MultiChoiceDialog<T> setOnChoiceListener(ItemSelectListener<T> listener) { return setItemSelectListener(listener); }
    public MultiChoiceDialog<T> setOnItemChooseListener(ItemSelectListener<T> listener) { return setItemSelectListener(listener); }
    public MultiChoiceDialog<T> setOnConfirmClickListener(ItemSelectListener<T> listener) { return setItemSelectListener(listener); }
    public MultiChoiceDialog<T> setOnSelectedChangedListener(ItemSelectListener<T> listener) { return setItemSelectListener(listener); }
    // Confirm (right) button.
    public MultiChoiceDialog<T> setOnConfirmListener(ButtonClickListener<T> cl) { return setRightButton(cl); }
    public MultiChoiceDialog<T> setConfirmListener(ButtonClickListener<T> cl) { return setRightButton(cl); }
    public MultiChoiceDialog<T> setRightListener(ButtonClickListener<T> cl) { return setRightButton(cl); }
    // The single button, a cancel in single-choice dialogs.
    public MultiChoiceDialog<T> setOnCancelClickListener(ButtonClickListener<T> cl) { return setSingleButton(cl); }
    public MultiChoiceDialog<T> setOnNegativeClickListener(ButtonClickListener<T> cl) { return setSingleButton(cl); }
    public MultiChoiceDialog<T> setNegativeListener(ButtonClickListener<T> cl) { return setSingleButton(cl); }
    public MultiChoiceDialog<T> setOnCloseListener(ButtonClickListener<T> cl) { return setSingleButton(cl); }
    public MultiChoiceDialog<T> setSingleChoiceListener(ButtonClickListener<T> cl) { return setSingleButton(cl); }
    public MultiChoiceDialog<T> setSelectableFilter(ButtonClickListener<T> cl) { return setSingleButton(cl); }
    public MultiChoiceDialog<T> setChoiceFilter(ButtonClickListener<T> cl) { return setSingleButton(cl); }
    public MultiChoiceDialog<T> setFilter(ButtonClickListener<T> cl) { return setSingleButton(cl); }
    public MultiChoiceDialog<T> setItemFilter(ButtonClickListener<T> cl) { return setSingleButton(cl); }

    public interface ButtonClickListener<T extends Object> {
        /**
         * Called with the dialog on each tap of its button; returning false keeps the dialog open.
         */
        boolean canDismiss(MultiChoiceDialog<T> dialog);
    }

    public interface ItemSelectListener<T extends Object> {
        /**
         * Asked on each tap of a row that is not disabled, before the selection changes; returning
         * false leaves both the selection and the dialog as they were.
         */
        boolean canSelect(MultiChoiceDialog<T> dialog, int position);
    }

    public interface ChoiceTextConverter<T extends Object> {
        String convert(T info);
    }

    class ChoiceHolder extends RVHolder<T> {
        RadioButton checkBox;
        TextView nameView;

        public ChoiceHolder(View itemView) {
            super(itemView);
            nameView = (TextView) getView(ViewIdResources.tv_name);
            checkBox = (RadioButton) getView(ViewIdResources.rb_status);
            // The drawable is fixed per holder from singleChoice at creation time, so rows created
            // earlier keep their old look.
            checkBox.setButtonDrawable(singleChoice ? DrawableIds.rb_single_choice_selector : DrawableIds.cb_multi_choice_selector);
        }

        @Override
        public void bind() {
            // The text comes from itemBinder first, then textConverter, then toString; rows drawn
            // after a new binder or converter is set use it.
            if (itemBinder != null)
                itemBinder.bindItem(nameView, info);
            else if (textConverter == null)
                nameView.setText(info.toString());
            else
                nameView.setText(textConverter.convert(info));
            checkBox.setChecked(selectedItems.contains(info));
            // The row, its text and its check mark are enabled together, so a disabled item looks
            // greyed out even while it is checked.
            itemView.setEnabled(!disabledItems.contains(info));
            nameView.setEnabled(itemView.isEnabled());
            checkBox.setEnabled(itemView.isEnabled());
        }
    }
}
