/*
 * Shows one tutorial's markdown content, chosen by the "tutorial_id" extra. Each refresh first
 * renders any copy stored locally through TutorialDao, then fetches the tutorial from the server
 * and renders that over it. The screen can therefore fill at once from the local copy and update
 * when the request returns.
 */
package com.dalbevik.patrol.ui.site;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.TutorialInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.TutorialDao;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import com.zzhoujay.richtext.RichText;

/**
 * 巡检点教程详情
 */
public class TutorialDetailActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {
    private TextView contentView;
    private RefreshView refreshView;
    /**
     * Stays 0 when the extra is absent.
     */
    private long tutorialId = 0;

    protected void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        TextView titleView = findCachedView(R.id.tv_top_title);
        titleView.setText(context.getString(R.string.inspection_tutorial));

        refreshView = findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        contentView = findCachedView(R.id.tv_tutorial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_detail);
        tutorialId = getIntent().getLongExtra("tutorial_id", tutorialId);
        initViews();
        refreshView.onRefresh();
        // Sets RichText's cache directory for this activity.
        RichText.initCacheDir(this);
    }

    @Override
    public void onRefresh() {
        TutorialInfo tutorialInfo = TutorialDao.getTutorial(tutorialId);
        if (tutorialInfo != null) {
            refreshView.hide();
            // Line endings are normalized, turning CRLF and lone CR into LF. Each LF then gets two
            // trailing spaces, which markdown treats as a hard line break, so single newlines stay
            // visible. Example: "a\r\nb" becomes "a  \nb".
            RichText
                    .fromMarkdown(tutorialInfo.content.replaceAll("\r\n?", "\n").replaceAll("\n", "  \n"))
                    .into(contentView);
        }

        PatrolApiClient.getInstance().getTutorial(tutorialId)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<TutorialInfo>>() {
                    @Override
                    public void onNext(HttpResult<TutorialInfo> result) {
                        refreshView.hide();
                        // Applies the same newline conversion to the server copy, which replaces
                        // whatever was shown.
                        RichText
                                .fromMarkdown(result.data.content.replaceAll("\r\n?", "\n").replaceAll("\n", "  \n"))
                                .into(contentView);
                    }

                    @Override
                    public void onError(Throwable exception) {
                        super.onError(exception);
                        // A cached copy already on screen stays; the error view is only for no copy.
                        if (tutorialInfo == null) {
                            refreshView.showFailedWithTips(ApiException.getErrorMessage(exception));
                        }
                    }
                });
    }
}
