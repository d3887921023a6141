/*
 * A form for creating a new inspection item, or changing an existing one passed in under info,
 * with its type, name, choice options and tutorial. The choice radio shows or hides the option
 * list, and OptionAdapter's rows write each option's description and normal flag straight into its
 * InspectionOption. The commit button checks the form, builds a SafeJsonObject and sends it. A new
 * item goes to addInspection. An existing one goes to submitReport and, on success, returns its
 * name, options and tutorial in the result intent.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionOption;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

import org.json.JSONArray;

public class InspectionEditActivity extends SwipeBackActivity implements View.OnClickListener {
    private InspectionInfo inspection;
    private EditText tutorialEdit;
    private EditText nameEdit;
    private View addButton;
    private RecyclerView optionList;
    private RadioButton judgeRadio, choiceRadio, editRadio;
    private OptionAdapter optionAdapter;
    /**
     * The option list handed to OptionAdapter when it is created; a new item starts with two
     * entries here.
     */
    private ArrayList<InspectionOption> options = new ArrayList<>();

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        // A new option starts with normal set to 1, which is shown as the normal state.
        if (id == R.id.tv_add) {
            InspectionOption item = new InspectionOption();
            item.normal = 1;
            options.add(item);
            optionAdapter.notifyDataSetChanged();
        } else if (id == R.id.tv_top_commit) {
            SafeJsonObject params = SafeJsonObject.create();

            // The name is trimmed first, so a name made only of spaces counts as empty.
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showToast(context.getString(R.string.toast_input_content));
                return;
            }
            params.putValue("name", name);

            // The checked radio decides the type sent: judge sends 1, choice sends 3, and anything
            // else sends 4.
            if (judgeRadio.isChecked()) {
                params.putValue("type", "1");
            } else if (choiceRadio.isChecked()) {
                params.putValue("type", "3");
                // At least two options are needed, the same minimum the delete icon keeps.
                if (options.size() < 2) {
                    ToastUtils.showToast(context.getString(R.string.toast_multiple_choice));
                    return;
                }
                JSONArray array = new JSONArray();
                params.putValue("options", array);

                ArrayList<String> names = new ArrayList<>();
                for (int i = 0; i < options.size(); i++) {
                    InspectionOption option = options.get(i);
                    if (TextUtils.isEmpty(option.description)) {
                        // The toast numbers options from 1: an empty third option has i = 2, so
                        // the message shows 3.
                        ToastUtils.showToast(String.format(context.getString(R.string.toast_input_item_content), (i + 1)));
                        return;
                    }
                    // Descriptions must be distinct, and matching is exact. With "OK" and "OK" the
                    // second one stops the submit, while "ok" and "OK" both pass.
                    if (names.contains(option.description)) {
                        ToastUtils.showToast(context.getString(R.string.toast_repeat_submit));
                        return;
                    }
                    names.add(option.description);
                    SafeJsonObject object = SafeJsonObject.create();
                    object.putValue("description", option.description);
                    // The normal flag is sent as text, for example "1" or "0".
                    object.putValue("normal", "" + option.normal);
                    array.put(object);
                }
            } else {
                params.putValue("type", "4");
            }

            params.putValue("tutorial", tutorialEdit.getText().toString().trim());
            // Every check has passed by this point, so the loading dialog opens only when a
            // request is actually sent.
            loadingDialog.showLoading(context.getString(R.string.submitting));
            // No item passed in means a new one is being created.
            if (inspection == null) {
                PatrolApiClient.getInstance()
                        .addInspection(params)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<String> stringHttpResult) {
                                ToastUtils.showToast(context.getString(R.string.toast_submit_success));
                                // The caller only learns that an item was added; no fields come
                                // back.
                                setResult(RESULT_OK, new Intent());
                                finish();
                            }
                        });
            } else {
                // For an existing item its id is added, and the type is put again from
                // inspection.type under the same key.
                params.putValue("inspection_id", "" + inspection.id);
                params.putValue("type", "" + inspection.type);

                PatrolApiClient.getInstance()
                        .submitReport(params)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<String> stringHttpResult) {
                                ToastUtils.showToast(context.getString(R.string.toast_submit_success));
                                Intent intent = new Intent();
                                // The keys name, options and tutorial are the same ones
                                // InspectionDetailActivity reads back from its editor.
                                intent.putExtra("name", name);
                                intent.putExtra("options", options);
                                intent.putExtra("tutorial", tutorialEdit.getText().toString().trim());
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_edit);

        Intent intent = getIntent();
        inspection = (InspectionInfo) intent.getSerializableExtra("info");
        String tutorial = intent.getStringExtra("tutorial");
        // A missing tutorial extra becomes empty text.
        if (tutorial == null) {
            tutorial = "";
        }
        initViews();
        // The option list and add button start hidden; the choice radio's listener shows them when
        // that radio becomes checked.
        optionList.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);

        tutorialEdit.setText(tutorial);

        optionAdapter = new OptionAdapter(context, options);
        optionList.setAdapter(optionAdapter);

        // A new item starts with one normal (1) and one exception (0) option, which already meets
        // the minimum of two.
        if (inspection == null) {
            InspectionOption item = new InspectionOption();
            item.normal = 1;
            options.add(item);
            item = new InspectionOption();
            item.normal = 0;
            options.add(item);
            optionAdapter.notifyDataSetChanged();
        } else {
            nameEdit.setText(inspection.name);
            // Puts the cursor after the existing name.
            nameEdit.setSelection(nameEdit.length());

            // For an existing item only the radio of its current type stays visible, so the type
            // cannot be switched.
            if (inspection.isJudge()) {
                judgeRadio.setChecked(true);
                choiceRadio.setVisibility(View.GONE);
                editRadio.setVisibility(View.GONE);
            } else if (inspection.isSingleChoice() || inspection.isMultiChoice()) {
                // setData runs before setChecked, so the options are already in place when the
                // listener makes the list visible.
                optionAdapter.setData(inspection.options);
                choiceRadio.setChecked(true);
                judgeRadio.setVisibility(View.GONE);
                editRadio.setVisibility(View.GONE);
            } else if (inspection.isEditValue()) {
                editRadio.setChecked(true);
                judgeRadio.setVisibility(View.GONE);
                choiceRadio.setVisibility(View.GONE);
            } else if (inspection.isDevice()) {
                // Device items are not editable; the page closes right after the toast.
                ToastUtils.showToast(context.getString(R.string.taost_type_not_supported));
                finish();
            }
        }
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener((v -> finish()));
        findView(R.id.tv_top_commit).setOnClickListener(this);
        nameEdit = findView(R.id.et_name);
        addButton = findView(R.id.tv_add);
        addButton.setOnClickListener(this);
        judgeRadio = findView(R.id.rb_1);
        choiceRadio = findView(R.id.rb_2);
        // This listener is registered before onCreate checks any radio, so checking the choice
        // radio for an existing item already shows the list.
        choiceRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                optionList.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
            } else {
                optionList.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
            }
        });
        editRadio = findView(R.id.rb_3);
        optionList = findView(R.id.rv);
        optionList.setLayoutManager(new LinearLayoutManager(context));
        RVDivider itemDecoration = new RVDivider(context, R.color.divider, 1.0F);
        itemDecoration.setShowLast(true);
        optionList.addItemDecoration(itemDecoration);
        optionList.setNestedScrollingEnabled(false);

        tutorialEdit = findView(R.id.et_tutorial);
    }


    /**
     * The adapter for the editable option rows; each row edits the InspectionOption bound to it in
     * place.
     */
    private class OptionAdapter extends RVAdapter<InspectionOption> {

        public OptionAdapter(Context context, ArrayList<InspectionOption> datas) {
            super(context, datas);
        }

        @NonNull
        @Override
        public RVHolder<InspectionOption> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OptionViewHolder(inflater.inflate(R.layout.rv_item_inspection_option_edit, parent, false));
        }

        class OptionViewHolder extends RVHolder<InspectionOption> implements View.OnClickListener {
            private EditText nameEdit;
            private ImageView deleteIcon;
            private TextView statusView;
            private TextInputHelper watcher;

            OptionViewHolder(View itemView) {
                super(itemView);
                nameEdit = getView(R.id.et_name);
                deleteIcon = getView(R.id.iv_delete);
                deleteIcon.setOnClickListener(this);

                statusView = getView(R.id.tv_status);
                statusView.setOnClickListener(this);

                // Every text change writes the trimmed text into the bound option's description,
                // so the commit reads what was typed without a separate save step.
                watcher = new TextInputHelper(nameEdit, (view, s, start, before, count) -> info.description = nameEdit.getText().toString().trim());
            }

            @Override
            public void bind() {
                // The watcher is detached while the item's text is loaded, so setting text on a
                // reused row does not run it and write back into info.
                nameEdit.removeTextChangedListener(watcher);
                nameEdit.setText(info.description);
                nameEdit.setSelection(nameEdit.length());
                nameEdit.addTextChangedListener(watcher);

                // The same rule as the detail page applies: 1 is normal, anything else is
                // exception.
                if (info.normal == 1) {
                    statusView.setText(context.getString(R.string.state_normal));
                } else {
                    statusView.setText(context.getString(R.string.exception));
                }
            }

            @Override
            public void onClick(View v) {
                if (v == deleteIcon) {
                    // Deleting is refused when exactly two rows remain, keeping the two-option
                    // minimum.
                    if (data.size() == 2) {
                        ToastUtils.showToast(context.getString(R.string.toast_at_least));
                        return;
                    }
                    // getAdapterPosition gives this row's current index in the adapter's data
                    // list.
                    int position = getAdapterPosition();
                    data.remove(position);
                    // A full refresh rebinds every row after the removal.
                    optionAdapter.notifyDataSetChanged();
                } else if (v == statusView) {
                    // Repeat taps are dropped so that only one status dialog opens.
                    if (RepeatCallFilter.isRepeatedCall(v)) {
                        return;
                    }
                    MultiChoiceDialog dialog = new MultiChoiceDialog(context);
                    dialog.setSingleChoice();
                    dialog.setItems(new String[]{context.getString(R.string.state_normal), context.getString(R.string.exception)});
                    // The current label is pre-checked, so the dialog opens on the present state.
                    dialog.setCheckedItems(new String[]{statusView.getText().toString().trim()});
                    dialog.setOnChoiceListener((d, which) -> {
                        // Index 0 is the normal entry and sets normal to 1; the other entry sets
                        // it to 0, and the label is updated to match.
                        if (which == 0) {
                            info.normal = 1;
                            statusView.setText(context.getString(R.string.state_normal));
                        } else {
                            info.normal = 0;
                            statusView.setText(context.getString(R.string.exception));
                        }
                        return true;
                    });
                    dialog.show();
                }
            }
        }
    }
}
