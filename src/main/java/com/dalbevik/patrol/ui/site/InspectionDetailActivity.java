/*
 * Shows one inspection item passed in under info: its type label, name, choice options and
 * tutorial text, along with delete and edit actions. The tutorial is fetched by tutorial_id
 * through the refresh view. The edit button opens InspectionEditMarkdownActivity with request code
 * 1, and its reply updates the name, options and tutorial shown here. Changes made on this page
 * must reach the caller, so finish reports RESULT_OK whenever a change was recorded.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionOption;
import com.dalbevik.patrol.model.entity.TutorialInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import com.zzhoujay.richtext.RichText;
import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

public class InspectionDetailActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private InspectionInfo inspection;
    private TextView typeView;
    private TextView nameView;
    private RecyclerView optionList;
    private TextView tutorialView;
    private TextView deleteView;
    private TextView editView;
    private BaseQuickAdapter<InspectionOption, BaseViewHolder> optionAdapter;
    private RefreshView refreshView;
    /**
     * Holds the latest tutorial text, from the server or the editor; it starts empty so the editor
     * receives text even when no tutorial has loaded.
     */
    private String tutorial = "";
    /**
     * Set once the editor has returned data; either flag makes finish send RESULT_OK.
     */
    boolean edited = false;
    boolean modified = false;

    @Override
    public void finish() {
        // Without a change the result is left untouched, so the caller sees Android's default
        // canceled result.
        if (modified || edited) {
            setResult(RESULT_OK, new Intent());
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent means the editor closed without returning data, so nothing here changes.
        if(data == null){
            return;
        }
        // Request code 1 is the one used when the edit view opens the editor.
        if (requestCode == 1) {
            edited = true;
            String name = data.getStringExtra("name");
            ArrayList<InspectionOption> options = (ArrayList<InspectionOption>) data.getSerializableExtra("options");
            tutorial = data.getStringExtra("tutorial");

            inspection.name = name;
            nameView.setText(name);

            // Each \r becomes two newlines, then every newline is doubled again: "a\nb" becomes
            // "a\n\nb", while "a\r\nb" ends up with six newlines between a and b.
            RichText.fromMarkdown(tutorial.replaceAll("\r", "\n\n").replaceAll("\n", "\n\n")).into(tutorialView);

            // Options are taken from the reply only for choice types; for other types the returned
            // list is ignored.
            if (inspection.isSingleChoice() || inspection.isMultiChoice()) {
                optionAdapter.replaceData(options);
                inspection.options = options;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that RepeatCallFilter flags as repeats are dropped, so a double tap does not open
        // two dialogs or two editors.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        if (v == deleteView) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setContentText(context.getString(R.string.confirm_delete_inspection_item));
            dialog.setOnConfirmListener(() -> {
                // This runs only after the user confirms. The loading dialog is shown first, and
                // the reply goes to an InspectionDeleteSubscriber holding this activity.
                loadingDialog.showLoading(context.getString(R.string.deleting));
                PatrolApiClient.getInstance()
                        .getInspectionDetail(inspection.id)
                        .compose(bindLifecycle())
                        .subscribe(new InspectionDeleteSubscriber(this));
                return true;
            });
            dialog.show();
        } else if (v == editView) {
            // Device items cannot be edited here; the user only gets a toast.
            if (inspection.isDevice()) {
                ToastUtils.showToast(context.getString(R.string.taost_type_not_supported));
                return;
            }
            Intent intent = new Intent(context, InspectionEditMarkdownActivity.class);
            // The editor gets the item and the current tutorial text, which stays empty until a
            // tutorial has loaded.
            intent.putExtra("info", inspection);
            intent.putExtra("tutorial", tutorial);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_detail);
        // The info extra is required, because every later step reads inspection without a null
        // check.
        inspection = (InspectionInfo) getIntent().getSerializableExtra("info");
        initViews();
        // The option list starts hidden and is shown only for single or multiple choice items.
        optionList.setVisibility(View.GONE);
        if (inspection.isJudge()) {
            typeView.setText(context.getString(R.string.true_false));
        } else if (inspection.isSingleChoice() || inspection.isMultiChoice()) {
            typeView.setText(context.getString(R.string.multiple_choice));
            optionList.setVisibility(View.VISIBLE);
            optionAdapter.replaceData(inspection.options);
        } else if (inspection.isEditValue()) {
            typeView.setText(context.getString(R.string.fill_blanks));
        } else if (inspection.isDevice()) {
            // Device items share the true/false label.
            typeView.setText(context.getString(R.string.true_false));
        } else {
            typeView.setText(context.getString(R.string.unknown_type));
        }

        // Items with a nonzero category id, and the item with id 1, get neither a delete nor an
        // edit action.
        if (inspection.inspection_category_id != 0 || inspection.id == 1) {
            deleteView.setVisibility(View.GONE);
            editView.setVisibility(View.GONE);
        }
        nameView.setText(inspection.name);
        // A tutorial_id of 0 means there is nothing to fetch. Otherwise the refresh view is asked
        // to refresh, and this activity is its refresh listener.
        if (inspection.tutorial_id == 0) {
            refreshView.hide();
        } else {
            refreshView.onRefresh();
        }

        RichText.initCacheDir(this);
    }

    @Override
    public void onRefresh() {
        // Fetches the tutorial by tutorial_id. On success it hides the refresh view and stores the
        // content in tutorial, so a later edit starts from it. On failure the refresh view shows
        // the error message instead.
        PatrolApiClient.getInstance().getTutorial(inspection.tutorial_id)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<TutorialInfo>>() {
                    @Override
                    public void onNext(HttpResult<TutorialInfo> tutorialInfoHttpResult) {
                        refreshView.hide();
                        tutorial = tutorialInfoHttpResult.data.content;
                        RichText.fromMarkdown(tutorial.replaceAll("\r", "\n\n").replaceAll("\n", "\n\n")).into(tutorialView);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                    }
                });
    }

    private void initViews() {
        // Back goes through finish, so the result rule there still applies.
        findView(R.id.iv_top_back).setOnClickListener((v -> finish()));
        ((TextView) findView(R.id.tv_top_title)).setText(context.getString(R.string.inspection_item_detail));

        refreshView = findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        typeView = findView(R.id.tv_type);
        nameView = findView(R.id.tv_name);

        optionList = findView(R.id.rv);
        optionList.setLayoutManager(new LinearLayoutManager(context));
        RecyclerView.ItemDecoration  itemDecoration = new RVDivider(context, R.color.divider, 1.0F);
        optionList.addItemDecoration(itemDecoration);

        optionAdapter = new BaseQuickAdapter<InspectionOption, BaseViewHolder>(R.layout.rv_item_inspection_option_detail) {
            @Override
            protected void convert(BaseViewHolder helper, InspectionOption item) {
                helper.setText(R.id.tv_name, item.description);
                // A normal value of 1 shows the normal label; every other value shows the
                // exception label.
                helper.setText(R.id.tv_status, item.normal == 1 ? context.getString(R.string.state_normal) : context.getString(R.string.exception));
            }
        };
        optionList.setAdapter(optionAdapter);

        tutorialView = findView(R.id.tv_tutorial);

        deleteView = findView(R.id.tv_delete);
        deleteView.setOnClickListener(this);
        editView = findView(R.id.tv_edit);
        editView.setOnClickListener(this);
    }
}
