/*
 * Shows the user's orders in four swipeable tabs, each an OrderListFragment given its own status
 * filter list in its arguments. The four RadioLayout tabs and the ViewPager are kept in step in
 * both directions: checking a tab moves the pager, and changing the page checks the matching tab.
 * The header's commit button shows a loading dialog and checks for unpaid orders through
 * UnpaidOrderCheckSubscriber. A result for request code 1 that carries data reloads every tab.
 */
package com.dalbevik.patrol.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import photo.picker.adapter.FragmentListPagerAdapter;

import java.util.ArrayList;

/**
 * 我的订单
 */
public class OrderListActivity extends SwipeBackActivity {
    /**
     * radioTab1 to radioTab4 correspond to pager pages 0 to 3.
     */
    private RadioLayout radioTab1;
    private RadioLayout radioTab2;
    private RadioLayout radioTab3;
    private RadioLayout radioTab4;
    private ViewPager viewPager;
    private FragmentListPagerAdapter<OrderListFragment> fragmentAdapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an Intent are ignored entirely, even for request code 1.
        if (data == null) return;
        if (requestCode == 1) {
            // All four fragments reload, not only the visible one, so every tab reflects the
            // change.
            for (OrderListFragment fragment : fragmentAdapter.getFragments()) {
                fragment.refresh();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        initViews();
        ArrayList<OrderListFragment> fragments = new ArrayList<>();
        // The fragments are built in page order, so fragment i is page i and matches
        // radioTab(i+1).
        for (int i = 0; i < 4; i++) {
            OrderListFragment fragment = new OrderListFragment();
            ArrayList<Integer> statusList = new ArrayList<>();
            Bundle bundle = new Bundle();
            // tab 0 has no status filter, tabs 1 and 2 filter by their index, tab 3 by status 0
            if (i == 1 || i == 2) {
                statusList.add(i);
            } else if (i == 3) {
                statusList.add(0);
            }
            // The filter is passed under the key "statuss"; tab 0 receives an empty list rather
            // than no entry.
            bundle.putIntegerArrayList("statuss", statusList);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        fragmentAdapter = new FragmentListPagerAdapter<>(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(fragmentAdapter);
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(v -> finish());
        ((TextView) findView(R.id.tv_top_title)).setText(context.getString(R.string.my_order));
        TextView tvTopCommit = (TextView) findView(R.id.tv_top_commit);
        tvTopCommit.setText(context.getString(R.string.go_shopping));
        tvTopCommit.setOnClickListener(v -> {
            // The repeat filter stops a double tap from starting two unpaid-order checks. The
            // loading dialog is shown before the request and handed to the subscriber along with
            // this activity.
            if (RepeatCallFilter.isRepeatedCall(v)) return;
            loadingDialog.show(context.getString(R.string.checking_for_unpaid_orders));
            PatrolApiClient.getInstance().getUnpaidOrders()
                    .subscribe(new UnpaidOrderCheckSubscriber(this, loadingDialog));
        });
        radioTab1 = (RadioLayout) findView(R.id.rl_1);
        radioTab2 = (RadioLayout) findView(R.id.rl_2);
        radioTab3 = (RadioLayout) findView(R.id.rl_3);
        radioTab4 = (RadioLayout) findView(R.id.rl_4);
        // These lambdas read the viewPager field only when they fire, and it is assigned further
        // down, so no tab may become checked before that assignment.
        radioTab1.setOnCheckedChangeListener((radioLayout, checked) -> {
            if (checked) {
                viewPager.setCurrentItem(0, true);
            }
        });
        radioTab2.setOnCheckedChangeListener((radioLayout, checked) -> {
            if (checked) {
                viewPager.setCurrentItem(1, true);
            }
        });
        radioTab3.setOnCheckedChangeListener((radioLayout, checked) -> {
            if (checked) {
                viewPager.setCurrentItem(2, true);
            }
        });
        radioTab4.setOnCheckedChangeListener((radioLayout, checked) -> {
            if (checked) {
                viewPager.setCurrentItem(3, true);
            }
        });
        viewPager = (ViewPager) findView(R.id.vp);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Mirrors the page back onto the tabs. Selecting page 1 also sends the
                // "order_not_paid" analytics event each time it is shown.
                if (position == 0) {
                    radioTab1.setChecked(true);
                } else if (position == 1) {
                    MobclickAgent.onEvent(context, "order_not_paid");
                    radioTab2.setChecked(true);
                } else if (position == 2) {
                    radioTab3.setChecked(true);
                } else if (position == 3) {
                    radioTab4.setChecked(true);
                }
            }
        });
    }
}
