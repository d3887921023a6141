/*
 * Lets the user pick an absolute start and end date-time in epoch milliseconds and returns them to
 * the caller. onCreate seeds both fields and labels from intent extras. Two date-time dialogs
 * validate each pick in their positive listeners before storing it, and the commit button checks
 * the pair again before returning both with RESULT_OK.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.widget.DateTimePickDialog;

import java.util.Calendar;

public class TaskDateActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Epoch milliseconds; 0 means not chosen, both when reading extras and at commit.
     */
    private long startMillis;
    private long endMillis;

    private TextView startTimeView;
    private TextView endTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_date);
        Intent intent = getIntent();
        startMillis = intent.getLongExtra("startMillis", startMillis);
        endMillis = intent.getLongExtra("endMillis", endMillis);
        initViews();

        if (startMillis > 0) {
            startTimeView.setText(DateUtils2.format(startMillis, "yyyy-MM-dd HH:mm"));
        }
        if (endMillis > 0) {
            endTimeView.setText(DateUtils2.format(endMillis, "yyyy-MM-dd HH:mm"));
        }
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(this);
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.time);
        (findView(R.id.tv_top_commit)).setOnClickListener(this);
        findView(R.id.ll_start_time).setOnClickListener(this);
        findView(R.id.ll_end_time).setOnClickListener(this);

        startTimeView = (TextView) findView(R.id.tv_start_time);
        endTimeView = (TextView) findView(R.id.tv_end_time);
    }

    /**
     * Any moment of today is accepted even if already past; earlier days are rejected. Returning
     * false reports the pick as refused.
     */
    private boolean onStartPicked(DateTimePickDialog dialog) {
        long time = dialog.getTimeInMillis();
        if (!DateUtils.isToday(time) && time < System.currentTimeMillis()) {
            ToastUtils.show("不能选之前的时间");
            return false;
        }
        startMillis = time;
        startTimeView.setText(DateUtils2.format(startMillis, "yyyy-MM-dd HH:mm"));
        return true;
    }

    /**
     * Rebuilds the time from the dialog's fields with seconds and milliseconds zeroed, so the end
     * has whole-minute precision.
     */
    private boolean onEndPicked(DateTimePickDialog dialog) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, dialog.getYear());
        calendar.set(Calendar.MONTH, dialog.getMonth());
        calendar.set(Calendar.DATE, dialog.getDay());
        calendar.set(Calendar.HOUR_OF_DAY, dialog.getHour());
        calendar.set(Calendar.MINUTE, dialog.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long time = calendar.getTimeInMillis();
        // With no start chosen (0), any positive time passes this check.
        if (time <= startMillis) {
            ToastUtils.show("结束时间必须大于开始时间");
            return false;
        }
        // Unlike the start, the end may not lie in the past, even earlier today.
        if (time < System.currentTimeMillis()) {
            ToastUtils.show("结束时间不能早于现在");
            return false;
        }
        // midnight of the start day
        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(startMillis);
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MILLISECOND, 0);
        // The end may be at most 48 hours after midnight of the start day. A start at 22:00 and an
        // end at 23:59 the next day is 47h59m after that midnight and is accepted; 00:01 two days
        // after the start day is 48h01m and is rejected.
        if (startMillis > 0 && time - calStart.getTimeInMillis() > 2L * 24 * 60 * 60 * 1000) {
            ToastUtils.show("任务不能跨两天");
            return false;
        }
        endMillis = time;
        endTimeView.setText(DateUtils2.format(endMillis, "yyyy-MM-dd HH:mm"));
        return true;
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isFastClick(v)) return;
        int i = v.getId();
        if (i == R.id.iv_top_back) {
            onBackPressed();

        } else if (i == R.id.ll_start_time) {
            DateTimePickDialog timePickDialog = new DateTimePickDialog(activity);
            timePickDialog.setTitle("请选择开始时间");
            if (startMillis > 0) {
                timePickDialog.setMillis(startMillis);
            }
            timePickDialog.setPositiveListener((this::onStartPicked));
            timePickDialog.show();
        } else if (i == R.id.ll_end_time) {
            DateTimePickDialog timePickDialog = new DateTimePickDialog(activity);
            timePickDialog.setTitle("请选择结束时间");
            if (endMillis > 0) {
                timePickDialog.setMillis(endMillis);
            }
            timePickDialog.setPositiveListener((this::onEndPicked));
            timePickDialog.show();
        } else if (i == R.id.tv_top_commit) {
            // Checked again because the start can be changed after the end was picked.
            if (startMillis <= 0 || endMillis <= 0) {
                ToastUtils.show("请选择开始结束时间");
                return;
            }
            if (startMillis >= endMillis) {
                ToastUtils.show("结束时间必须大于开始时间");
                return;
            }
            Calendar calStart = Calendar.getInstance();
            calStart.setTimeInMillis(startMillis);
            calStart.set(calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH),
                    calStart.get(Calendar.DATE), 0, 0, 0);
            calStart.set(Calendar.MILLISECOND, 0);
            if (endMillis - calStart.getTimeInMillis() > 2L * 24 * 60 * 60 * 1000) {
                ToastUtils.show("任务不能跨两天");
                return;
            }
            // The keys match those read in onCreate, so the caller can reopen the screen with the
            // returned values.
            Intent intent = new Intent();
            intent.putExtra("startMillis", startMillis);
            intent.putExtra("endMillis", endMillis);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
