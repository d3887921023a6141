/*
 * Lets the user pick an inspection category from the server list or create a new one, and returns
 * the result to the caller as the "info" extra with RESULT_OK. The screen has two modes on one
 * layout: list mode (cancel, add, list) and add mode (go-back, commit, name field), switched in
 * onClick. Back in add mode goes back to list mode. The first load starts from a one-shot layout
 * listener, and every entry and exit uses a fade animation.
 */
package com.dalbevik.patrol.ui.site.inspection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;

import photo.picker.http.ErrorToastSubscriber;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.SiteGroupDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionGroup;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

public class CategoryPickActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private ArrayList<InspectionGroup> categories = new ArrayList<>();
    private RecyclerView recyclerView;
    private BaseQuickAdapter<InspectionGroup, BaseViewHolder> adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The category passed in by the caller as "info"; it is only used to mark the row with the
     * same id, and a missing extra means no row is marked.
     */
    private InspectionGroup selectedGroup;
    /**
     * Sent to getInspectionGroups; it defaults to true unless the caller passes
     * "key_include_system".
     */
    private boolean includeSystem = true; //是否包含系统分组

    private TextView cancelView;
    private TextView goBackView;
    private TextView addView;
    private TextView commitView;
    private TextView titleView;
    private EditText nameEdit;

    /**
     * Returns the tapped row from categories, the adapter's backing list, so position indexes the
     * rows shown.
     */
    private void onItemSelected(BaseQuickAdapter adapter,View view,int position) {
        Intent intent = new Intent();
        intent.putExtra("info", categories.get(position));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Matches the fade used on entry in onCreate so the screen fades out instead of sliding.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRefresh() {
        PatrolApiClient.getInstance().getInspectionGroups(includeSystem)
                .compose(bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<InspectionGroup>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<InspectionGroup>> httpResult) {
                        refreshLayout.setRefreshing(false);
                        // An empty result shows a toast but is still applied, so the list is
                        // cleared rather than keeping stale rows.
                        if(httpResult.data.isEmpty()) {
                            ToastUtils.show(getString(R.string.toast_category_empty));
                        }
                        adapter.replaceData(httpResult.data);
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // go-back is visible only in add mode, so Back there returns to the list instead of
        // closing the screen.
        if(goBackView.getVisibility() == View.VISIBLE) {
            onClick(goBackView);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Cancel is matched by reference and sent to onBackPressed, which in list mode closes the
        // screen without a result.
        if(v == cancelView) {
            onBackPressed();
        } else if(viewId == R.id.tv_goback) {
            // Restores list mode; any typed name stays in the hidden field.
            titleView.setText(context.getString(R.string.select_category));
            cancelView.setVisibility(View.VISIBLE);
            addView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            goBackView.setVisibility(View.GONE);
            commitView.setVisibility(View.GONE);
            nameEdit.setVisibility(View.GONE);
        } else if(viewId == R.id.tv_add) {
            // Enters add mode by hiding the list controls and showing the name field with the
            // keyboard.
            titleView.setText(context.getString(R.string.add_category));
            cancelView.setVisibility(View.GONE);
            addView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            goBackView.setVisibility(View.VISIBLE);
            commitView.setVisibility(View.VISIBLE);
            nameEdit.setVisibility(View.VISIBLE);
            nameEdit.requestFocus();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        } else if(viewId == R.id.tv_commit) {
            final String name = nameEdit.getText().toString().trim();
            // The trimmed name must not be empty, e.g. "   " gives a toast and no request.
            if(TextUtils.isEmpty(name)) {
                ToastUtils.show(context.getString(R.string.toast_hint_add_category));
                return;
            }

            // Duplicate names are checked against the local CategoryDao store before anything is
            // sent.
            if(SiteGroupDao.exists(name)) {
                ToastUtils.show(context.getString(R.string.have_same_category));
                return;
            }
            progressDialog.show(context.getString(R.string.submitting));

            PatrolApiClient.getInstance().addInspectionGroup(name)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<InspectionGroup>>(progressDialog) {
                        @Override
                        public void onNext(HttpResult<InspectionGroup> httpResult) {
                            InspectionGroup group = httpResult.data;
                            // The returned group's name is overwritten with the trimmed name
                            // entered here before it goes back to the caller.
                            group.name = name;

                            Intent intent = new Intent();
                            intent.putExtra("info", group);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_pick);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        Intent rxIntent = getIntent();
        selectedGroup = (InspectionGroup) rxIntent.getSerializableExtra("info");
        includeSystem = rxIntent.getBooleanExtra("key_include_system", includeSystem);

        titleView = (TextView) findView(R.id.tv_title);
        cancelView = (TextView) findView(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
        goBackView = (TextView) findView(R.id.tv_goback);
        goBackView.setOnClickListener(this);
        addView = (TextView) findView(R.id.tv_add);
        addView.setOnClickListener(this);
        commitView = (TextView) findView(R.id.tv_commit);
        commitView.setOnClickListener(this);
        nameEdit = (EditText) findView(R.id.et_name);
        // Commit is enabled only while the name field has text, and go-back and commit swap
        // colours so the active action stands out.
        nameEdit.addTextChangedListener(new TextInputHelper(nameEdit) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(nameEdit.length() > 0) {
                    goBackView.setTextColor(ContextCompat.getColor(context, R.color.text_enable));
                    commitView.setEnabled(true);
                    commitView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                } else {
                    goBackView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    commitView.setEnabled(false);
                    commitView.setTextColor(ContextCompat.getColor(context, R.color.gray_cc));
                }
            }
        });
        // Starts in list mode with the add-mode controls hidden and commit disabled.
        goBackView.setVisibility(View.GONE);
        commitView.setVisibility(View.GONE);
        commitView.setEnabled(false);
        nameEdit.setVisibility(View.GONE);


        refreshLayout = (SwipeRefreshLayout) findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new RVDivider(context, R.color.divider, 1.0F));

        (adapter = new BaseQuickAdapter<InspectionGroup, BaseViewHolder>(R.layout.rv_item_site_group_pick, categories) {
            @Override
            protected void convert(@NonNull BaseViewHolder holder, InspectionGroup info) {
                // Rows show the selected icon when their id equals selectedGroup's id, and the off
                // icon otherwise.
                holder.setImageResource(R.id.iv_status, selectedGroup != null && selectedGroup.id == info.id ?
                        R.drawable.rb_path_pick_on : R.drawable.rb_single_choice_off);
                holder.setText(R.id.tv_name, info.name);
            }
        }).setOnItemClickListener(this::onItemSelected);
        recyclerView.setAdapter(adapter);


        // The first load waits for layout so the refresh spinner can be shown; the listener
        // removes itself first so it runs only once.
        refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }
}
