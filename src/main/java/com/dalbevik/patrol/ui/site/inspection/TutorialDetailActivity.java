/*
 * Shows a tutorial, rendered from Markdown, for the id given in the intent. Each refresh first
 * draws any cached copy and then asks the server for a fresh one, which replaces the cached text
 * when it arrives.
 */
package com.dalbevik.patrol.ui.site.inspection;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;

import photo.picker.http.ApiException;
import com.zzhoujay.richtext.RichText;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.data.local.TutorialCache;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.TutorialInfo;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;

public class TutorialDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RefreshView refreshView;
    private TextView tutorialText;
    /**
     * Stays 0 when the intent has no "tutorial_id" extra.
     */
    private long tutorialId = 0;

    private void onBackClick(View v) {
        finish();
    }

    @Override
    public void onRefresh() {
        // A cached copy shows content at once, before the network answers.
        TutorialInfo tutorialInfo = TutorialCache.findById(tutorialId);
        if (tutorialInfo != null) {
            refreshView.showContent();
            // CRLF and lone CR are converted to LF first, so each line ending is one line break. Each LF then gets two
            // trailing spaces, which Markdown treats as a hard line break.
            RichText.fromMarkdown(tutorialInfo.content.replaceAll("\r\n?", "\n")
                    .replaceAll("\n", "  \n")).into(tutorialText);
        }

        // The request is sent even when the cache hit, so the shown text is refreshed to the
        // server's version.
        ApiService.getInstance().getTutorialDetail(tutorialId)
                .compose(bindToLifecycle())
                .subscribe(new photo.picker.http.BaseSubscriber<HttpResult<TutorialInfo>>() {
                    @Override
                    public void onNext(HttpResult<TutorialInfo> t) {
                        refreshView.showContent();
                        // The reply goes through the same line-ending steps as the cached text, so
                        // both render alike.
                        RichText.fromMarkdown(t.data.content.replaceAll("\r\n?", "\n")
                                .replaceAll("\n", "  \n")).into(tutorialText);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error view is shown only when no cached content is on screen.
                        super.onError(e);
                        if (tutorialInfo == null) {
                            refreshView.showError(ApiException.getErrorMessage(e));
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_detail);
        tutorialId = getIntent().getLongExtra("tutorial_id", tutorialId);
        initViews();
        // The refresh view's listener is this activity, which starts the first load.
        refreshView.startRefresh();
        RichText.initCacheDir(this);
    }

    protected void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackClick(v));
        ((TextView) findView(R.id.tv_top_title)).setText(context.getString(R.string.inspection_tutorial));

        refreshView = findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        tutorialText = findView(R.id.tv_tutorial);
    }
}
