package com.dalbevik.patrol.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import cn.bingoogolapple.badgeview.BGABadgeImageView;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.tab.MyTabFragment;
import com.dalbevik.patrol.tab.PatrolTaskFragment;
import com.dalbevik.patrol.tab.StatisticsHomeFragment;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.SyncService;
import com.dalbevik.patrol.nfc.NfcBaseActivity;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.path.PathSiteMgrActivity;
import com.dalbevik.patrol.ui.user.MemberMsgListActivity;
import com.dalbevik.libs.base.BaseDialog;
import com.tencent.bugly.beta.Beta;
import com.umeng.analytics.MobclickAgent;

import photo.picker.adapter.FragmentListPagerAdapter;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends NfcBaseActivity {
    private RadioLayout radioTab1;
    private RadioLayout radioTab2;
    private RadioLayout radioTab3;
    private BGABadgeImageView messageIcon;
    private ViewPager viewPager;
    private FragmentListPagerAdapter<Fragment> fragmentAdapter;

    /**
     * Refreshes the unread-message badge when the message count changes, and jumps to the patrol
     * task page, index 1, when asked.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalbevik.patrol.test.action.msg_count_change".equals(action)) {
                PatrolApiClient.getInstance().getUnreadMessageCount()
                        .compose(bindLifecycleDefault())
                        .subscribe(new BaseSubscriber<Integer>() {
                            @Override
                            public void onNext(Integer count) {
                                // A count of zero hides the badge; any other count is shown as
                                // text.
                                if (count == 0) {
                                    messageIcon.hiddenBadge();
                                } else {
                                    messageIcon.showTextBadge("" + count);
                                }
                            }
                        });
            } else if ("com.dalbevik.patrol.test.action.task_patrol".equals(action)) {
                viewPager.setCurrentItem(1);
            }
        }
    };

    private void initViews() {
        messageIcon = (BGABadgeImageView) findCachedView(R.id.iv_top_message);
        messageIcon.setOnClickListener(v -> {
            startActivity(new Intent(context, MemberMsgListActivity.class));
        });

        viewPager = (ViewPager) findCachedView(R.id.viewPager);
        // A limit of 3 keeps all three tab fragments alive, so switching tabs does not rebuild
        // them. It also keeps index 1 available for NFC reads.
        viewPager.setOffscreenPageLimit(3);
        radioTab1 = (RadioLayout) findCachedView(R.id.tab_1);
        radioTab2 = (RadioLayout) findCachedView(R.id.tab_2);
        radioTab3 = (RadioLayout) findCachedView(R.id.tab_3);
        radioTab1.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                // Radio selection jumps without animation. The page change listener below checks
                // the matching radio in return, which keeps tabs and pages in sync either way.
                viewPager.setCurrentItem(0, false);
            }
        });
        radioTab2.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                viewPager.setCurrentItem(1, false);
            }
        });
        radioTab3.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                viewPager.setCurrentItem(2, false);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (positionOffsetPixels > 0) {
                    // Shifts the message icon with the swipe so it slides with the first page. For
                    // example, on a 1080-pixel-wide pager with a 200-pixel offset, it moves 880
                    // pixels.
                    messageIcon.setTranslationX(viewPager.getWidth() - positionOffsetPixels);
                } else {
                    messageIcon.setTranslationX(-positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    radioTab1.setChecked(true);
                } else if (position == 1) {
                    radioTab2.setChecked(true);
                } else if (position == 2) {
                    radioTab3.setChecked(true);
                }
            }
        });
    }

    private void showPathSiteGuide() {
        BaseDialog dialog = new BaseDialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_tips_path_site_entrance);
        dialog.setClickIds(R.id.iv_close, R.id.iv_next_step);
        dialog.setOnClickListener((d, which) -> {
            d.dismiss();
            if (which == R.id.iv_next_step) {
                Intent intent = new Intent(context, PathSiteMgrActivity.class);
                intent.putExtra("guide_tips_show", true);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * This is the second guide step. It selects the My tab and then chains to the path and site
     * guide.
     */
    private void showMyTabGuide() {
        BaseDialog dialog = new BaseDialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_tips_tab_my_select);
        dialog.setClickIds(R.id.iv_close, R.id.iv_next_step);
        dialog.setOnClickListener((d, which) -> {
            d.dismiss();
            if (which == R.id.iv_next_step) {
                radioTab3.setChecked(true);
                showPathSiteGuide();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // A role id of 0 means the account has no role. Back then sends the user to the home
        // screen instead of finishing, so the app stays on this screen.
        if (SharedPrefs.getLong("user_member_role_id") == 0) { //没有角色时，点击返回键，跳转到手机的主界面
            Intent intent = new Intent().setAction("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        // The "is_login" flag and the sync service live as long as this activity. onDestroy clears
        // the flag and stops the service.
        SharedPrefs.putBoolean("is_login", true);

        //启动数据同步服务
        startService(new Intent(context, SyncService.class));

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = new ArrayList<>();
        // Fragment order is fixed: index 0 is statistics, 1 is patrol tasks, and 2 is My. The tab
        // listeners, the broadcast jump and onTagRead all depend on these indices.
        fragmentList.add(new StatisticsHomeFragment());
        fragmentList.add(new PatrolTaskFragment());
        fragmentList.add(new MyTabFragment());
        fragmentAdapter = new FragmentListPagerAdapter<>(fragmentManager, fragmentList);
        viewPager.setAdapter(fragmentAdapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalbevik.patrol.test.action.msg_count_change");
        filter.addAction("com.dalbevik.patrol.test.action.task_patrol");
        // The receiver is registered here and unregistered in onDestroy. Both must stay paired, or
        // the receiver leaks or unregistering throws.
        registerReceiver(messageReceiver, filter);

        //版本更新
        Beta.checkUpgrade(false, true);

        //引导提示
        if (SharedPrefs.getBoolean("tips_org_free_experience")) { //限时体验提示
            BaseDialog dialog = new BaseDialog(context);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_tips_org_free_experience);
            dialog.setClickIds(R.id.iv_close, R.id.iv_next_step);
            dialog.setOnClickListener((d, which) -> {
                d.dismiss();
                // The free-trial tip is shown once: it is cleared on either button. Only "next"
                // goes on to the tab guide.
                SharedPrefs.putBoolean("tips_org_free_experience", false);
                if (which == R.id.iv_next_step) {
                    showMyTabGuide();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(messageReceiver);
        SharedPrefs.putBoolean("is_login", false);
        stopService(new Intent(context, SyncService.class));
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("首页");
        MobclickAgent.onPause(context);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the badge count each time the screen returns, since messages may have been read
        // elsewhere.
        PatrolApiClient.getInstance().getUnreadMessageCount()
                .compose(bindLifecycleDefault())
                .subscribe(new BaseSubscriber<Integer>() {
                    @Override
                    public void onNext(Integer count) {
                        if (count == 0) {
                            messageIcon.hiddenBadge();
                        } else {
                            messageIcon.showTextBadge("" + count);
                        }
                    }
                });
        MobclickAgent.onPageStart("首页");
        MobclickAgent.onResume(context);
    }

    @Override
    protected void onTagRead(String tagId) {
        List<Fragment> fragments = fragmentAdapter.getFragments();
        // An NFC tag is passed to the patrol task fragment, but only if it sits at index 1.
        // Otherwise the tag is dropped.
        if (fragments.size() > 1 && fragments.get(1) instanceof PatrolTaskFragment) {
            PatrolTaskFragment fragment = (PatrolTaskFragment) fragments.get(1);
            fragment.handleNfcTag(tagId);
        }
    }
}
