/*
 * Shows the member's rank, point progress and a paged list of point records. On the first page,
 * requestPage fetches the member info, and through flatMap showRankInfo updates the rank views,
 * stores level and point in preferences, then yields the point-record request. The list therefore
 * receives records on every page. initViews fills the same views from the stored values first, so
 * the rank from the last visit shows before the network answers. createAdapter renders each record
 * as one row of a card.
 */
package com.dalbevik.patrol.ui.org;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.utils.DensityUtils;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.PrefUtils;
import com.dalbevik.libs.widget.HorizontalProgressBar;
import com.dalbevik.patrol.data.local.LevelUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LevelInfo;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.BaseListActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.ArrayList;

public class MemberLevelActivity extends BaseListActivity<LevelInfo> {
    /**
     * Indexed by level modulo the number of level names, so the icon order has to follow the order
     * of the R.array.level names.
     */
    private static final int[] levelIcons = {R.drawable.member_level_0, R.drawable.member_level_1, R.drawable.member_level_2, R.drawable.member_level_3, R.drawable.member_level_4, R.drawable.member_level_5, R.drawable.member_level_6};

    private ImageView rankIcon;
    private TextView rankText, tipsText;
    private HorizontalProgressBar pointProgress;
    private String[] levelNames;

    /**
     * Runs inside the flatMap of the first-page request. It updates views and preferences as a
     * side effect, then returns the records request for the same page so the stream still delivers
     * the record list.
     */
    private ObservableSource showRankInfo(int page, MemberInfo info) throws Exception {
        int level = info.level;
        int point = info.point;
        // Wraps the level into the name table; for example, if the array held seven names, level 9
        // would pick index 2.
        int levelIndex = level % levelNames.length;
        rankText.setText(getResources().getString(R.string.person_rank) + "："+ levelNames[levelIndex]);
        rankIcon.setImageResource(levelIcons[levelIndex]);

        // next threshold: 25, 125, 625, ...
        int max = 25;
        // Multiplies by 5 until the threshold passes the points. For 30 points, max goes 25 then
        // 125, so the tip shows 30 points and 95 to go; 0 points keeps max at 25.
        while (point >= max) {
            max = max * 5;
        }
        tipsText.setText(String.format(getResources().getString(R.string.rank_upgrade), point, max-point));
        pointProgress.setMaxProgress(max);
        pointProgress.setProgress(point);
        // Stored so initViews can show this rank on the next visit before the request returns.
        PrefUtils.putInt("user_member_level", level);
        PrefUtils.putInt("user_member_point", point);
        LevelUtils.updateLevel(point, level);
        return ApiService.getInstance().getPointRecords(page).compose(bindLifecycle());
    }

    private boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // Lets the swipe-to-refresh gesture start only when the record list is scrolled to its
        // top.
        return recyclerView.canScrollVertically(-1);
    }

    @Override
    protected Observable<HttpResult<ArrayList<LevelInfo>>> requestPage(int page){
        // Later pages skip the member-info call and load records directly.
        if (page > 1) {
            return ApiService.getInstance().getPointRecords(page).compose(bindLifecycle());
        }
        // first page: refresh the member's rank before loading the records
        return ApiService.getInstance().getMemberInfo(PrefUtils.getLong("user_id"))
                .compose(bindLifecycle())
                .flatMap(info -> showRankInfo(page, info));
    }

    @Override
    protected String getTitleText(){
        return getResources().getString(R.string.title_MyRank);
    }

    @Override
    protected int getLayoutId(){
        return R.layout.activity_member_level;
    }

    /**
     * Supplies no item decoration; rows are framed by the card backgrounds and divider set in
     * convert.
     */
    @Override
    protected RecyclerView.o getItemDecoration(int direction, float space){
        return null;
    }

    @Override
    protected void initViews(){
        refreshLayout.setOnChildScrollUpCallback((parent, child) -> canChildScrollUp(parent, child));
        rankIcon = (ImageView) findView(R.id.iv_level);
        rankText = (TextView) findView(R.id.tv_level);
        tipsText = (TextView) findView(R.id.tv_level_tips);
        pointProgress = (HorizontalProgressBar) findView(R.id.hpb_point);
        levelNames = getResources().getStringArray(R.array.level);
        // Reads the values saved by showRankInfo and applies the same threshold rule, so the
        // header is filled before any request completes.
        int level = PrefUtils.getInt("user_member_level");
        int point = PrefUtils.getInt("user_member_point");
        int levelIndex = level % levelNames.length;
        rankText.setText(getResources().getString(R.string.rank) + levelNames[levelIndex]);
        rankIcon.setImageResource(levelIcons[levelIndex]);

        // next threshold: 25, 125, 625, ...
        int max = 25;
        while (point >= max) {
            max = max * 5;
        }
        tipsText.setText(String.format(getResources().getString(R.string.rank_upgrade),point, max-point));
        pointProgress.setMaxProgress(max);
        pointProgress.setProgress(point);
    }

    @Override
    protected BaseQuickAdapter createAdapter(){
        return new BaseQuickAdapter<LevelInfo, BaseViewHolder>(R.layout.rv_item_point, dataList) {
            @Override
            protected void convert(BaseViewHolder holder, LevelInfo info){
                TextView typeView = (TextView)holder.getView(R.id.tv_type);
                int type = info.type;
                // Types other than 1 to 4 show an empty type label.
                if (type == 1) {
                    typeView.setText(getResources().getString(R.string.login));
                }else if (type == 2){
                    typeView.setText(getResources().getString(R.string.task));
                }else if (type == 3){
                    typeView.setText(getResources().getString(R.string.free_report));
                }else if (type == 4){
                    typeView.setText(getResources().getString(R.string.exp_solution));
                }else {
                    typeView.setText("");
                }

                holder.setText(R.id.tv_time, DateUtils2.format(info.create_time, "yyyy-M-d"));
                // The %+d format always prints a sign, so 5 shows as +5 and -3 as -3.
                holder.setText(R.id.tv_point, String.format("%+d", info.point));
                int position = holder.getAdapterPosition();
                int pad = DensityUtils.dp2px(5);
                // The last row gets the bottom card background, 15dp extra bottom padding and the
                // opposite divider setting from the other rows, so the rows together read as one
                // card.
                if (position == (dataList.size() - 1)){
                    holder.itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    holder.itemView.setPadding(pad, 0, pad, DensityUtils.dp2px(15));
                    holder.setGone(R.id.iv_divider, false);
                }else {
                    holder.itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                    holder.itemView.setPadding(pad, 0, pad, 0);
                    holder.setGone(R.id.iv_divider, true);
                }
            }
        };
    }
}
