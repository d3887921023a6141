/*
 * Shows a three-page pager with radio tabs, and handles two broadcasts for as long as the activity
 * lives. onCreate sets the login flag, builds the pager and registers one receiver, and onDestroy
 * undoes each of these and stops push. A connectivity broadcast that reports a connected state
 * starts a push retry loop. An organization-change broadcast moves to the main screen once any
 * organization is stored. Listeners in both directions keep the tabs and the pages in step.
 */
package com.dalbevik.patrol.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import cn.jpush.android.api.JPushInterface;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.NetworkUtils;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.tab.MyTabFragment;
import com.dalbevik.patrol.tab.OrgEmptyFragment;
import com.dalbevik.patrol.test.R;

import photo.picker.http.BaseSubscriber;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class OrgEmptyActivity extends BaseActivity {

    private ViewPager viewPager;
    private RadioLayout tabOneLayout, tabTwoLayout, tabThreeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_empty);
        initViews();
        // Set to true here and back to false in onDestroy, so the flag follows this activity's
        // lifetime.
        SharedPrefs.putBoolean("is_login", true);
        // Positions 0 and 1 each get a new OrgEmptyFragment and position 2 gets MyTabFragment. The
        // count of 3 must match the three tab layouts and the cases handled in onPageSelected.
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                if (position == 2) {
                    return new MyTabFragment();
                } else {
                    return new OrgEmptyFragment();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
        viewPager.setAdapter(adapter);
        // One receiver handles both actions. The unregisterReceiver call in onDestroy must stay
        // paired with this registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.dalbevik.patrol.test.action.org_change");
        registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        SharedPrefs.putBoolean("is_login", false);
        JPushInterface.stopPush(getApplicationContext());
        super.onDestroy();
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The extra can be absent, so a null NetworkInfo counts as not connected and
                // nothing is retried.
                NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    retryPushRegistration();
                }
            } else if ("com.dalbevik.patrol.test.action.org_change".equals(action)) {
                if (OrganizationDao.hasAnyOrganization()) {
                    // NEW_TASK together with CLEAR_TASK replaces the whole task, so this activity
                    // is removed too and its onDestroy runs the cleanup.
                    Intent it = new Intent(context, MainActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(it);
                }
            }
        }
    };

    /**
     * Re-registers the push token right away, then polls every 15 seconds until push is found
     * running, resuming push on each tick where it is stopped. Before a new poller starts, any
     * earlier one is cancelled, so a repeat connectivity broadcast does not stack pollers.
     */
    private synchronized void retryPushRegistration() {
        // Connectivity is rechecked through NetworkUtils, and nothing runs when it reports no
        // network.
        if (!NetworkUtils.isNetworkConnected(context)) {
            return;
        }
        JPushInterface.resumePush(getApplicationContext());
        String regID = JPushInterface.getRegistrationID(context);
        PatrolApiClient.getInstance().registerPushToken(regID);
        if (pushRetrySubscriber != null) {
            pushRetrySubscriber.cancelRequest();
        }
        pushRetrySubscriber = new BaseSubscriber<Long>() {
            @Override
            public void onNext(Long atLong) {
                // A tick with no network does nothing and keeps the poll alive. With a network, a
                // stopped push is resumed and the next tick checks again, while a running push
                // ends the poll and clears the field.
                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    if (JPushInterface.isPushStopped(getApplicationContext())) {
                        JPushInterface.resumePush(getApplicationContext());
                    } else {
                        pushRetrySubscriber.cancelRequest();
                        pushRetrySubscriber = null;
                    }
                }
            }
        };
        // interval(0, 15, SECONDS) fires at once and then every 15 s (0, 15, 30 ...).
        // bindLifecycle ties the stream to the activity, and ticks are delivered on the main
        // thread, where the JPush calls run.
        Observable.interval(0L, 15L, TimeUnit.SECONDS).compose(bindLifecycle()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).unsubscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(pushRetrySubscriber);
    }

    /**
     * Holds the current poller, or null when none is active. It is written in
     * retryPushRegistration and cleared by the poller's own onNext once push is running.
     */
    private BaseSubscriber<Long> pushRetrySubscriber;

    protected void initViews() {
        viewPager = (ViewPager) findCachedView(R.id.vp);
        tabOneLayout = (RadioLayout) findCachedView(R.id.tab_1);
        tabTwoLayout = (RadioLayout) findCachedView(R.id.tab_2);
        tabThreeLayout = (RadioLayout) findCachedView(R.id.tab_3);

        // Checking a tab jumps to its page without animation (smooth scroll false). Unchecking is
        // ignored, since the newly checked tab handles the change.
        tabOneLayout.setOnCheckedChangeListener((tvHome, isChecked) -> {
            if (isChecked) {
                viewPager.setCurrentItem(0, false);
            }
        });

        tabTwoLayout.setOnCheckedChangeListener((tvHome, isChecked) -> {
            if (isChecked) {
                viewPager.setCurrentItem(1, false);
            }
        });

        tabThreeLayout.setOnCheckedChangeListener((tvHome, isChecked) -> {
            if (isChecked) {
                viewPager.setCurrentItem(2, false);
            }
        });

        // Swiping to a page checks the matching tab, so the radio state follows the pager.
        // Positions outside 0 to 2 leave the tabs as they are.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        tabOneLayout.setChecked(true);
                        break;
                    case 1:
                        tabTwoLayout.setChecked(true);
                        break;
                    case 2:
                        tabThreeLayout.setChecked(true);
                        break;
                }
            }
        });
    }

}
