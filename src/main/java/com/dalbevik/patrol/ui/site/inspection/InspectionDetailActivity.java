/*
 * Shows a read-only detail screen for one inspection item received in the launching Intent under
 * "info". Which sections are visible depends on the item's type. The item's Markdown tutorial is
 * fetched from the server when its tutorial id is non-zero. onCreate binds the views, fills them
 * through updateViews, then starts the refresh view, whose listener onRefresh fetches and renders
 * the tutorial. Edit opens InspectionEditMarkdownActivity with request code 1, and its returned
 * item and tutorial replace the shared fields before updateViews runs again. Delete asks for
 * confirmation, calls the server and closes, and finish reports RESULT_OK to the caller after
 * either a returned edit or a successful delete.
 */
package com.dalbevik.patrol.ui.site.inspection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;

import common.net.rx.observer.ErrorMessages;
import common.net.rx.observer.HttpObserver;
import common.net.rx.observer.ProgressObserver;
import common.text.markdown.MarkdownRenderer;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ClickUtils;
import com.dalbevik.libs.utils.PrefUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionOption;
import com.dalbevik.patrol.model.entity.TutorialInfo;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;

public class InspectionDetailActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    // components
    private RefreshView refreshView;
    private TextView categoryText;
    private TextView typeText;
    private TextView nameText;

    private View shortcutView;

    //judge
    private View judgeNormalLayout;
    private View judgeExceptionLayout;

    //value
    private View valueLayout;
    private View minLayout;
    private View maxLayout;
    private TextView defaultValueText;
    private CheckedTextView numericCheck;
    private TextView normalMinText;
    private TextView normalMaxText;

    // single choice & multiple choice
    private RecyclerView optionList;
    /**
     * Shared by single and multiple choice items; each row shows an option's description, a normal
     * or exception badge, and a default marker.
     */
    private BaseQuickAdapter<InspectionOption, BaseViewHolder> optionAdapter;

    // device
    private RecyclerView checkList;
    /**
     * Used for device items only; each cell shows just the option's description.
     */
    private BaseQuickAdapter<InspectionOption, BaseViewHolder> checkAdapter;

    // tutorial
    private TextView tutorialText;

    private TextView deleteText;
    private TextView editText;

    /**
     * Replaced as a whole after a returned edit, so views are always refilled from it by
     * updateViews rather than patched field by field.
     */
    private InspectionInfo inspectionInfo;
    /**
     * Raw Markdown text, kept unrendered so it can be passed to the editor; it stays at its
     * initial value when tutorial_id is 0 or the fetch fails.
     */
    private String tutorial = "";

    /**
     * Either of these flags makes finish() return RESULT_OK to the caller.
     */
    boolean resultChanged = false;
    boolean deleted = false;

    // methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_detail);
        // Precondition: the launcher must put an InspectionInfo under "info", because updateViews
        // and the other methods read its fields without a null check.
        inspectionInfo = (InspectionInfo) getIntent().getSerializableExtra("info");
        // initViews must run before updateViews, which writes into the views it binds; the
        // renderer is initialised before any tutorial is rendered.
        initViews();
        MarkdownRenderer.init(this);
        updateViews();
        // A tutorial_id of 0 means there is nothing to fetch, so the indicator is stopped;
        // otherwise the refresh view is started, and onRefresh, registered as its listener in
        // initViews, is where the fetch happens.
        if (inspectionInfo.tutorial_id == 0) {
            refreshView.finishRefresh();
        } else {
            refreshView.startRefresh();
        }
    }

    private void initViews() {
        // Goes through the overridden finish() so the result flags are honoured.
        getView(R.id.iv_top_back).setOnClickListener(this::onBackClick);
        ((TextView) getView(R.id.tv_top_title)).setText(context.getString(R.string.inspection_item_detail));
        refreshView = (RefreshView) getView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        categoryText = (TextView) getView(R.id.tv_category);
        typeText = (TextView) getView(R.id.tv_type);
        nameText = (TextView) getView(R.id.tv_name);

        judgeNormalLayout = getView(R.id.layout_judge_normal);
        judgeExceptionLayout = getView(R.id.layout_judge_exception);

        valueLayout = getView(R.id.layout_value);
        minLayout = getView(R.id.layout_min);
        maxLayout = getView(R.id.layout_max);
        defaultValueText = (TextView) getView(R.id.tv_default_value);
        numericCheck = (CheckedTextView) getView(R.id.tv_numeric);
        normalMinText = (TextView) getView(R.id.tv_normal_min);
        normalMaxText = (TextView) getView(R.id.tv_normal_max);

        optionList = (RecyclerView) getView(R.id.rv);
        optionList.setLayoutManager(new LinearLayoutManager(context));
        optionList.addItemDecoration(new RVDivider(context, R.color.divider, 1.0F));
        optionAdapter = new BaseQuickAdapter<InspectionOption, BaseViewHolder>
                (R.layout.rv_item_inspection_option_detail) {
            @Override
            protected void convert(BaseViewHolder helper, InspectionOption option) {
                helper.setText(R.id.tv_name, option.description);
                RoundTextView statusText = (RoundTextView) helper.getView(R.id.tv_status);
                RoundViewDelegate delegate = statusText.getDelegate();
                // Only the value 1 counts as normal; 0 or any other value is shown with the
                // exception text and colour.
                if (option.normal == 1) {
                    statusText.setText(R.string.site_log_normal);
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.site_status_normal));
                    delegate.j(ContextCompat.getColor(context, R.color
                            .site_status_normal));
                } else {
                    statusText.setText(R.string.site_log_exception);
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.site_status_exception));
                    delegate.j(ContextCompat.getColor(context, R.color
                            .site_status_exception));
                }
                View defaultText = helper.getView(R.id.tv_default);
                // Rows are recycled, so the else branch must reset the marker to GONE or it could
                // stay visible on a non-default option.
                if (option.default_selected == 1) {
                    defaultText.setVisibility(View.VISIBLE);
                } else {
                    defaultText.setVisibility(View.GONE);
                }
            }
        };
        optionList.setAdapter(optionAdapter);

        shortcutView = getView(R.id.tv_shortcut_option);

        checkList = (RecyclerView) getView(R.id.rv_check);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.U2(2);
        checkList.setLayoutManager(layoutManager);
        // Lets the list move with the enclosing scrolling page instead of scrolling on its own.
        checkList.setNestedScrollingEnabled(false);
        checkAdapter = new BaseQuickAdapter<InspectionOption, BaseViewHolder>(
                R.layout.rv_item_site_inspection_check) {

            @Override
            protected void convert(BaseViewHolder helper, InspectionOption item) {
                TextView checkText = (TextView) helper.getView(R.id.tv_name);
                checkText.setText(item.description);
            }
        };
        checkList.setAdapter(checkAdapter);
        tutorialText = (TextView) getView(R.id.tv_tutorial);

        deleteText = (TextView) getView(R.id.tv_delete);
        deleteText.setOnClickListener(this);
        editText = (TextView) getView(R.id.tv_edit);
        editText.setOnClickListener(this);
    }

    private void onBackClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        // If neither flag is set, no result is set, and the caller receives the Activity default
        // of RESULT_CANCELED.
        if (deleted || resultChanged) {
            setResult(RESULT_OK, new Intent());
        }
        super.finish();
    }


    @Override
    public void onRefresh() {
        ApiService.getInstance().getTutorial(inspectionInfo.tutorial_id)
                .compose(bindLifecycle())
                .subscribe(new HttpObserver<HttpResult<TutorialInfo>>() {
                    @Override
                    public void onNext(HttpResult<TutorialInfo> resp) {
                        refreshView.finishRefresh();
                        tutorial = resp.data.content;
                        // 每个换行符都替换成两个换行符
                        String markdown = tutorial.replaceAll("\r", "\n\n").replaceAll("\n", "\n\n");
                        // 使用Markdown渲染引擎渲染
                        MarkdownRenderer.from(markdown).into(tutorialText);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure only the error is shown; tutorial and tutorialText keep their
                        // earlier content.
                        refreshView.showError(ErrorMessages.getMessage(e));
                    }
                });
    }

    /**
     * Hides every type-specific section first, so that a re-run after an edit that changed the
     * type leaves no section from the old type showing. The type checks are tried in order and the
     * first that matches wins.
     */
    private void updateViews() {
        categoryText.setText(inspectionInfo.category_name);
        optionList.setVisibility(View.GONE);
        checkList.setVisibility(View.GONE);
        shortcutView.setVisibility(View.GONE);
        judgeNormalLayout.setVisibility(View.GONE);
        judgeExceptionLayout.setVisibility(View.GONE);
        valueLayout.setVisibility(View.GONE);
        minLayout.setVisibility(View.GONE);
        maxLayout.setVisibility(View.GONE);

        if (inspectionInfo.isJudge()) {
            typeText.setText(getString(R.string.true_false));
            judgeNormalLayout.setVisibility(View.VISIBLE);
            judgeExceptionLayout.setVisibility(View.VISIBLE);
        } else if (inspectionInfo.isSingleChoice()) {
            typeText.setText(R.string.single_choice);
            optionList.setVisibility(View.VISIBLE);
            // replaceData swaps in the whole options list, replacing any rows from a previous run.
            optionAdapter.replaceData(inspectionInfo.options);
        } else if (inspectionInfo.isMultiChoice()) {
            typeText.setText(getString(R.string.multiple_choice));
            optionList.setVisibility(View.VISIBLE);
            optionAdapter.replaceData(inspectionInfo.options);
        } else if (inspectionInfo.isEditValue()) {
            typeText.setText(getString(R.string.fill_blanks));
            valueLayout.setVisibility(View.VISIBLE);
            defaultValueText.setText(inspectionInfo.default_value);
            // A null rule or any numeric value other than 1 leaves the min and max rows hidden and
            // the box unchecked.
            if (inspectionInfo.rule != null && inspectionInfo.rule.numeric == 1) {
                numericCheck.setChecked(true);
                minLayout.setVisibility(View.VISIBLE);
                maxLayout.setVisibility(View.VISIBLE);
                normalMinText.setText(inspectionInfo.rule.normal_min);
                normalMaxText.setText(inspectionInfo.rule.normal_max);
            } else {
                numericCheck.setChecked(false);
            }
        } else if (inspectionInfo.isDevice()) {
            // Device items reuse the true/false label and both judge layouts, and also show the
            // shortcut view and the check list.
            typeText.setText(getString(R.string.true_false));
            judgeNormalLayout.setVisibility(View.VISIBLE);
            judgeExceptionLayout.setVisibility(View.VISIBLE);
            shortcutView.setVisibility(View.VISIBLE);
            checkList.setVisibility(View.VISIBLE);
            checkAdapter.replaceData(inspectionInfo.options);
        } else {
            typeText.setText(getString(R.string.unknown_type));
        }
        nameText.setText(inspectionInfo.name);

        // Delete and Edit stay only for an item owned by a non-zero organization equal to the
        // stored "user_org_id". For example, item org 7 with user org 7 keeps them, while org 0 or
        // org 8 hides them. Nothing here makes them visible again.
        if (inspectionInfo.organization_id == 0
                || inspectionInfo.organization_id != PrefUtils.getLong("user_org_id")) {
            deleteText.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data Intent means the editor returned nothing, so the screen keeps its current
        // item and tutorial.
        if (data == null)
            return;
        // Request code 1 matches the launch in onClick. The returned tutorial is rendered directly
        // rather than fetched again.
        if (requestCode == 1) {
            resultChanged = true;
            inspectionInfo = (InspectionInfo) data.getSerializableExtra("info");
            tutorial = data.getStringExtra("tutorial");
            // 每个换行符都替换成两个换行符
            String markdown = tutorial.replaceAll("\r", "\n\n")
                    .replaceAll("\n", "\n\n");
            // 使用Markdown渲染引擎渲染
            MarkdownRenderer.from(markdown).into(tutorialText);
            updateViews();
        }
    }

    @Override
    public void onClick(View v) {
        // Drops taps that come too soon after the last one, so a double tap cannot open two
        // dialogs or two editors.
        if (ClickUtils.isFastClick(v))
            return;
        if (v == deleteText) {
            CustomDialog dlg = new CustomDialog(context);
            dlg.setTitleText(context.getString(R.string.tips));
            dlg.setMessageText(context.getString(R.string.confirm_delete_inspection_item));
            dlg.setOnConfirmListener(() -> deleteInspection());
            dlg.show();
        } else if (v == editText) {
            // Device items cannot be edited from here; only a toast is shown.
            if (inspectionInfo.isDevice()) {
                ToastUtils.show(context.getString(R.string.taost_type_not_supported));
            } else {
                Intent intent = new Intent(context, InspectionEditMarkdownActivity.class);
                // The editor gets both the current item and the raw tutorial under the same keys
                // that onActivityResult reads back.
                intent.putExtra("info", inspectionInfo);
                intent.putExtra("tutorial", tutorial);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Shows the loading dialog, then sends the delete by item id. Only onNext sets deleted and
     * closes the screen, so a failed request leaves the screen open.
     */
    private boolean deleteInspection() {
        loadingDialog.show(context.getString(R.string.deleting));
        ApiService.getInstance().deleteInspection(inspectionInfo.id)
                .compose(bindLifecycle())
                .subscribe(new ProgressObserver<HttpResult<String>>() {
                    @Override
                    public void onNext(HttpResult<String> resp) {
                        ToastUtils.show(context.getString(R.string.toast_delete_success));
                        deleted = true;
                        // The qualified this is needed inside the anonymous observer; the call
                        // goes through the override, so deleted turns into RESULT_OK.
                        InspectionDetailActivity.this.finish();
                    }
                });
        return true;
    }

}
