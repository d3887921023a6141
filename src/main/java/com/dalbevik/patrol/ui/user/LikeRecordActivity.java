/*
 * Shows the user's like records as a paged list. RecyclerListActivity asks createRequest for each
 * page number and keeps the items list that the adapter binds. Each row shows the member's avatar,
 * name and the time of the like.
 */
package com.dalbevik.patrol.ui.user;

import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;

import io.reactivex.Observable;

import java.util.ArrayList;

public class LikeRecordActivity extends RecyclerListActivity<MemberInfo> {

    @Override
    protected Observable<HttpResult<ArrayList<MemberInfo>>> createRequest(int page) {
        return PatrolApiClient.getInstance().getLikeRecords(page);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        // The adapter is built over the inherited items list, so rows follow whatever the base
        // class loads into it.
        return new BaseQuickAdapter<MemberInfo, BaseViewHolder>(R.layout.rv_item_liek_record, items) {
            @Override
            protected void convert(BaseViewHolder helper, MemberInfo item) {
                ImageView avatarView = helper.getView(R.id.iv_avatar);
                TextView nameView = helper.getView(R.id.tv_name);
                TextView likeTimeView = helper.getView(R.id.tv_time);
                ImageUtils.loadRelativeImage(avatarView, item.avatar);
                nameView.setText(item.name);
                // create_time is shown with a two-digit year, month and day, then 24-hour hours
                // and minutes.
                likeTimeView.setText(DateUtils2.formatTime2(item.create_time, "yy-MM-dd HH:mm"));
            }
        };
    }

    @Override
    protected String getPageTitle() {
        return getResources().getString(R.string.like_record);
    }
}
