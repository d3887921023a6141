/*
 * Shows a patrol's inspection logs in an expandable list grouped by department, where each log can
 * be marked normal or abnormal, answered through an option list or given a typed value. setLogs
 * groups the logs and puts the user's own department first. While that department is present, the
 * list starts collapsed to it alone, and a footer toggles the adapter's expanded flag to reveal
 * the rest. Group rows are drawn by GroupHolder and child rows by InspectionHolder; the child
 * holder writes answers straight into the InspectionLog objects the adapter holds and then rebinds
 * itself. Taps on a log's status are passed to the OnInspectionActionListener along with the row's
 * group and child positions.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.ELVBaseAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.InspectionOptionLog;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.TutorialDetailActivity;
import app.res.adapter.listener.OnInspectionActionListener;

import java.util.ArrayList;

public class SitePatrolAdapter extends ELVBaseAdapter {
    /**
     * Groups in display order. When the user's department is among them, it sits at index 0.
     */
    private ArrayList<DepartmentInfo> departments;
    private ExpandableListView listView;
    /**
     * Set by setLogs when any log belongs to userDepartmentId. It turns on the collapsed mode in
     * getGroupCount and the footer in notifyDataSetChanged.
     */
    private boolean hasUserDepartment;
    /**
     * Read once from shared preferences when the adapter is built, so later changes to that
     * preference are not seen by this instance.
     */
    private long userDepartmentId;
    /**
     * Adapter-wide flag flipped by the footer. It only affects the group count while
     * hasUserDepartment is true.
     */
    private boolean expanded;
    private OnInspectionActionListener listener;
    /**
     * Created once here. It is added to or removed from the list view on every
     * notifyDataSetChanged.
     */
    private TextView expandFooter;

    public SitePatrolAdapter(Context context, ExpandableListView listView, OnInspectionActionListener listener) {
        super(context);
        departments = new ArrayList<>();
        hasUserDepartment = false;
        expanded = false;
        this.listView = listView;
        this.listener = listener;
        userDepartmentId = SharedPrefs.getLong("user_department_id");
        expandFooter = new TextView(context);
        expandFooter.setGravity(Gravity.CENTER);
        expandFooter.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
        int padding = ImageUtils.dpToPx(15);
        expandFooter.setPadding(padding, padding, padding, padding);
        // Each tap switches between showing only the user's department and showing all of them.
        // The overridden notifyDataSetChanged also swaps the footer's label.
        expandFooter.setOnClickListener(view -> {
            expanded = !expanded;
            notifyDataSetChanged();
        });
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return departments.get(groupPosition).inspection_logs.size();
    }

    @Override
    public int getGroupCount() {
        // While collapsed, only the user's own department (kept first) is shown
        if (hasUserDepartment) {
            // For example, with 4 departments including the user's, this returns 1 while collapsed
            // and 4 when expanded.
            return expanded ? departments.size() : 1;
        } else {
            return departments.size();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The footer is removed first so repeated refreshes never stack more than one copy. It is
        // re-added only when there are other departments to reveal, for example 3 departments with
        // the user's present, but not when the user's department is the only one.
        listView.removeFooterView(expandFooter);
        if (hasUserDepartment && departments.size() > 1) {
            listView.addFooterView(expandFooter);
            if (expanded) {
                expandFooter.setText(context.getString(R.string.collapse_more_depart));
            } else {
                expandFooter.setText(context.getString(R.string.expand_more_depart));
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
        return new GroupHolder(View.inflate(context, R.layout.elv_group_site_inspection_log_edit, null));
    }

    /**
     * Returns the live list, not a copy, so a caller that edits it changes what the adapter shows.
     */
    public ArrayList<DepartmentInfo> getDepartments() {
        return departments;
    }

    @Override
    public InspectionLog getChild(int groupPosition, int childPosition) {
        return departments.get(groupPosition).inspection_logs.get(childPosition);
    }

    @Override
    public DepartmentInfo getGroup(int groupPosition) {
        return departments.get(groupPosition);
    }

    /**
     * Rebuilds all groups from a flat log list and resets hasUserDepartment before scanning, so a
     * previous call's state does not carry over.
     */
    public void setLogs(ArrayList<InspectionLog> logs) {
        departments.clear();
        hasUserDepartment = false;

        // Lookup by department id, so each department object is created once and later logs of
        // that department are appended to it in input order.
        LongSparseArray<DepartmentInfo> array = new LongSparseArray<>();
        DepartmentInfo departmentInfo;
        for (InspectionLog log : logs) {
            if (log.department_id == userDepartmentId) {
                hasUserDepartment = true;
            }
            departmentInfo = array.get(log.department_id);
            if (departmentInfo == null) {
                departmentInfo = new DepartmentInfo();
                departmentInfo.id = log.department_id;
                departmentInfo.name = log.department_name;
                array.put(departmentInfo.id, departmentInfo);
                if (departmentInfo.id == userDepartmentId) {
                    // The user's department goes to the front wherever it first appears. For
                    // example, logs from departments 7, 3 (the user's), 7 and 9 give the order [3,
                    // 7, 9], with department 7 holding two logs.
                    departments.add(0, departmentInfo);
                } else {
                    departments.add(departmentInfo);
                }
            }
            departmentInfo.inspection_logs.add(log);
        }
        // Refreshes the groups and also recomputes the footer for the new department set.
        notifyDataSetChanged();

        // A lone department that is not the user's is opened right away. The user's own department
        // is instead opened by GroupHolder.bind.
        if (departments.size() == 1 && !hasUserDepartment) {
            listView.expandGroup(0);
        }
    }

    @Override
    protected ELVChildHolder createChildHolder(Context context, int groupPosition) {
        return new InspectionHolder(View.inflate(context, R.layout.elv_child_site_inspection_log_edit, null));
    }

    /**
     * Binds a department header. The user's department shows a status and is always open; other
     * departments show an expand or collapse label, an arrow and a divider.
     */
    private class GroupHolder extends ELVGroupHolder<DepartmentInfo> {
        private TextView nameView;
        private TextView statusView;
        private TextView expandView;
        private ImageView expandIcon;
        private ImageView dividerView;

        public GroupHolder(View view) {
            super(view);
            nameView = getView(R.id.tv_name);
            statusView = getView(R.id.tv_status);
            expandView = getView(R.id.tv_expand);
            expandIcon = getView(R.id.iv_expand);
            dividerView = getView(R.id.iv_divider);
        }

        @Override
        public void bind() {
            if (data.id == userDepartmentId) {
                // this.expanded is the holder's inherited flag, not the adapter's footer flag.
                // Setting it to true before calling expandGroup means later binds of this row skip
                // the call.
                if (!this.expanded) {
                    this.expanded = true;
                    if (listView != null) {
                        listView.expandGroup(groupPosition);
                    }
                }
                statusView.setVisibility(View.VISIBLE);
                expandView.setVisibility(View.GONE);
                expandIcon.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.GONE);
                expandView.setVisibility(View.VISIBLE);
                expandIcon.setVisibility(View.VISIBLE);
                // The arrow is rotated 90 degrees and the divider hidden while the group is open;
                // both are restored when it is closed.
                if (this.expanded) {
                    expandView.setText(context.getString(R.string.collapse_patrol_item));
                    expandIcon.setRotation(90);
                    dividerView.setVisibility(View.GONE);
                } else {
                    expandView.setText("");
                    expandView.setText(context.getString(R.string.expand_patrol_item));
                    expandIcon.setRotation(0);
                    dividerView.setVisibility(View.VISIBLE);
                }
            }
            nameView.setText(data.name);
        }
    }


    /**
     * Binds one inspection log. Depending on the log's kind, the answer comes from the
     * normal/abnormal radios, from the radios plus a typed value, or from a list of options. Each
     * change is written into data and followed by a rebind.
     */
    public class InspectionHolder extends ELVChildHolder<InspectionLog>
            implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
        private RadioGroup choiceGroup;
        private RadioButton normalRadio;
        private RadioButton abnormalRadio;
        public EditText valueEdit;
        public RecyclerView optionList;
        BaseQuickAdapter<InspectionOptionLog, BaseViewHolder> optionAdapter;

        private TextView nameView;
        private TextView tutorialView;
        public TextView statusTipView;
        public TextView statusView;

        private InspectionHolder(View view) {
            super(view);
            choiceGroup = (RadioGroup) getView(R.id.rg);
            normalRadio = (RadioButton) getView(R.id.rb_1);
            abnormalRadio = (RadioButton) getView(R.id.rb_2);

            optionList = getView(R.id.rv);
            optionList.setLayoutManager(new LinearLayoutManager(context));
            optionAdapter = new BaseQuickAdapter<InspectionOptionLog, BaseViewHolder>(R.layout.rv_item_site_patrol_inspection_option) {
                @Override
                protected void convert(BaseViewHolder helper, InspectionOptionLog item) {
                    ImageView iconView = helper.getView(R.id.iv_status);
                    TextView nameView = helper.getView(R.id.tv_name);

                    nameView.setText(item.description);
                    // Multi-choice rows use each option's own checked state. Otherwise only the
                    // option at data.optionPosition is marked; for example, with optionPosition 2,
                    // only the third row shows the "on" icon.
                    boolean checked = data.isMultiChoice()
                            ? item.isChecked() : helper.getAdapterPosition() == data.optionPosition;
                    if (checked) {
                        iconView.setImageResource(data.isSingleChoice()
                                ? R.drawable.rb_single_choice_on : R.drawable.cb_multi_choice_on);
                    } else {
                        iconView.setImageResource(data.isSingleChoice()
                                ? R.drawable.rb_single_choice_off : R.drawable.cb_multi_choice_off);
                    }
                }
            };
            optionAdapter.setOnItemClickListener((adapter, view1, position) -> {
                InspectionOptionLog optionLog = (InspectionOptionLog) adapter.getItem(position);
                if (optionLog == null) {
                    return;
                }
                // Recorded in both modes, but only the single-choice branch of convert reads it.
                data.optionPosition = position;
                if (data.isMultiChoice()) {
                    optionLog.toggle();
                    // The log is recomputed from all its options. It counts as answered if any
                    // option is checked, and as abnormal (normal 0) as soon as a checked option
                    // has normal 0. For example, checked options with normal values 1 and 0 give
                    // isChecked true and normal 0.
                    data.isChecked = false;
                    data.normal = 1;
                    for (InspectionOptionLog log : data.option_logs) {
                        if (log.isChecked()) {
                            data.isChecked = true;
                            if (log.normal == 0) {
                                data.normal = 0;
                                break;
                            }
                        }
                    }
                } else {
                    data.isChecked = true;
                    // In single choice, the picked option alone sets the log's normal value.
                    data.normal = optionLog.normal;
                }
                // Rebinding refreshes the radios, the status text and the option icons from the
                // updated data.
                bind();
            });
            optionList.setAdapter(optionAdapter);

            nameView = getView(R.id.tv_name);
            tutorialView = getView(R.id.tv_tutorial);
            tutorialView.setOnClickListener(this);

            statusTipView = getView(R.id.tv_status_tips);
            statusView = getView(R.id.tv_status);
            statusView.setOnClickListener(this);

            valueEdit = getView(R.id.et_value);
        }

        @Override
        public void bind() {
            nameView.setText(data.inspection_name);
            tutorialView.setVisibility(data.tutorial_id == 0 ? View.GONE : View.VISIBLE);

            // Judge and device logs use only the radios. Value logs add the text field. Every
            // other kind shows the option list instead of the radios.
            if (data.isJudge() || data.isDevice()) {
                choiceGroup.setVisibility(View.VISIBLE);
                optionList.setVisibility(View.GONE);
                valueEdit.setVisibility(View.GONE);
                // The option list is emptied so a recycled holder does not keep the options of the
                // log it showed before.
                optionAdapter.replaceData(new ArrayList<>());
            } else {
                if (data.isEditValue()) {
                    choiceGroup.setVisibility(View.VISIBLE);
                    optionList.setVisibility(View.GONE);
                    valueEdit.setVisibility(View.VISIBLE);
                    optionAdapter.replaceData(new ArrayList<>());
                } else {
                    choiceGroup.setVisibility(View.GONE);
                    optionList.setVisibility(View.VISIBLE);
                    valueEdit.setVisibility(View.GONE);
                    optionAdapter.replaceData(data.option_logs);
                }
            }
            // The listeners are detached while the radios are reset and set from data. Otherwise
            // these programmatic changes would reach onCheckedChanged, which writes to data and
            // calls bind again.
            normalRadio.setOnCheckedChangeListener(null);
            abnormalRadio.setOnCheckedChangeListener(null);
            choiceGroup.clearCheck();
            if (data.isChecked) {
                if (data.normal == 1) {
                    normalRadio.setChecked(true);
                } else {
                    abnormalRadio.setChecked(true);
                }
                // The tip appears only for an abnormal result on a log that has not yet been
                // patrolled.
                statusTipView.setVisibility(data.normal != 1 && !data.isPatrol ? View.VISIBLE : View.GONE);
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusTipView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
            }
            normalRadio.setOnCheckedChangeListener(this);
            abnormalRadio.setOnCheckedChangeListener(this);

            // A patrolled log shows its result as link-styled text. An abnormal one reads fixed or
            // unrepaired depending on situation == 1, and unrepaired is drawn in red.
            if (data.isPatrol) {
                statusView.setBackgroundResource(R.color.transparent);
                if (data.normal == 1) {
                    statusView.setText(context.getString(R.string.state_normal));
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_blue, 0);
                } else {
                    if (data.situation == 1) {
                        statusView.setText(context.getString(R.string.state_fixed));
                        statusView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_blue, 0);
                    } else {
                        statusView.setText(context.getString(R.string.state_unrepaired));
                        statusView.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_red, 0);
                    }
                }
                if (!TextUtils.isEmpty(data.remark)) {
                    // Long remarks are cut to four characters. For example, the remark "leaking
                    // pipe" appends "-leak...", while "ok" appends "-ok".
                    if (data.remark.length() > 4) {
                        statusView.append("-" + data.remark.substring(0, 4));
                        statusView.append("...");
                    } else {
                        statusView.append("-" + data.remark);
                    }
                }
            } else {
                // An unpatrolled log shows a blue button for editing details instead of a result.
                statusView.setText(context.getString(R.string.edit_detail));
                statusView.setBackgroundResource(R.drawable.button_bg_blue_selector);
                statusView.setTextColor(ContextCompat.getColor(context, R.color.white));
                statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The watcher is detached so loading the stored value does not pass back through
            // onTextChanged. The cursor is then placed at the end of the text.
            valueEdit.removeTextChangedListener(this);
            valueEdit.setText(data.value);
            valueEdit.setSelection(valueEdit.length());
            valueEdit.addTextChangedListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the button becoming checked is handled. The matching uncheck of the other radio
            // is ignored, and normal becomes 1 for the normal radio and 0 for the abnormal one.
            if (isChecked) {
                data.isChecked = true;
                data.normal = buttonView == normalRadio ? 1 : 0;
                bind();
            }
        }

        @Override
        public void onClick(View v) {
            // Rapid repeated taps on the same view are dropped before any navigation or callback.
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            if (v == tutorialView) {
                Intent intent = new Intent(context, TutorialDetailActivity.class);
                intent.putExtra("tutorial_id", data.tutorial_id);
                context.startActivity(intent);
            } else {
                if (v == statusView) {
                    if (listener != null) {
                        // The status tap is passed up with this row's group and child positions
                        // and action code 0.
                        listener.onInspectionAction(groupPosition, childPosition, 0);
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit and stores the trimmed text, so data.value is always current
            // without waiting for focus loss.
            data.value = valueEdit.getText().toString().trim();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
}
