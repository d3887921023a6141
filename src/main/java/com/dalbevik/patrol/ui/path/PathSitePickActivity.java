/*
 * Lets the user pick a task target on one of two pages: paths on page 0 and sites on page 1. When
 * the activity has extras, they are given as arguments to both fragments. Two radio layouts stay
 * in step with the visible page.
 */
package com.dalbevik.patrol.ui.path;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SiteSelectFragment;

import photo.picker.adapter.FragmentListPagerAdapter;

import java.util.ArrayList;

/**
 * 选择点位与线路
 */
public class PathSitePickActivity extends SwipeBackActivity {
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_site_pick);
        initViews();

        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new PathPickFragment());
        fragments.add(new SiteSelectFragment());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both fragments receive the same extras bundle as arguments; without extras, neither
            // gets any.
            fragments.get(0).setArguments(extras);
            fragments.get(1).setArguments(extras);
        }
        viewPager.setAdapter(new FragmentListPagerAdapter<>(getSupportFragmentManager(), fragments));
    }

    private void initViews() {
        TextView titleView = (TextView) findCachedView(R.id.tv_top_title);
        titleView.setText(context.getString(R.string.task_target));
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        RadioLayout radioSite = (RadioLayout) findCachedView(R.id.rl_1);
        RadioLayout radioPath = (RadioLayout) findCachedView(R.id.rl_2);
        // rl_1 opens page 0, the path picker, and rl_2 opens page 1, the site picker.
        radioSite.setOnCheckedChangeListener((layout, isChecked) -> {
            if (isChecked) {
                viewPager.setCurrentItem(0, true);
            }
        });
        radioPath.setOnCheckedChangeListener((layout, isChecked) -> {
            if (isChecked) {
                viewPager.setCurrentItem(1, true);
            }
        });
        // Assigned after the radio listeners, which read it only when a radio is checked.
        viewPager = (ViewPager) findCachedView(R.id.vp);
        // Swiping checks the matching radio, whose listener then asks for the page already shown.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    radioSite.setChecked(true);
                } else {
                    radioPath.setChecked(true);
                }
            }
        });
    }
}
