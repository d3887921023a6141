/*
 * Hosts two swipeable report pages, a PatrolCountFragment and a PatrolCountSummaryFragment, behind
 * a two-tab header, and hands both of them the same period and daySecond values taken from the
 * launching Intent. The tabs and the ViewPager keep each other in step: checking a tab scrolls the
 * pager, and a page selected by swiping checks the matching tab. The order in onCreate matters,
 * because initView must run before the adapter is set, since it is what assigns viewPager.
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
import com.dalbevik.libs.widget.CheckLayout;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

public class ReportPatrolCountActivity extends BaseActivity {

    private ViewPager viewPager;

    /**
     * Both stay 0 when the Intent lacks the "period" or "daySecond" extra, because the current
     * field value is the default passed to getIntExtra and getLongExtra.
     */
    private int period = 0;
    private long daySecond = 0;

    private void initView() {
        TextView titleView = (TextView) findView(R.id.tv_top_title);
        titleView.setText(R.string.patrol_record);
        findView(R.id.iv_top_back).setOnClickListener(this::onBackClicked);

        RadioLayout firstTab = (RadioLayout) findView(R.id.rl_1);
        RadioLayout secondTab = (RadioLayout) findView(R.id.rl_2);

        viewPager = (ViewPager) findView(R.id.viewPager);

        firstTab.setOnCheckedChangeListener(this::onFirstTabChecked);
        secondTab.setOnCheckedChangeListener(this::onSecondTabChecked);
        // Swiping only calls onPageSelected, so this listener checks the tab that matches the new
        // page. Position 0 maps to the first tab, and every other position maps to the second tab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    firstTab.setChecked(true);
                } else {
                    secondTab.setChecked(true);
                }
            }
        });
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Only the transition to checked moves the pager. The unchecked callback from the other tab is
     * ignored, so one tap gives one page change.
     */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_patrol_count);

        Intent intent = getIntent();
        period = intent.getIntExtra("period", period);
        daySecond = intent.getLongExtra("daySecond", daySecond);

        initView();

        ArrayList<Fragment> list = new ArrayList<>();
        list.add(new PatrolCountFragment());
        list.add(new PatrolCountSummaryFragment());

        // Each fragment gets its own Bundle holding the same two values. This must happen before
        // the adapter is built, because setArguments is meant to be called before a fragment is
        // attached.
        for (Fragment fragment : list) {
            Bundle args = new Bundle();
            args.putInt("period", period);
            args.putLong("daySecond", daySecond);
            fragment.setArguments(args);
        }

        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(adapter);
    }
}
