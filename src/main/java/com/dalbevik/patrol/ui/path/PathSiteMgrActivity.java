/*
 * Hosts site management and path management as two pages of a ViewPager, with two radio layouts
 * kept in step with the selected page. Each resume requests the site and path counts and writes
 * them into the tab labels. A search bar replaces the top bar when opened. It closes on cancel, on
 * back, or when the page changes. NFC tags read here are passed to the site page, and an optional
 * guide dialog can lead on to SiteAddActivity.
 */
package com.dalbevik.patrol.ui.path;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.nfc.SwipeBackBaseActivity;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SiteAddActivity;
import com.dalbevik.patrol.ui.site.SiteMgrFragment;
import com.dalbevik.libs.base.BaseDialog;

import photo.picker.adapter.FragmentListPagerAdapter;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;
import java.util.Map;

/**
 * 点位与线路管理
 */
public class PathSiteMgrActivity extends SwipeBackBaseActivity {
    private ViewPager viewPager;
    private TextView siteCountView;
    private TextView pathCountView;
    /**
     * Kept so that onTagRead can hand tags to the site page.
     */
    private SiteMgrFragment siteFragment;
    private View topBarLayout;
    private View searchLayout;
    private EditText keywordEdit;
    private View searchCancelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_site_mgr);

        // The guide appears only when the caller asks for it. It is not cancelable, so it closes
        // through its close or next-step views.
        if (getIntent().getBooleanExtra("guide_tips_show", false)) {
            BaseDialog dialog = new BaseDialog(context);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_tips_path_site_mgr);
            dialog.setClickIds(R.id.iv_close, R.id.iv_next_step);
            dialog.setOnClickListener((dia, id) -> {
                dia.dismiss();
                if (id == R.id.iv_next_step) {
                    // The next step passes the same guide flag on to SiteAddActivity.
                    Intent intent = new Intent(context, SiteAddActivity.class);
                    intent.putExtra("guide_tips_show", true);
                    startActivity(intent);
                }
            });
            dialog.show();
        }
        // initViews must run before the adapter is set, because it assigns viewPager.
        initViews();
        ArrayList<Fragment> fragments = new ArrayList<>();
        // Page 0 is the site fragment and page 1 the path fragment; these are the indices that the
        // radio listeners and onPageSelected use.
        fragments.add(siteFragment = new SiteMgrFragment());
        fragments.add(new PathManageFragment());
        viewPager.setAdapter(new FragmentListPagerAdapter<>(getSupportFragmentManager(), fragments));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both counts are fetched again on every resume, and each reply reads the "count" key. For
        // example, "12" gives the site label followed by "(12)".
        PatrolApiClient.getInstance().getDashboardData()
                .subscribe(new BaseSubscriber<HttpResult<Map<String, String>>>() {
                    @Override
                    public void onNext(HttpResult<Map<String, String>> result) {
                        siteCountView.setText(getString(R.string.site) + "(" + result.data.get("count") + ")");
                    }
                });
        PatrolApiClient.getInstance().getPathCount()
                .subscribe(new BaseSubscriber<HttpResult<Map<String, String>>>() {
                    @Override
                    public void onNext(HttpResult<Map<String, String>> result) {
                        pathCountView.setText(getString(R.string.path) + "(" + result.data.get("count") + ")");
                    }
                });
    }

    @Override
    protected void onTagRead(String tagSn) { // 读到NFC标签后交给点位页处理
        // Ignored if the site page has not been created.
        if (siteFragment != null) {
            siteFragment.openSiteByTag(tagSn);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search by running the cancel handler. It leaves the screen
        // only when no search is shown.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchCancelView.performClick();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        topBarLayout = findCachedView(R.id.layout_top_bar);
        // 返回
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        // 开始搜索
        findCachedView(R.id.iv_top_search).setOnClickListener(view -> {
            topBarLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            keywordEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(keywordEdit, InputMethodManager.SHOW_IMPLICIT);
        });

        // 搜索框
        searchLayout = findCachedView(R.id.layout_search);
        // Search starts hidden.
        searchLayout.setVisibility(View.GONE);
        // 搜索内容
        keywordEdit = (EditText) findCachedView(R.id.et_keyword);
        TextInputHelper textInputHelper = new TextInputHelper(keywordEdit);
        textInputHelper.setClearView(findCachedView(R.id.iv_keyword_clear));
        // The helper is attached as a text watcher, with the clear icon handed to it.
        keywordEdit.addTextChangedListener(textInputHelper);
        // 取消搜索
        searchCancelView = findCachedView(R.id.tv_search_cancel);
        searchCancelView.setOnClickListener(v -> {
            // Text is reset only when present; then the search bar is hidden, the top bar restored
            // and the keyboard hidden.
            if (keywordEdit.length() > 0)
                keywordEdit.setText("");
            searchLayout.setVisibility(View.GONE);
            topBarLayout.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        });

        // 点位
        siteCountView = (TextView) findCachedView(R.id.tv_site_count);
        // 线路
        pathCountView = (TextView) findCachedView(R.id.tv_path_count);

        RadioLayout radioSite = (RadioLayout) findCachedView(R.id.rl_1);
        RadioLayout radioPath = (RadioLayout) findCachedView(R.id.rl_2);
        // Checking a radio moves to its page, and a page change checks the radio back, so each
        // control keeps the other in step.
        radioSite.setOnCheckedChangeListener((layout, isChecked) -> {
            if (isChecked) {
                viewPager.setCurrentItem(0, true);
            }
        });
        radioPath.setOnCheckedChangeListener((layout, isChecked) -> {
            if (isChecked) {
                viewPager.setCurrentItem(1, true);
            }
        });
        // Assigned after the radio listeners, which read the field only when a radio becomes
        // checked.
        viewPager = (ViewPager) findCachedView(R.id.vp);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    radioSite.setChecked(true);
                } else {
                    radioPath.setChecked(true);
                }
                // Changing pages also closes the search bar, without clearing its text.
                searchLayout.setVisibility(View.GONE);
                topBarLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
