/*
 * Hosts two task-creation forms: a cycle form in the frag_1 container and a temporary form in
 * frag_2, with only one visible at a time according to the rl_1 radio. The visible container
 * decides every action. The release button calls that form's submit or saveTask, and back asks
 * that form whether it is empty before leaving or showing an exit confirmation. The fragment
 * fields are assigned in onCreate after initViews, so the click and back handlers depend on
 * onCreate having run.
 */
package com.dalbevik.patrol.ui.task;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.test.R;

public class TaskAddActivity extends BaseActivity implements View.OnClickListener {
    private View cycleView, temporaryView;
    private TaskAddFragment cycleFragment;
    private TaskAddTempFragment temporaryFragment;

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.task_add));
        TextView confirm = (TextView) findCachedView(R.id.tv_top_commit);
        confirm.setText(context.getString(R.string.release));
        confirm.setOnClickListener(this);
        cycleView = findCachedView(R.id.frag_1);
        temporaryView = findCachedView(R.id.frag_2);
        RadioLayout rl1 = (RadioLayout) findCachedView(R.id.rl_1);
        // Checking rl_1 shows the cycle form and hides the temporary one; unchecking swaps them.
        // The listener touches only views, so it can run before the fragments exist.
        rl1.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                cycleView.setVisibility(View.VISIBLE);
                temporaryView.setVisibility(View.GONE);
            } else {
                cycleView.setVisibility(View.GONE);
                temporaryView.setVisibility(View.VISIBLE);
            }
        });
        RadioLayout rl2 = (RadioLayout) findCachedView(R.id.rl_2);
        // Starts on the cycle form.
        rl1.setChecked(true);
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when the visible form is empty. Otherwise a dialog asks first, and its
        // exit button calls finish directly rather than going through back handling again.
        if (cycleView.getVisibility() == View.VISIBLE) {
            if (cycleFragment.isFormEmpty()) {
                super.onBackPressed();
            } else {
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.confirm_exit_order));
                dialog.setContent(context.getString(R.string.tips_task_not_releast));
                dialog.setConfirmButton(context.getString(R.string.exit), () -> {
                    finish();
                    return true;
                });
                dialog.show();
            }
        } else if (temporaryView.getVisibility() == View.VISIBLE) {
            if (temporaryFragment.isFormEmpty()) {
                super.onBackPressed();
            } else {
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.confirm_exit_order));
                dialog.setContent(context.getString(R.string.tips_task_not_releast));
                dialog.setConfirmButton(context.getString(R.string.exit), () -> {
                    finish();
                    return true;
                });
                dialog.show();
            }
        } else {
            // When neither container is visible, back behaves normally.
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        switch (v.getId()) {
            case R.id.iv_top_back:
                onBackPressed();
                break;
            case R.id.tv_top_commit:
                // Release goes only to the visible form; if both are hidden, nothing happens.
                if (cycleView.getVisibility() == View.VISIBLE) {
                    cycleFragment.submit();
                } else if (temporaryView.getVisibility() == View.VISIBLE) {
                    temporaryFragment.saveTask();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_add);
        initViews();
        cycleFragment = new TaskAddFragment();
        temporaryFragment = new TaskAddTempFragment();
        // Both fragments are attached in one transaction, so each form exists and keeps its input
        // while its container is hidden.
        getSupportFragmentManager().beginTransaction().replace(R.id.frag_1, cycleFragment).replace(R.id.frag_2, temporaryFragment).commit();
        // Hides the temporary form explicitly, so the screen opens on the cycle form whatever the
        // radio listener did.
        temporaryView.setVisibility(View.GONE);
    }
}
