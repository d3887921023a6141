/*
 * Lets the user choose a daily start time, an end time that may fall on the next day, and a set of
 * weekdays, then hands them back to the caller. Times are kept as minutes since midnight; an end
 * above 24*60 means the next day. onCreate seeds the fields from intent extras, three dialogs
 * update the fields and their labels through positive listeners, and the commit button checks all
 * three and returns them under the same extra keys with RESULT_OK.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.widget.NextDayTimePickDialog;
import com.dalbevik.patrol.widget.TaskDatePickDialog;
import com.dalbevik.patrol.widget.TimePickDialog;

import java.util.ArrayList;
import java.util.Collections;

public class PlanPeriodActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Minutes since midnight. Every check treats 0 as not chosen, so a start of 00:00 counts as
     * unset.
     */
    private int startMinutes;
    /**
     * Same unit as startMinutes but may pass 1440, e.g. 1530 is 01:30 on the next day.
     */
    private int endMinutes;

    /**
     * Weekday numbers, where 1 is Monday through 7 Sunday; 0 is also read as Sunday.
     */
    private ArrayList<Integer> weekChecks = new ArrayList<>();

    private TextView startTimeView;
    private TextView endTimeView;
    private TextView periodView;

    private TaskDatePickDialog datePickDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_date);
        Intent intent = getIntent();
        // The field's own value, 0, is the default, so a missing extra leaves the time unset.
        startMinutes = intent.getIntExtra("startMinutes", startMinutes);
        endMinutes = intent.getIntExtra("endMinutes", endMinutes);
        // Replaces the initial empty list and is null when the extra is absent, which is why later
        // code checks for null.
        weekChecks = intent.getIntegerArrayListExtra("weekChecks");
        initViews();
        if (startMinutes > 0) {
            startTimeView.setText(String.format("%02d:%02d", startMinutes / 60, startMinutes % 60));
        }
        if (endMinutes > 0) {
            // minutes past 24:00 belong to the next day
            if (endMinutes > 24 * 60) {
                // Example: 1530 gives (25 % 24) = 1 and 30, shown as 01:30 with the next-day
                // prefix.
                endTimeView.setText(String.format("次日%02d:%02d",
                        (endMinutes / 60) % 24, endMinutes % 60));
            } else {
                endTimeView.setText(String.format("%02d:%02d",
                        endMinutes / 60, endMinutes % 60));
            }
        }
        if (weekChecks != null && !weekChecks.isEmpty()) {
            showPeriodText(weekChecks);
        }
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(this);
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.time);
        (findView(R.id.tv_top_commit)).setOnClickListener(this);
        findView(R.id.ll_start_time).setOnClickListener(this);
        findView(R.id.ll_end_time).setOnClickListener(this);
        findView(R.id.ll_period).setOnClickListener(this);
        startTimeView = (TextView) findView(R.id.tv_start_time);
        endTimeView = (TextView) findView(R.id.tv_end_time);
        periodView = (TextView) findView(R.id.tv_period);
        datePickDialog = new TaskDatePickDialog(activity);
        datePickDialog.setDayPickVisible(false);
        datePickDialog.setPositiveListener((dialog) -> onWeekChecksPicked(dialog));
    }

    /**
     * An empty selection is rejected with a toast and false. Otherwise the list is sorted so the
     * label reads in week order, e.g. [5, 1, 3] shows Monday, Wednesday, Friday.
     */
    private boolean onWeekChecksPicked(TaskDatePickDialog dialog) {
        ArrayList<Integer> checks = dialog.getWeekChecks();
        if (checks.isEmpty()) {
            ToastUtils.show(activity.getString(R.string.toast_cycle_task));
            return false;
        } else {
            weekChecks = checks;
            // Ascending order; the values are small, so the subtraction cannot overflow.
            Collections.sort(weekChecks, (o1, o2) -> (o1 - o2));
            showPeriodText(weekChecks);
            return true;
        }
    }

    /**
     * Stores hour*60+minute, e.g. 08:30 becomes 510. The start is not compared with the end here;
     * commit does that.
     */
    private void onStartTimePicked(TimePickDialog dialog, int id) {
        startMinutes = dialog.getHour() * 60 + dialog.getMinute();
        startTimeView.setText(String.format("%02d:%02d", startMinutes / 60, startMinutes % 60));
        dialog.dismiss();
    }

    private void onEndTimePicked(NextDayTimePickDialog dialog, int id) {
        int minutes = dialog.getMinutes();
        // Returning before dismiss() leaves the dialog open so the user can pick again.
        if (minutes <= startMinutes) {
            ToastUtils.show("结束时间必须大于开始时间");
            return;
        }
        if (minutes > 48 * 60 * 60 * 1000) {
            ToastUtils.show("任务不能跨两天");
            return;
        }
        endMinutes = minutes;
        // Same next-day formatting as in onCreate.
        if (minutes > 24 * 60) {
            endTimeView.setText(String.format("次日%02d:%02d",
                    (minutes / 60) % 24, endMinutes % 60));
        } else {
            endTimeView.setText(String.format("%02d:%02d",
                    minutes / 60, endMinutes % 60));
        }
        dialog.dismiss();
    }

    /**
     * Joins one localized label per number with "、". A null list gives an empty label.
     */
    private void showPeriodText(ArrayList<Integer> lists) {
        String period = "";
        if (lists == null) lists = new ArrayList<>();
        for(int checks: lists) {
            if (!TextUtils.isEmpty(period)) period += "、";
            if (checks == 1) {
                period += activity.getString(R.string.every_Monday);
            } else if (checks == 2) {
                period += activity.getString(R.string.every_Tuesday);
            } else if (checks == 3) {
                period += activity.getString(R.string.every_Wednesday);
            } else if (checks == 4) {
                period += activity.getString(R.string.every_Thursday);
            } else if (checks == 5) {
                period += activity.getString(R.string.every_Friday);
            } else if (checks == 6) {
                period += activity.getString(R.string.every_Saturday);
            } else if (checks == 7 || checks == 0) {
                period += activity.getString(R.string.every_Sunday);
            }
        }
        periodView.setText(period);
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeated taps so a dialog is not opened twice.
        if (RepeatCallFilter.isFastClick(v)) return;
        int i = v.getId();
        if (i == R.id.iv_top_back) {
            onBackPressed();

        } else if (i == R.id.ll_start_time) {
            TimePickDialog timePickDialog = new TimePickDialog(activity);
            timePickDialog.setTitle("请选择开始时间");
            // Only a chosen start is preset; otherwise the dialog keeps its own default.
            if (startMinutes > 0) {
                timePickDialog.setDate(startMinutes / 60, startMinutes % 60);
            }
            timePickDialog.setPositiveListener((this::onStartTimePicked));
            timePickDialog.show();
        } else if (i == R.id.ll_end_time) {
            NextDayTimePickDialog timePickDialog = new NextDayTimePickDialog(activity);
            timePickDialog.setTitle("请选择结束时间");
            if (endMinutes > 0) {
                timePickDialog.setMinutes(endMinutes);
            }
            timePickDialog.setPositiveListener((this::onEndTimePicked));
            timePickDialog.show();
        } else if (i == R.id.ll_period) {
            // The single dialog built in initViews is reused, so its checks are reset from
            // weekChecks before each show to reflect the last accepted choice.
            datePickDialog.setWeekDayPick();
            datePickDialog.setWeekChecks(weekChecks);
            datePickDialog.show();
        } else if (i == R.id.tv_top_commit) {
            // Validation runs in order: both times set, end after start, at least one weekday.
            // Only then is anything returned.
            if (startMinutes <= 0 || endMinutes <= 0) {
                ToastUtils.show("请选择开始结束时间");
                return;
            }
            if (endMinutes <= startMinutes) {
                ToastUtils.show("结束时间必须大于开始时间");
                return;
            }
            if (weekChecks == null || weekChecks.isEmpty()) {
                ToastUtils.show(activity.getString(R.string.toast_cycle_task));
                return;
            }

            // The keys match those read in onCreate, so the caller can pass a result back in
            // unchanged.
            Intent intent = new Intent();
            intent.putExtra("startMinutes", startMinutes);
            intent.putExtra("endMinutes", endMinutes);
            intent.putIntegerArrayListExtra("weekChecks", weekChecks);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
