/*
 * A dialog for choosing task dates in one of two modes: tapping days on a seven-column month grid,
 * or checking weekdays in a row of checkboxes. The radio tabs rl_1 and rl_2 switch between modes,
 * and switching wipes the other mode's picks, so only the active mode carries a result. The grid
 * is backed by infos, which is rebuilt from PatrolUtils.getMonthDays for today's month plus
 * monthOffset (0 to 6). The picked DayInfo objects sit in selects, which survives month paging and
 * drives the highlight in convert. Callers configure the dialog through the chained setters, then
 * read isDayPick, getSelects or getWeekChecks inside the button listeners, whose boolean return
 * decides whether the dialog closes.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskDatePickDialog extends BaseDialog implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener {

    /**
     * Cells of the shown month grid, including padding cells with isCurMonth false. The adapter
     * holds this same list, so it is cleared and refilled in place, never replaced.
     */
    private final ArrayList<DayInfo> infos = new ArrayList<>();
    /**
     * Picked days. Membership is tested with contains and remove, so matching depends on
     * DayInfo.equals. The list is not cleared on month paging, so picks in other months are kept.
     */
    private final ArrayList<DayInfo> selects = new ArrayList<>();
    /**
     * Midnight of today in milliseconds: the fixed base that monthOffset is added to for both the
     * label and the grid.
     */
    private long curMonthMillis = 0;
    /**
     * Months ahead of curMonthMillis now on screen; the arrow handlers keep it within 0 to 6.
     */
    private int monthOffset = 0;
    /**
     * When false, tapping a new day replaces the whole selection instead of adding to it.
     */
    private boolean isMultiDayPick = true;
    private RadioLayout rl_1, rl_2;
    private ViewGroup ll_week, ll_date;
    private View weekBar;
    private TextView tv_date;
    private ImageView iv_pre_month, iv_next_month;
    private RecyclerView rv;
    private BaseQuickAdapter adapter;

    private TextView btn_negative;
    private TextView btn_positive;

    private int color_blue;
    private int color_disable;
    private OnClickListener negativeListener;
    private OnClickListener positiveListener;

    public TaskDatePickDialog(Context context) {
        super(context);

        setContentView(R.layout.dialog_task_add_calendar);

        rl_1 = getView(R.id.rl_1);
        rl_2 = getView(R.id.rl_2);
        // This listener uses ll_week, ll_date, weekBar, rv and adapter, which are only assigned
        // further down this constructor. It relies on no check change firing before construction
        // finishes.
        rl_1.setOnCheckedChangeListener((radio, isChecked) -> {
            if (isChecked) {
                ll_week.setVisibility(View.GONE);
                ll_date.setVisibility(View.VISIBLE);
                weekBar.setVisibility(View.VISIBLE);
                rv.setVisibility(View.VISIBLE);

                // Day mode: uncheck every weekday so that getWeekChecks returns nothing. Every
                // child of ll_week is cast to CheckBox, so the layout must hold only CheckBoxes
                // there.
                for (int i = 0; i < ll_week.getChildCount(); i++) {
                    CheckBox check = (CheckBox) ll_week.getChildAt(i);
                    check.setChecked(false);
                }
            } else {
                ll_week.setVisibility(View.VISIBLE);
                ll_date.setVisibility(View.GONE);
                weekBar.setVisibility(View.GONE);
                rv.setVisibility(View.GONE);

                // Week mode: drop the picked days and redraw, so the grid comes back empty when
                // switching back.
                selects.clear();
                adapter.notifyDataSetChanged();
            }
        });

        ll_week = getView(R.id.ll_week);
        ll_week.setVisibility(View.GONE);
        ll_date = getView(R.id.ll_date);
        weekBar = getView(R.id.weekBar);
        tv_date = getView(R.id.tv_dialog_date);
        iv_pre_month = getView(R.id.iv_dialog_pre_month);
        iv_next_month = getView(R.id.iv_dialog_next_month);
        iv_pre_month.setOnClickListener(this);
        iv_next_month.setOnClickListener(this);
        // Offset 0 is the earliest month allowed, so the back arrow starts disabled.
        iv_pre_month.setEnabled(false);
        rv = getView(R.id.rv_dialog_calendar);
        // Seven columns, one per weekday, so the cells from getMonthDays wrap into week rows.
        rv.setLayoutManager(new GridLayoutManager(context, 7));

        btn_negative = getView(R.id.btn_dialog_left);
        btn_positive = getView(R.id.btn_dialog_right);
        btn_negative.setOnClickListener(this);
        btn_positive.setOnClickListener(this);

        color_blue = ContextCompat.getColor(getContext(), R.color.top_bar_bg);
        color_disable = ContextCompat.getColor(getContext(), R.color.text_99);

        // 月日初始化
        Calendar calendar = Calendar.getInstance();
        // Zeroing the time fields makes curMonthMillis midnight today; every month offset is
        // applied to this instant.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        curMonthMillis = calendar.getTimeInMillis();
        tv_date.setText(DateUtils2.formatTime(curMonthMillis, "yyyy-MM"));
        infos.addAll(PatrolUtils.getMonthDays(curMonthMillis, 0));

        adapter = new BaseQuickAdapter<DayInfo, BaseViewHolder>(R.layout.rv_item_calendar, infos) {
            @Override
            protected void convert(BaseViewHolder helper, DayInfo item) {
                RoundTextView tv_day = helper.getView(R.id.tv_day);
                helper.setGone(R.id.iv_status, false);
                if (item.isCurMonth) {
                    tv_day.setVisibility(View.VISIBLE);
                    String day = DateUtils2.formatTime2(item.date, "d");
                    // item.date is in seconds, hence the multiplication by 1000 before comparing
                    // with millisecond clocks.
                    if (DateUtils.isToday(item.date * 1000L)) {
                        tv_day.setText(context.getString(R.string.today));
                    } else {
                        tv_day.setText(day);
                    }
                    RoundViewDelegate delegate = tv_day.getDelegate();
                    // A day is selectable if its timestamp is later than 24 hours before now. For
                    // example, a cell dated 10 hours ago passes, while one dated 34 hours ago gets
                    // color_disable text.
                    if (item.date * 1000L > System.currentTimeMillis() - 24 * 60 * 60 * 1000L) {
                        if (selects.contains(item)) {
                            // Picked selectable days pass color_blue to the delegate and get white
                            // text; unpicked ones pass a fully transparent value.
                            delegate.setBackgroundColor(color_blue);
                            tv_day.setTextColor(Color.WHITE);
                        } else {
                            delegate.setBackgroundColor(0x00000000);
                            tv_day.setTextColor(ContextCompat.getColor(context, R.color.text_enable));
                        }
                    } else {
                        delegate.setBackgroundColor(0x00000000);
                        tv_day.setTextColor(color_disable);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the padding cell's slot, so the days stay
                    // under the right weekday column.
                    tv_day.setVisibility(View.INVISIBLE);
                }
            }
        };
        adapter.setOnItemClickListener(this);

        rv.setAdapter(adapter);
        setDayPick();
    }

    public String getNegativeText() {
        return btn_negative.getText().toString().trim();
    }

    public ArrayList<DayInfo> getSelects() {
        // Returns the live list, not a copy; a caller's edits change what convert highlights on
        // the next redraw.
        return selects;
    }

    public ArrayList<Integer> getWeekChecks() {
        ArrayList<Integer> ints = new ArrayList<>();
        for (int i = 0; i < ll_week.getChildCount(); i++) {
            CheckBox check = (CheckBox) ll_week.getChildAt(i);
            if (check.isChecked()) {
                // Turns a child index into a weekday number where the last child wraps to 0. With
                // 7 children, index 0 gives 1 and index 6 gives 0.
                ints.add((i + 1) % ll_week.getChildCount());
            }
        }
        return ints;
    }

    public boolean isDayPick() {
        return rl_1.isChecked();
    }

    @Override
    public void onClick(View view) {
        if (view == btn_positive) {
            // A null listener or a true return dismisses the dialog; returning false keeps it
            // open.
            if (positiveListener == null || positiveListener.onClick(this)) {
                dismiss();
            }
        } else if (view == btn_negative) {
            if (negativeListener == null || negativeListener.onClick(this)) {
                dismiss();
            }
        } else if (view == iv_pre_month) {
            // Guard for when the dialog is already at the first allowed month.
            if (monthOffset == 0) {
                return;
            }
            --monthOffset;
            iv_next_month.setEnabled(true);
            if (monthOffset == 0) {
                iv_pre_month.setEnabled(false);
            }

            // The label and getMonthDays both use curMonthMillis plus the same offset, so the
            // heading always matches the grid.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(curMonthMillis);
            calendar.add(Calendar.MONTH, monthOffset);
            tv_date.setText(DateUtils2.formatTime(calendar.getTimeInMillis(), "yyyy-MM"));
            infos.clear();
            infos.addAll(PatrolUtils.getMonthDays(curMonthMillis, monthOffset));
            adapter.notifyDataSetChanged();
        } else if (view == iv_next_month) {
            // Upper limit: at most six months past the current one.
            if (monthOffset == 6) {
                return;
            }
            ++monthOffset;
            iv_pre_month.setEnabled(true);
            if (monthOffset == 6) {
                iv_next_month.setEnabled(false);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(curMonthMillis);
            calendar.add(Calendar.MONTH, monthOffset);
            tv_date.setText(DateUtils2.formatTime(calendar.getTimeInMillis(), "yyyy-MM"));
            infos.clear();
            infos.addAll(PatrolUtils.getMonthDays(curMonthMillis, monthOffset));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        DayInfo info = infos.get(position);
        if (!info.isCurMonth) {
            return;
        }
        // The same one-day cutoff as in convert, worked in seconds: now/1000 minus 86400.
        if (info.date < System.currentTimeMillis() / 1000 - 24 * 3600) {
            ToastUtils.showToast(getContext().getString(R.string.canot_pick_past_time));
            return;
        }
        if (selects.contains(info)) {
            selects.remove(info);
        } else {
            // Single-pick mode: replace the selection and redraw everything, since the previously
            // picked cell could be at any position.
            if (!this.isMultiDayPick) {
                selects.clear();
                selects.add(info);
                adapter.notifyDataSetChanged();
                return;
            }
            selects.add(info);
        }
        // A toggle or a multi-pick add changes only this cell, so one item refresh is enough.
        adapter.notifyItemChanged(position);
    }

    public TaskDatePickDialog setDayPick() {
        rl_1.setChecked(true);
        return this;
    }

    public TaskDatePickDialog setDayPickVisible(boolean visible) {
        rl_1.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The tab selector background is used only when both tabs are visible; a lone tab gets
        // plain white.
        if (rl_1.getVisibility() == View.VISIBLE && rl_2.getVisibility() == View.VISIBLE) {
            rl_1.setBackgroundResource(R.drawable.tab_bg_top_selector);
            rl_2.setBackgroundResource(R.drawable.tab_bg_top_selector);
        } else {
            rl_1.setBackgroundResource(R.color.white);
            rl_2.setBackgroundResource(R.color.white);
        }
        return this;
    }

    public TaskDatePickDialog setMultiDayPickEnable(boolean isMultiDayPick) {
        this.isMultiDayPick = isMultiDayPick;
        return this;
    }

    public void setNegativeListener(OnClickListener negativeListener) {
        // Same as the two-argument form, using the localized cancel string as the button text.
        this.setNegativeListener(getContext().getString(R.string.cancel), negativeListener);
    }

    public void setNegativeText(String text) {
        // Changes only the text; the current listener is passed back in unchanged.
        this.setNegativeListener(text, this.negativeListener);
    }

    public void setPositiveListener(OnClickListener positiveListener) {
        this.setPositiveListener(getContext().getString(R.string.confirm), positiveListener);
    }

    public TaskDatePickDialog setSelects(ArrayList<DayInfo> selects) {
        this.selects.clear();
        this.selects.addAll(selects);
        // Copies the given days into the owned list and redraws so their highlights appear.
        this.adapter.notifyDataSetChanged();
        return this;
    }

    public TaskDatePickDialog setWeekChecks(ArrayList<Integer> selects) {
        for (Integer index : selects) {
            // Inverse of getWeekChecks: weekday n maps to child n−1, and 0 wraps to the last
            // child. With 7 children, 0 gives 6 and 1 gives 0. Boxes are only checked, never
            // unchecked.
            int offset = (index + ll_week.getChildCount() - 1) % ll_week.getChildCount();
            CheckBox check = (CheckBox) ll_week.getChildAt(offset);
            check.setChecked(true);
        }
        return this;
    }

    public TaskDatePickDialog setWeekDayPick() {
        rl_2.setChecked(true);
        return this;
    }

    public TaskDatePickDialog setWeekPickVisible(boolean visible) {
        rl_2.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (rl_1.getVisibility() == View.VISIBLE && rl_2.getVisibility() == View.VISIBLE) {
            rl_1.setBackgroundResource(R.drawable.tab_bg_top_selector);
            rl_2.setBackgroundResource(R.drawable.tab_bg_top_selector);
        } else {
            rl_1.setBackgroundResource(R.color.white);
            rl_2.setBackgroundResource(R.color.white);
        }
        return this;
    }

    public TaskDatePickDialog setNegativeListener(String text, OnClickListener listener) {
        btn_negative.setText(text);
        this.negativeListener = listener;
        return this;
    }

    public TaskDatePickDialog setPositiveListener(String text, OnClickListener listener) {
        btn_positive.setText(text);
        this.positiveListener = listener;
        return this;
    }

    public interface OnClickListener {

        /**
         * 点击后是否关闭弹窗， 通过返回值
         */
        boolean onClick(TaskDatePickDialog dialog);
    }
}
