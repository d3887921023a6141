/*
 * Shows the top three of a ranking in podium order, with first place in the middle, second on the
 * left and third on the right. setRankList stores the entries under their 0-based rank and
 * refreshes the list. onBindViewHolder maps each of the three slots to a rank, and the view holder
 * sizes the avatar by slot. Tapping an avatar opens that member's details. Tapping the like icon
 * sends a like once, then updates the entry in memory and redraws the slot.
 */
package com.dalbevik.patrol.ui.report;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.RankInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.user.MemberDetailActivity;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

/**
 * Function:排行榜top3适配器
 */
public class RankTop3Adapter extends RecyclerView.Adapter<RVHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Entries stay in this map after binding, and view holders change them in place when a like
     * succeeds.
     */
    private SparseArray<RankInfo> rankMap = new SparseArray<>();//排行榜信息 key：排名

    public RankTop3Adapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // Always three slots once any entry exists, even with fewer than three ranks; slots with
        // no rank get null and are drawn invisible, so the podium keeps its shape.
        return rankMap.size() == 0 ? 0 : 3;
    }

    public void setRankList(ArrayList<RankInfo> rankList) {
        rankMap.clear();
        // Keys are list indices, so key 0 is first place. Entries past the third are stored but
        // never bound.
        for (int i = 0; i < rankList.size(); i++) {
            rankMap.put(i, rankList.get(i));
        }
        super.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Top3ViewHolder(inflater.inflate(
                R.layout.rv_item_rank_top3, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RVHolder holder, int position) {
        // 第二名放在左侧，第一名居中
        if (position == 0) {
            // Slot 0 on the left gets second place (key 1), and slot 1 in the middle gets first
            // place (key 0).
            holder.info = rankMap.get(1);
        } else if (position == 1) {
            holder.info = rankMap.get(0);
        } else {
            // Slot 2 keeps third place (key 2).
            holder.info = rankMap.get(position);
        }
        holder.bind();
    }

    private class Top3ViewHolder extends RVHolder<RankInfo> implements View.OnClickListener {

        private ImageView headerView, avatarView, likeView;
        private TextView siteCountView, memberNameView, likeCountView;

        Top3ViewHolder(View itemView) {
            super(itemView);
            headerView = getView(R.id.iv_header);
            avatarView = getView(R.id.iv_avatar);
            avatarView.setOnClickListener(this);
            likeView = getView(R.id.iv_like);
            likeView.setOnClickListener(this);
            siteCountView = getView(R.id.tv_site_count);
            memberNameView = getView(R.id.tv_member_name);
            likeCountView = getView(R.id.tv_like_count);
        }

        @Override
        public void bind() {
            // An empty slot is made INVISIBLE rather than GONE, so it still takes its space in the
            // row.
            if (info == null) {
                itemView.setVisibility(View.INVISIBLE);
                return;
            }

            itemView.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                    avatarView.getLayoutParams();
            // Only the middle slot, which holds first place, shows the header image and an 80dp
            // avatar with no top margin. The side slots use 60dp avatars pushed 20dp down, which
            // puts them lower than the winner.
            if (getAdapterPosition() == 1) {
                headerView.setVisibility(View.VISIBLE);
                layoutParams.width = layoutParams.height = ImageUtils.dpToPx(80);
                layoutParams.topMargin = 0;
            } else {
                headerView.setVisibility(View.INVISIBLE);
                layoutParams.width = layoutParams.height = ImageUtils.dpToPx(60);
                layoutParams.topMargin = ImageUtils.dpToPx(20);
            }
            avatarView.setLayoutParams(layoutParams);
            ImageUtils.loadRelativeImage(avatarView, info.avatar);
            // The count is joined to an empty string so setText gets text and not an int, which it
            // would treat as a resource id.
            siteCountView.setText("" + info.count);
            memberNameView.setText(info.name);
            // A today_like value of 1 means the current user has already liked this member today.
            likeView.setImageResource(info.today_like == 1 ? R.drawable.liked : R.drawable.unlike);
            likeCountView.setText("" + info.liked_count);
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isRepeatedCall(v)) return;

            if (v == avatarView) {
                Intent intent = new Intent(context, MemberDetailActivity.class);
                intent.putExtra("member_id", info.id);
                context.startActivity(intent);
            } else if (v == likeView) {
                // A second like on the same day is refused here, and no request is sent.
                if (info.today_like == 1) {
                    ToastUtils.showToast(context.getString(R.string.have_liked));
                    return;
                }
                // The second argument 2 is passed as it stands; what it selects is decided by the
                // API client.
                final RankInfo liked = info;
                PatrolApiClient.getInstance().like(liked.id, 2)
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                // On success the entry is changed in memory and the slot is
                                // redrawn, and the ranking is not fetched again. Failures go to
                                // the subscriber's error handling and leave the entry unchanged.
                                liked.today_like = 1;
                                liked.liked_count++;
                                if (info == liked) bind();
                            }
                        });
            }
        }
    }
}
