/*
 * Shows four guide images in a ViewPager and then opens LoginActivity. shouldShowGuide compares
 * the stored guide_version with 162. When the guide is shown, shared preferences are wiped except
 * for the saved login fields and the auto-login flag, and privacy is marked as accepted. Tapping
 * the last image stores the installed versionCode as guide_version. It then starts LoginActivity,
 * passing the preserved auto-login flag, and finishes.
 */
package com.dalbevik.patrol.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.test.R;

import photo.picker.adapter.ViewListPagerAdapter;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {

    private static final int[] guideImages = new int[] {
            R.drawable.guide_1,
            R.drawable.guide_2,
            R.drawable.guide_3,
            R.drawable.guide_4,
    };

    /**
     * Back presses are swallowed, so the guide can only be left by tapping the last image.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * True while the stored value is at most 162; e.g. a stored 162 gives true and 163 gives
     * false, so storing a versionCode above 162 stops the guide.
     */
    public static boolean shouldShowGuide() {
        // 版本号不大于某个值时显示引导页，即版本号更新时显示引导页
        return SharedPrefs.getInt("guide_version") <= 162;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager viewPager = new ViewPager(this.context);
        setContentView(viewPager);

        // 显示引导页时清空缓存数据，只保留账号密码
        if (shouldShowGuide()) {
            String countryCode = SharedPrefs.getString("user_country_code");
            String account = SharedPrefs.getString("user_account");
            String pwd = SharedPrefs.getString("user_pwd");
            boolean autoLogin = SharedPrefs.getBoolean("auto_login");
            SharedPrefs.clear();
            SharedPrefs.putString("user_country_code", countryCode);
            SharedPrefs.putString("user_account", account);
            SharedPrefs.putString("user_pwd", pwd);
            SharedPrefs.putBoolean("auto_login", autoLogin);
            PrivacyActivity.markPrivacyAccepted();
        }

        // 最后一页添加点击跳转事件
        final View.OnClickListener listener = v -> {
            // Drops repeated taps so LoginActivity is not started twice.
            if (RepeatCallFilter.isRepeatedCall(v)) return;
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                // If the lookup fails, guide_version is not updated and the guide shows again on
                // the next start, but navigation still goes ahead.
                SharedPrefs.putInt("guide_version", info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("auto_login", SharedPrefs.getBoolean("auto_login"));
            startActivity(intent);
            finish();
        };

        final ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < guideImages.length; i++) {
            int imageId = guideImages[i];
            final ImageView view = new ImageView(this.context);
            view.setImageResource(imageId);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            views.add(view);
            // Only the last image gets the listener, so the earlier pages can just be swiped.
            if (i == guideImages.length - 1) {
                view.setOnClickListener(listener);
            }
        }
        viewPager.setAdapter(new ViewListPagerAdapter(views));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The pager's own clickable flag is true only at the last position, e.g. position
                // 3 of 4 views.
                viewPager.setClickable(position == views.size() - 1);
            }
        });

    }

}
