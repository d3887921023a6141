/*
 * Shows the user's member level, points and progress to the next threshold above a paged list of
 * point records. onViewReady fills the header straight from the level and points stored in
 * SharedPrefs. Each list load first fetches the level summary and redraws the header from it. It
 * then writes level and points back to SharedPrefs and OrganizationDao and chains into
 * getLevelList for the requested page. The next threshold starts at 25 and is multiplied by 5
 * until it exceeds the points.
 */
package com.dalbevik.patrol.ui.user;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.HorizontalProgressBar;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LevelInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class MemberLevelActivity extends RecyclerListActivity<LevelInfo> {

    /**
     * One icon per level, indexed by the level after it is taken modulo the number of level names.
     */
    private static final int[] levelIcons = new int[] {
            R.drawable.member_level_0
            , R.drawable.member_level_1
            , R.drawable.member_level_2
            , R.drawable.member_level_3
            , R.drawable.member_level_4
            , R.drawable.member_level_5
            , R.drawable.member_level_6
    };
    private String[] levelNames;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member_level;
    }

    @Override
    protected String getPageTitle() {
        return getResources().getString(R.string.title_MyRank);
    }

    @Override
    protected void onViewReady() {
        // Swipe-to-refresh only starts when the list cannot scroll further up, that is, when it
        // sits at its top.
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> recyclerView.canScrollVertically(-1));

        levelIcon = (ImageView) findCachedView(R.id.iv_level);
        levelText = (TextView) findCachedView(R.id.tv_level);
        levelTipsText = (TextView) findCachedView(R.id.tv_level_tips);
        pointProgress = (HorizontalProgressBar) findCachedView(R.id.hpb_point);

        levelNames = getResources().getStringArray(R.array.level);
        int level = SharedPrefs.getInt("user_member_level");
        int point = SharedPrefs.getInt("user_member_point");

        // The stored level is wrapped by the number of level names; with 7 names, a level of 9
        // maps to index 2.
        int realLevel = level % levelNames.length;
        levelText.setText(getResources().getString(R.string.rank) + levelNames[realLevel]);
        levelIcon.setImageResource(levelIcons[realLevel]);
        // With 130 points, neither 25 nor 125 exceeds it, so maxPoint becomes 625 and the tips
        // show 130 earned and 495 still needed. With 0 points, the threshold stays at 25.
        int maxPoint = 25;
        while (point >= maxPoint) {
            maxPoint *= 5;
        }
        levelTipsText.setText(String.format(getResources().getString(R.string.rank_upgrade),
                point, (maxPoint - point)));

        pointProgress.setMaxProgress(maxPoint);
        pointProgress.setProgress(point);
    }

    @Override
    protected RecyclerView.ItemDecoration createDivider(int dividerColorRes, float height) {
        // Returns null instead of a decoration; rows draw their own divider view and card
        // backgrounds in the adapter.
        return null;
    }

    private ImageView levelIcon;
    private TextView levelText, levelTipsText;
    private HorizontalProgressBar pointProgress;

    @Override
    protected Observable<HttpResult<ArrayList<LevelInfo>>> createRequest(final int page) {
        return PatrolApiClient.getInstance().getLevelSummary()
                .flatMap((Function<HttpResult<LevelInfo>, io.reactivex.ObservableSource<? extends HttpResult<ArrayList<LevelInfo>>>>) result -> {
                    int level = result.data.level;
                    int point = result.data.point;
                    int realLevel = level % levelNames.length;

                    // This label uses the person-rank text and a full-width colon, unlike the rank
                    // prefix used in onViewReady.
                    levelText.setText(getResources().getString(R.string.person_rank) + "：" + levelNames[realLevel]);
                    levelIcon.setImageResource(levelIcons[realLevel]);
                    int maxPoint = 25;
                    while (point >= maxPoint) {
                        maxPoint *= 5;
                    }
                    levelTipsText.setText(String.format(getResources().getString(R.string.rank_upgrade),
                            point, (maxPoint - point)));

                    pointProgress.setMaxProgress(maxPoint);
                    pointProgress.setProgress(point);

                    SharedPrefs.putInt("user_member_level", level);
                    SharedPrefs.putInt("user_member_point", point);
                    // The member id stored in SharedPrefs keys the update in OrganizationDao.
                    OrganizationDao.setMemberPointLevel(SharedPrefs.getLong("user_member_id"), point, level);
                    return PatrolApiClient.getInstance().getLevelList(page);
                });
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        BaseQuickAdapter<LevelInfo, BaseViewHolder> adapter;
        adapter = new BaseQuickAdapter<LevelInfo, BaseViewHolder>(R.layout.rv_item_point, items) {

            @Override
            protected void convert(BaseViewHolder helper, LevelInfo item) {
                TextView typeText = helper.getView(R.id.tv_type);

                // Types other than 1 to 4 clear the previous text from the recycled view.
                if (item.type == 1) {
                    typeText.setText(getResources().getString(R.string.login));
                } else if (item.type == 2) {
                    typeText.setText(getResources().getString(R.string.task));
                } else if (item.type == 3) {
                    typeText.setText(getResources().getString(R.string.free_report));
                } else if (item.type == 4) {
                    typeText.setText(getResources().getString(R.string.exp_solution));
                } else {
                    typeText.setText("");
                }
                helper.setText(R.id.tv_time
                        , DateUtils2.formatTime2(item.create_time,"yyyy-M-d"));
                // %+d always prints a sign: 5 becomes +5, -3 stays -3, and 0 becomes +0.
                helper.setText(R.id.tv_point, String.format("%+d", item.point));

                int position = helper.getAdapterPosition();
                int padding = ImageUtils.dpToPx(5);
                // The last row closes the card with the bottom background, 15dp of bottom padding
                // and a hidden divider. Other rows use the center background and show the divider.
                // Both are reset on each bind because views are recycled.
                if (position == items.size() - 1) {
                    helper.itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    helper.itemView.setPadding(padding, 0, padding, ImageUtils.dpToPx(15));
                    helper.setGone(R.id.iv_divider, false);
                } else {
                    helper.itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                    helper.itemView.setPadding(padding, 0, padding, 0);
                    helper.setGone(R.id.iv_divider, true);
                }
            }
        };
        return adapter;
    }
}
