/*
 * Shows one BoardInfo, passed in the intent extra "info", as a read-only detail screen. onCreate
 * first calls initViews to bind the views and click listeners, then copies the path and member
 * list into fields and fills every text view and the photo grid. onClick later reads those fields
 * to open the site list without sorting, open the member list, or close the screen. Fade
 * transitions run both when the screen opens and in finish.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.BoardInfo;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SiteSortActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BoardShowActivity extends BaseActivity implements View.OnClickListener {

    private TextView statusText;            //状况
    private TextView nameText;              //线路/点位
    private TextView periodText;            //执勤日期
    private TextView timeText;              //执勤时间
    private TextView countText;             //需巡更次数
    private TextView orderText;             //是否按顺序巡更
    private TextView locationText;          //是否定位打卡
    private TextView memberCountText;       //队员领取状况
    private TextView remarkText;            //任务备注
    private RecyclerView photoRecyclerView; //任务相片
    private View memberView;                //点击队员领取状况

    /**
     * Set from info.path in onCreate and replaced by a new PathInfo when null, so the name display
     * and the site-list click never dereference a null path.
     */
    private PathInfo path;
    /**
     * Rebuilt from info.members in onCreate; when it is empty, onClick shows a toast instead of
     * opening TaskMemberActivity.
     */
    private ArrayList<MemberInfo> members = new ArrayList<>();
    private TaskPhotoAdapter adapter;

    /**
     * Overrides the close transition so it matches the fade applied in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The view fields stay null until this runs, so onCreate must call it before writing any text.
     */
    private void initViews() {
        statusText = findCachedView(R.id.tv_status);
        nameText = findCachedView(R.id.tv_name);
        periodText = findCachedView(R.id.tv_period);
        timeText = findCachedView(R.id.tv_time);
        memberCountText = findCachedView(R.id.tv_member_count);
        remarkText = findCachedView(R.id.tv_remark);

        photoRecyclerView = findCachedView(R.id.rv_photo);
        // Four photos per row; with nested scrolling off, the grid moves with the enclosing page
        // instead of scrolling on its own.
        photoRecyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        photoRecyclerView.addItemDecoration(new RVDivider(context, R.color.transparent, 10.0F));
        photoRecyclerView.setNestedScrollingEnabled(false);

        findCachedView(R.id.ll_name).setOnClickListener(this);
        memberView = findCachedView(R.id.ll_member);
        memberView.setOnClickListener(this);
        findCachedView(R.id.iv_delete).setOnClickListener(this);


        countText = findCachedView(R.id.tv_count);
        orderText = findCachedView(R.id.tv_order);
        locationText = findCachedView(R.id.tv_location);
    }

    @Override
    public void onClick(View v) {
        // Ignores a repeated tap on the same view so that one quick double tap cannot start two
        // activities.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.ll_name) {
            Intent intent = new Intent(context, SiteSortActivity.class);
            intent.putExtra("infos", path.sites);
            // The sites are passed with canSort false, so SiteSortActivity only lists them.
            intent.putExtra("canSort", false);
            startActivity(intent);
        } else if (id == R.id.ll_member) {
            if (members.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.no_person_receive_task));
            } else {
                Intent intent = new Intent(context, TaskMemberActivity.class);
                intent.putExtra("infos", members);
                startActivity(intent);
            }
        } else if (id == R.id.iv_delete) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_show);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        initViews();

        // The cast assumes the extra is present; a missing "info" fails on the next line.
        BoardInfo info = (BoardInfo) getIntent().getSerializableExtra("info");
        // Fills the format with drew_count first and then count, so 2 of 5 taken becomes the first
        // value 2 and the second 5.
        statusText.setText(String.format(context.getString(R.string.has_received_d_d), info.drew_count, info.count));
        path = info.path;
        if(path == null){
            path = new PathInfo();
        }
        // A temporary value of 0 shows the path name. Any other value joins the site names with
        // commas, so sites A, B and C show as "A,B,C" with no leading comma.
        if (path.temporary == 0) {
            nameText.setText(context.getString(R.string.path_brackets) + path.name);
        } else {
            StringBuilder builder = new StringBuilder();
            for (SiteInfo point : path.sites) {
                if (builder.length() == 0) {
                    builder.append(point.name);
                } else {
                    builder.append(",");
                    builder.append(point.name);
                }
            }
            nameText.setText(context.getString(R.string.point_brackets) + builder.toString());
        }
        //时间
        Calendar dayC = Calendar.getInstance();
        // The stamps are in seconds. Multiplying by 1000L keeps the result a long in milliseconds,
        // and the whole milliseconds leave no sub-second part, so dayStamp is exactly local
        // midnight in seconds.
        dayC.setTimeInMillis(info.prescribed_start_stamp * 1000L);
        dayC.set(Calendar.HOUR_OF_DAY, 0);
        dayC.set(Calendar.MINUTE, 0);
        dayC.set(Calendar.SECOND, 0);
        long dayStamp = dayC.getTimeInMillis() / 1000;
        // The times are minutes after that midnight. A start at 08:30 gives 510, which prints as
        // 08:30. An end on the next day keeps counting, so 1500 minutes prints as 25:00.
        int start = (int) ((info.prescribed_start_stamp - dayStamp) / 60);
        int end = (int) ((info.prescribed_end_stamp - dayStamp) / 60);
        periodText.setText(DateUtils2.formatTime2(dayStamp, "yyyy-MM-dd"));
        String time = String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d",
                start / 60, start % 60,
                end / 60, end % 60);
        timeText.setText(time);
        //巡更次数
        countText.setText(info.count + context.getString(R.string.times_ci));
        //顺序
        if (info.in_order == 1) {
            orderText.setText(context.getString(R.string.yes));
        } else {
            orderText.setText(context.getString(R.string.no));
        }
        //定位打卡
        if (info.position == 1) {
            locationText.setText(context.getString(R.string.yes));
        } else {
            locationText.setText(context.getString(R.string.no));
        }
        //备注
        if (TextUtils.isEmpty(info.remark)) {
            remarkText.setText(context.getString(R.string.no_remarks));
        } else {
            remarkText.setText(info.remark);
        }
        //队员
        members.clear();
        if (info.members != null) {
            members.addAll(info.members);
        }
        if (members.isEmpty()) {
            memberCountText.setText(context.getString(R.string.unattended));
        } else {
            memberCountText.setText(members.size() + context.getString(R.string.people));
        }
        //相片
        adapter = new TaskPhotoAdapter(context, info.photoFiles, false);
        photoRecyclerView.setAdapter(adapter);
    }


}
