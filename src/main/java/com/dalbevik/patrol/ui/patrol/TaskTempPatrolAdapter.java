/*
 * Displays one editable row per InspectionLog and writes the user's answers straight back into
 * that log. Depending on the log's kind, a row shows normal/abnormal radio buttons, radios plus a
 * value field, or a nested list of options. Option taps and radio checks update the log's checked,
 * normal and option fields, then call bind again to redraw the row. The status view, visible once
 * an answer exists, either shows the patrol state and remark or acts as an edit button, and clicks
 * on it go to the PhotoActionListener with the row's adapter position.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.InspectionOptionLog;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.TutorialDetailActivity;

import photo.picker.listener.PhotoActionListener;

import java.util.ArrayList;

public class TaskTempPatrolAdapter extends RVAdapter<InspectionLog> {

    public class InspectionHolder extends RVHolder<InspectionLog> implements View.OnClickListener,
            TextWatcher, CompoundButton.OnCheckedChangeListener {

        private TextView nameView;
        private TextView tutorialView;
        private RadioGroup radioGroup;
        private RadioButton normalRadio;
        private RadioButton abnormalRadio;
        public RecyclerView optionList;
        public TextView statusTipsView;
        public TextView statusView;
        public EditText valueEdit;

        /**
         * Nested adapter created once per holder; bind swaps its data, so a recycled row never
         * keeps a previous log's options.
         */
        BaseQuickAdapter<InspectionOptionLog, BaseViewHolder> optionAdapter;

        private InspectionHolder(View view) {
            super(view);

            radioGroup = getView(R.id.rg);
            normalRadio = getView(R.id.rb_1);
            abnormalRadio = getView(R.id.rb_2);

            optionList = getView(R.id.rv);
            optionList.setLayoutManager(new LinearLayoutManager(context));
            optionAdapter = new BaseQuickAdapter<InspectionOptionLog, BaseViewHolder>(
                    R.layout.rv_item_site_patrol_inspection_option) {

                @Override
                protected void convert(BaseViewHolder helper, InspectionOptionLog item) {
                    ImageView statusView = helper.getView(R.id.iv_status);
                    TextView nameView = helper.getView(R.id.tv_name);
                    nameView.setText(item.description);
                    // Multi-choice options carry their own checked flag; otherwise only the row
                    // whose position equals info.optionPosition is drawn checked, e.g.
                    // optionPosition 2 marks just the third option.
                    boolean isChecked = info.isMultiChoice() ? item.isChecked() :
                            helper.getAdapterPosition() == info.optionPosition;
                    if (isChecked) {
                        // Radio images are used only for single choice; any other kind gets
                        // checkbox images.
                        statusView.setImageResource(info.isSingleChoice() ? R.drawable.rb_single_choice_on :
                                R.drawable.cb_multi_choice_on);
                    } else {
                        statusView.setImageResource(info.isSingleChoice() ? R.drawable.rb_single_choice_off :
                                R.drawable.cb_multi_choice_off);
                    }
                }
            };
            optionAdapter.setOnItemClickListener((adapter, view1, position) -> {
                InspectionOptionLog item = (InspectionOptionLog) adapter.getItem(position);
                if (item == null) {
                    return;
                }
                // Recorded on every tap, multi-choice included, and read back by convert for the
                // non-multi case.
                info.optionPosition = position;
                if (info.isMultiChoice()) {
                    item.toggle();
                    // Rebuilt from all options after the toggle: the log is checked if any option
                    // is checked, and abnormal as soon as a checked option has normal 0. E.g. A
                    // (normal 1) and B (normal 0) both checked gives isChecked true and normal 0;
                    // with nothing checked the log is unchecked with normal 1.
                    info.isChecked = false;
                    info.normal = 1;
                    for (InspectionOptionLog optionLog : info.option_logs) {
                        if (optionLog.isChecked()) {
                            info.isChecked = true;
                            if (optionLog.normal == 0) {
                                info.normal = 0;
                                break;
                            }
                        }
                    }
                } else {
                    // A single pick answers the log at once and copies that option's normal value.
                    info.isChecked = true;
                    info.normal = item.normal;
                }
                // Redraws the whole row, which also reloads the option list so the images follow
                // the new state.
                bind();
            });
            optionList.setAdapter(optionAdapter);

            nameView = getView(R.id.tv_name);
            tutorialView = getView(R.id.tv_tutorial);
            tutorialView.setOnClickListener(this);
            statusTipsView = getView(R.id.tv_status_tips);
            statusView = getView(R.id.tv_status);
            statusView.setOnClickListener(this);
            valueEdit = getView(R.id.et_value);
        }

        @Override
        public void bind() {
            nameView.setText(info.inspection_name);
            // Rows whose tutorial_id is 0 hide the tutorial link.
            tutorialView.setVisibility(info.tutorial_id == 0 ? View.GONE : View.VISIBLE);

            if (info.isJudge() || info.isDevice()) {
                radioGroup.setVisibility(View.VISIBLE);
                optionList.setVisibility(View.GONE);
                valueEdit.setVisibility(View.GONE);
                optionAdapter.replaceData(new ArrayList<>());
            } else {
                // Edit-value logs keep the radios and add the free text field; all remaining kinds
                // answer through the option list.
                if (info.isEditValue()) {
                    radioGroup.setVisibility(View.VISIBLE);
                    optionList.setVisibility(View.GONE);
                    valueEdit.setVisibility(View.VISIBLE);
                    optionAdapter.replaceData(new ArrayList<>());
                } else {
                    radioGroup.setVisibility(View.GONE);
                    optionList.setVisibility(View.VISIBLE);
                    valueEdit.setVisibility(View.GONE);
                    optionAdapter.replaceData(info.option_logs);
                }
            }

            // Listeners are detached while the radios are reset from the log; otherwise clearCheck
            // and setChecked would call onCheckedChanged, write back into the log and re-enter
            // bind.
            normalRadio.setOnCheckedChangeListener(null);
            abnormalRadio.setOnCheckedChangeListener(null);
            radioGroup.clearCheck();
            if (info.isChecked) {
                if (info.normal == 1) {
                    normalRadio.setChecked(true);
                } else {
                    abnormalRadio.setChecked(true);
                }
                // The tips line appears only for an abnormal answer when isPatrol is false.
                if (info.normal != 1 && !info.isPatrol) {
                    statusTipsView.setVisibility(View.VISIBLE);
                } else {
                    statusTipsView.setVisibility(View.GONE);
                }
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusTipsView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
            }
            normalRadio.setOnCheckedChangeListener(this);
            abnormalRadio.setOnCheckedChangeListener(this);

            if (info.isPatrol) {
                statusView.setBackgroundResource(R.color.transparent);
                if (info.normal == 1) {
                    statusView.setText(context.getString(R.string.state_normal));
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_blue, 0);
                } else {
                    // An abnormal answer reads as fixed when situation is 1, and as unrepaired in
                    // red otherwise.
                    if (info.situation == 1) {
                        statusView.setText(context.getString(R.string.state_fixed));
                        statusView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_blue, 0);
                    } else {
                        statusView.setText(context.getString(R.string.state_unrepaired));
                        statusView.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_red, 0);
                    }
                }
                if (!TextUtils.isEmpty(info.remark)) {
                    // Remarks over four characters are cut: 'broken pipe' is appended as
                    // '-brok...', while 'leak' is appended whole as '-leak'.
                    if (info.remark.length() > 4) {
                        statusView.append("-" + info.remark.substring(0, 4));
                        statusView.append("...");
                    } else {
                        statusView.append("-" + info.remark);
                    }
                }
            } else {
                // Outside patrol mode the status view becomes a blue button with no arrow; setting
                // the background and drawables on each bind undoes patrol styling left on recycled
                // rows.
                statusView.setText(context.getString(R.string.edit_detail));
                statusView.setBackgroundResource(R.drawable.button_bg_blue_selector);
                statusView.setTextColor(ContextCompat.getColor(context, R.color.white));
                statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The watcher is removed while the log's value is loaded, so setText does not trigger
            // onTextChanged and store that value back into the log.
            valueEdit.removeTextChangedListener(this);
            valueEdit.setText(info.value);
            // Puts the cursor after the loaded text.
            valueEdit.setSelection(valueEdit.length());
            valueEdit.addTextChangedListener(this);
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            if (v == tutorialView) {
                Intent intent = new Intent(context, TutorialDetailActivity.class);
                intent.putExtra("tutorial_id", info.tutorial_id);
                context.startActivity(intent);
            } else if (v == statusView) {
                if (listener != null) {
                    // Action 0 with the current adapter position; nothing happens when no listener
                    // was given.
                    listener.onPhotoAction(0, getAdapterPosition());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Saves the trimmed text on every keystroke, so info.value never holds leading or
            // trailing spaces.
            info.value = valueEdit.getText().toString().trim();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Switching radios fires once for the button being unchecked and once for the one
            // being checked; only the checked event updates the log, marking it answered and
            // setting normal to 1 only for normalRadio.
            if (isChecked) {
                info.isChecked = true;
                info.normal = buttonView == normalRadio ? 1 : 0;
                bind();
            }
        }
    }

    private PhotoActionListener listener;

    public TaskTempPatrolAdapter(Context context, ArrayList<InspectionLog> data,
                                 PhotoActionListener listener) {
        super(context, data);
        this.listener = listener;
    }

    @NonNull
    @Override
    public RVHolder<InspectionLog> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All rows share one layout and one holder type.
        return new InspectionHolder(inflater.inflate(
                R.layout.elv_child_site_inspection_log_edit, parent, false));
    }
}
