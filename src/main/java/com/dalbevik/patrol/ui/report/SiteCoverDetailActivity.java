/*
 * Shows point-coverage details for one period in three swipeable pages, each a SiteCoverFragment
 * told its page index, with a three-tab header kept in step with the pager. onCreate reads the
 * period, scope, target and day from the Intent, replaces the day with the period start given by
 * PatrolUtils.getPeriodStart, builds a title suffix for that period, and passes the adjusted
 * values to every page. The Intent's optional "position" chooses the page shown first.
 */
package com.dalbevik.patrol.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import photo.picker.adapter.FragmentListPagerAdapter;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.widget.CheckLayout;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

public class SiteCoverDetailActivity extends BaseActivity {

    /**
     * Missing extras fall back to these defaults: period 0, scope 2, and targetId and daySecond 0.
     */
    private int period = 0;
    private int scope = 2;
    private long targetId;
    private long daySecond;

    private RadioLayout firstTab, secondTab, thirdTab;
    private TextView titleView;
    private ViewPager viewPager;

    private void initView() {
        findView(R.id.iv_top_back).setOnClickListener(this::onBackClicked);
        titleView = (TextView) findView(R.id.tv_top_title);

        firstTab = (RadioLayout) findView(R.id.rl_1);
        secondTab = (RadioLayout) findView(R.id.rl_2);
        thirdTab = (RadioLayout) findView(R.id.rl_3);

        firstTab.setOnCheckedChangeListener(this::onFirstTabChecked);
        secondTab.setOnCheckedChangeListener(this::onSecondTabChecked);
        thirdTab.setOnCheckedChangeListener(this::onThirdTabChecked);

        viewPager = (ViewPager) findView(R.id.viewPager);
        // Keeps the tabs in step with swipes. Positions other than 0, 1 or 2 check no tab, which
        // matches the three pages built in onCreate.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    firstTab.setChecked(true);
                } else if (position == 1) {
                    secondTab.setChecked(true);
                } else if (position == 2) {
                    thirdTab.setChecked(true);
                }
            }
        });
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onFirstTabChecked(CheckLayout checkLayout, boolean isChecked) {
        if (isChecked) {
            viewPager.setCurrentItem(0, true);
        }
    }

    private void onSecondTabChecked(CheckLayout checkLayout, boolean isChecked) {
        if (isChecked) {
            viewPager.setCurrentItem(1, true);
        }
    }

    private void onThirdTabChecked(CheckLayout checkLayout, boolean isChecked) {
        if (isChecked) {
            viewPager.setCurrentItem(2, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_cover_detail);

        Intent intent = getIntent();
        period = intent.getIntExtra("period", period);
        scope = intent.getIntExtra("scope", scope);
        targetId = intent.getLongExtra("targetId", targetId);
        daySecond = intent.getLongExtra("daySecond", daySecond);

        int position = intent.getIntExtra("position", 0);

        // daySecond is overwritten here, so both the title and every page use the adjusted start
        // of the period rather than the raw value from the Intent.
        daySecond = PatrolUtils.getPeriodStart(period, daySecond);

        initView();

        // The fixed title text is set first, and the period-specific range is then appended after
        // it.
        titleView.setText("点位情况");
        // Period 0 shows one day as (yyyy/MM/dd). Period 1 shows a seven-day span. Any other
        // value, not just 2, shows a month as (yyyy-MM).
        if (period == 0) {
            titleView.append(DateUtils2.formatTime2(daySecond, "(yyyy/MM/dd)"));
        } else if (period == 1) {
            String startWeek = DateUtils2.formatTime2(daySecond, "yyyy/MM/dd");
            // The end of the span is the start plus 6 days, which is 6 * 24 * 3600 = 518400
            // seconds, so the range covers seven days counting the start day.
            long endSecond = daySecond + 6 * 24 * 3600;
            String endYear = DateUtils2.formatTime2(endSecond, "yyyy");
            String endWeek = DateUtils2.formatTime2(endSecond, "MM/dd)");
            // When the start string begins with the end year, both days fall in the same year and
            // the end shows only MM/dd. Otherwise the end year is written out, as in
            // (start-endYear/MM/dd). The closing parenthesis is already part of the endWeek
            // format.
            if (startWeek.startsWith(endYear)) {
                titleView.append("(" + startWeek + "-" + endWeek);
            } else {
                titleView.append("(" + startWeek + "-" + endYear + "/" + endWeek);
            }
        } else {
            titleView.append(DateUtils2.formatTime2(daySecond, "(yyyy-MM)"));
        }

        ArrayList<Fragment> list = new ArrayList<>();

        // Three pages share every argument except "index" (0, 1 or 2), which each page uses to
        // tell itself apart from the others.
        for (int i = 0; i < 3; i++) {
            Fragment fragment = new SiteCoverFragment();
            Bundle args = new Bundle();
            args.putInt("index", i);
            args.putInt("period", period);
            args.putInt("scope", scope);
            args.putLong("targetId", targetId);
            args.putLong("daySecond", daySecond);
            fragment.setArguments(args);
            list.add(fragment);
        }

        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(adapter);
        // Called after setAdapter so that the requested page exists. This jump is not smooth,
        // unlike the animated jumps the tab listeners make.
        viewPager.setCurrentItem(position);
    }
}
