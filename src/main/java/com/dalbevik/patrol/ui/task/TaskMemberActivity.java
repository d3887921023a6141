/*
 * Shows, as a read-only list, the members passed in the "infos" extra. Rows are drawn as one
 * stacked card. The first row has the card's top edge, the last row has its bottom edge, and a
 * single row gets the whole card. Pull-to-refresh is turned off because the data comes only from
 * the intent.
 */
package com.dalbevik.patrol.ui.task;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

public class TaskMemberActivity extends SwipeBackActivity {

    protected RecyclerView recyclerView;
    private BaseQuickAdapter<MemberInfo, BaseViewHolder> adapter;

    /**
     * Builds the adapter that onCreate fills right after, so this has to run before replaceData.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(view -> finish());
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.task_person));

        int margin = ImageUtils.dpToPx(5);
        recyclerView = (RecyclerView) findCachedView(R.id.rv);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        // Gives 15dp of space above the list and 5dp below. With clipping off, rows can scroll
        // through that space instead of being cut at the padding edge.
        recyclerView.setPadding(0, margin * 3, 0, margin);
        recyclerView.setBackgroundResource(R.color.gray_light_bg);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new BaseQuickAdapter<MemberInfo, BaseViewHolder>(R.layout.rv_item_member_task) {
            @Override
            protected void convert(BaseViewHolder helper, MemberInfo item) {
                View layout = helper.getView(R.id.layout_card_item);
                View divider = helper.getView(R.id.iv_divider);

                int margin = ImageUtils.dpToPx(5);
                // Chooses the card piece from the row's position. With three members, row 0 gets
                // the top piece, row 1 the center piece and row 2 the bottom piece. With one
                // member, row 0 gets the full card with bottom padding, because it is both first
                // and last.
                if (helper.getAdapterPosition() == 0) {
                    // No divider above the first row; every later row has one, so they separate
                    // the rows.
                    divider.setVisibility(View.GONE);
                    if (adapter.getData().size() == 1) {
                        layout.setBackgroundResource(R.drawable.card_item_bg);
                        layout.setPadding(margin, ImageUtils.dpToPx(3), margin, ImageUtils.dpToPx(7));
                    } else {
                        layout.setBackgroundResource(R.drawable.card_item_bg_top);
                        layout.setPadding(margin, ImageUtils.dpToPx(3), margin, 0);
                    }
                } else if (helper.getAdapterPosition() == adapter.getData().size() - 1) {
                    divider.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    layout.setPadding(margin, 0, margin, ImageUtils.dpToPx(7));
                } else {
                    divider.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.card_item_bg_center);
                    layout.setPadding(margin, 0, margin, 0);
                }

                ImageUtils.loadRelativeImage((ImageView) helper.getView(R.id.iv_avatar), item.avatar);
                ((TextView) helper.getView(R.id.tv_name)).setText(item.name);
            }
        };
        recyclerView.setAdapter(adapter);
        // The list never reloads, so the refresh indicator is hidden and its layout cannot be
        // pulled.
        findCachedView(R.id.refreshView).setVisibility(View.GONE);
        findCachedView(R.id.refreshLayout).setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rv_page);
        initViews();
        ArrayList<MemberInfo> members = (ArrayList<MemberInfo>) getIntent().getSerializableExtra("infos");
        // With no extra the list just stays empty.
        if (null != members)
            adapter.replaceData(members);
    }
}
