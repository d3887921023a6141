/*
 * Shows a ranking detail screen whose period, scope, target and start time come from the launching
 * intent, and fills in a start time when none is passed. onCreate reads these values, then builds
 * a title holding the date or date range. It then hands the same values to two ranking pages in a
 * ViewPager. initViews links two tabs to the pager in both directions, so choosing a tab turns the
 * page and swiping checks the matching tab. The top-bar share button asks the visible page to
 * share its ranking.
 */
package com.dalbevik.patrol.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.test.R;
import photo.picker.adapter.FragmentListPagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Function:排行榜详情页
 */

public class RankDetailActivity extends SwipeBackActivity {

    private TextView titleView;
    private ViewPager viewPager;
    private RadioLayout firstTab, secondTab;

    /**
     * Also picks the date format of the title and whether the share button shows; values other
     * than 0 and 1 are treated like 2 (month).
     */
    private int period = 0;//排行榜统计周期：0-日，1-周，2-月
    /**
     * Passed on unchanged to both pages; 2 is used when the intent has no "scope" extra.
     */
    private int scope = 2;
    private long targetId;
    /**
     * Seconds since the epoch, not milliseconds; every date formatting and both pages rely on this
     * unit.
     */
    private long daySecond;//指定日期（时间戳）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_detail);

        //获取参数
        Intent intent = getIntent();
        //排行榜统计周期：0-日，1-周，2-月
        period = intent.getIntExtra("period", period);
        scope = intent.getIntExtra("scope", scope);
        targetId = intent.getLongExtra("targetId", targetId);
        daySecond = intent.getLongExtra("daySecond", daySecond);
        // Zero means no start time was passed, so the start of the current day, week or month is
        // worked out here.
        if (daySecond == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (period == 1) {
                // Monday is set as the first day of the week before choosing the day, so the date
                // moves back to this week's Monday and not to the Monday of a Sunday-first week.
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            } else if (period == 2) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            }
            // Divided by 1000 to match the seconds unit of daySecond.
            daySecond = calendar.getTimeInMillis() / 1000;
        }

        // Runs before the title is set, because titleView and viewPager are only assigned inside
        // initViews.
        initViews();

        titleView.setText(context.getString(R.string.rank_list));
        if (period == 0) {
            titleView.append(DateUtils2.formatTime2(daySecond, "(yyyy/MM/dd)"));
        } else if (period == 1) {
            String sDate = DateUtils2.formatTime2(daySecond, "yyyy/MM/dd");
            // Six days of seconds (6 × 86400 = 518400) are added to get the last day of the week
            // that starts on daySecond.
            String eYear = DateUtils2.formatTime2(daySecond + 60 * 60 * 24 * 6, "yyyy");
            // The closing bracket is part of the format pattern, so eDate already ends the range.
            String eDate = DateUtils2.formatTime2(daySecond + 60 * 60 * 24 * 6, "MM/dd)");
            // The end year is left out when the week starts and ends in the same year. A week
            // starting in late December shows the year on both ends.
            if (sDate.startsWith(eYear)) {
                titleView.append("(" + sDate + "-" + eDate);
            } else {
                titleView.append("(" + sDate + "-" + eYear + "/" + eDate);
            }
        } else {
            titleView.append(DateUtils2.formatTime2(daySecond, "(yyyy-MM)"));
        }

        ArrayList<Fragment> fragments = new ArrayList<>();
        // Creates two pages that get the same values and differ only in "index", which matches the
        // two tabs.
        for (int i = 0; i < 2; i++) {
            Fragment fragment = new RankDetailFragment();
            Bundle args = new Bundle();
            args.putInt("index", i);
            args.putInt("period", period);
            args.putInt("scope", scope);
            args.putLong("targetId", targetId);
            args.putLong("daySecond", daySecond);
            fragment.setArguments(args);
            fragments.add(fragment);
        }
        viewPager.setAdapter(new FragmentListPagerAdapter<>(
                getSupportFragmentManager(), fragments));
    }

    private void initViews() {
        // The back button closes the screen and does nothing else.
        findView(R.id.iv_top_back).setOnClickListener(v -> {
            finish();
        });

        titleView = findView(R.id.tv_top_title);
        ImageView imgShare = findView(R.id.iv_top_option);
        imgShare.setImageResource(R.drawable.top_bar_share);
        // Sharing is hidden for a monthly ranking, so shareRank is only reached for daily or
        // weekly rankings.
        if (period == 2) {
            imgShare.setVisibility(View.GONE);
        }
        imgShare.setOnClickListener(v -> {
            // Taps repeated too quickly on the same view are dropped, so a double tap does not
            // share twice.
            if (RepeatCallFilter.isRepeatedCall(v)) return;

            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter instanceof FragmentListPagerAdapter) {
                // The page to share is taken from the adapter at the current pager position, so it
                // always matches the page on screen.
                Fragment fragment = (Fragment) ((FragmentListPagerAdapter) adapter)
                        .getItem(viewPager.getCurrentItem());
                if (fragment instanceof RankDetailFragment) {
                    ((RankDetailFragment) fragment).shareRank();
                }
            }
        });

        firstTab = findView(R.id.rl_1);
        secondTab = findView(R.id.rl_2);
        firstTab.setOnCheckedChangeListener((radio, isChecked) -> {
            if (isChecked) viewPager.setCurrentItem(0, true);
        });
        secondTab.setOnCheckedChangeListener((radio, isChecked) -> {
            if (isChecked) viewPager.setCurrentItem(1, true);
        });
        viewPager = findView(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 exist, because two fragments are created in onCreate.
                if (position == 0) {
                    firstTab.setChecked(true);
                } else if (position == 1) {
                    secondTab.setChecked(true);
                }
            }
        });
    }
}
