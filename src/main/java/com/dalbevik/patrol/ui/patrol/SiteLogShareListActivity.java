/*
 * Lists the patrol logs of one site that is found by an NFC code or a QR code passed in the
 * starting intent, fetched in a single request with no paging. onIntentReceived stores both codes
 * for createRequest. The response holds the site and its logs; mapSiteLogResult puts the site name
 * in the title bar and rewraps the logs in the list result type that the base list expects. Each
 * row is drawn by MemberSiteLogHolder, which adds the patroller's avatar, name and task marker to
 * the shared log row.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.SiteLogShareInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;

import io.reactivex.Observable;

import java.util.ArrayList;

public class SiteLogShareListActivity extends RecyclerListActivity<SiteLogInfo> {

    private String nfcCode;
    private String qrCode;
    private BaseQuickAdapter<SiteLogInfo, BaseViewHolder> adapter;

    /**
     * The shared resource manager is released every time the screen stops, not just when it is
     * destroyed, and before the base class's own stop handling.
     */
    @Override
    protected void onStop() {
        ActivityResourceManager.getInstance().release();
        super.onStop();
    }

    @Override
    protected Observable<HttpResult<ArrayList<SiteLogInfo>>> createRequest(int currentPage) {
        // currentPage is ignored, so every refresh repeats the same query; this matches load-more
        // being disabled.
        return PatrolApiClient.getInstance().getSiteLogsByCode(nfcCode, qrCode)
                 .map(this::mapSiteLogResult);
    }

    // Shows the shared site's name as title and unwraps its log list
    private HttpResult<ArrayList<SiteLogInfo>> mapSiteLogResult(HttpResult<SiteLogShareInfo> result) throws Exception{
        // The title is set only when the response names a site and the title view exists. code and
        // message are copied unchanged, while data is swapped for the site's log list. result.data
        // itself is read without a null check.
        if (result.data.site != null) {
            TextView siteName = findView(R.id.tv_top_title);
            if (siteName != null) {
                siteName.setText(result.data.site.name);
            }
        }
        HttpResult<ArrayList<SiteLogInfo>> newResult = new HttpResult<>();
        newResult.code = result.code;
        newResult.message = result.message;
        newResult.data = result.data.site_logs;
        return newResult;
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        nfcCode = intent.getStringExtra("key_nfc");
        qrCode = intent.getStringExtra("key_qr_code");
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    /**
     * The title starts empty; the real site name is filled in from the response in
     * mapSiteLogResult.
     */
    @Override
    protected String getPageTitle() {
        return "";
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        adapter = new BaseQuickAdapter<SiteLogInfo, BaseViewHolder>(R.layout.rv_item_org_site_log, items) {
            @Override
            protected void convert(BaseViewHolder holder, SiteLogInfo o) {
                // Only holders made by onCreateDefViewHolder are bound; any other holder type is
                // left unfilled.
                if (holder instanceof MemberSiteLogHolder) {
                    MemberSiteLogHolder holder1 = (MemberSiteLogHolder) holder;
                    holder1.info = o;
                    holder1.bind();
                }
            }

            @Override
            protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
                return new MemberSiteLogHolder(getItemView(R.layout.rv_item_org_site_log, parent));
            }
        };
        return adapter;
    }

    /**
     * Log row for the share list that adds who patrolled and whether the log came from a task on
     * top of the shared site log row.
     */
    private static class MemberSiteLogHolder extends SiteLogBaseHolder{

        private final ImageView avatarImage;
        private final TextView memberNameText;

        public MemberSiteLogHolder(View itemView) {
            super(itemView);
            avatarImage = getView(R.id.iv_avatar);
            memberNameText = getView(R.id.tv_member_name);
        }

        @Override
        public void bind() {
            super.bind();
            ImageUtils.loadImage(avatarImage, info.patrol_user_avatar);
            memberNameText.setText(info.patrol_user_name);
            // The task marker view is looked up on every bind rather than kept in a field. It
            // shows only for a positive task_id.
            TextView taskType = getView(R.id.tv_task_type);
            if(info.task_id > 0) {
                taskType.setVisibility(View.VISIBLE);
            } else {
                taskType.setVisibility(View.GONE);
            }
        }
    }
}
