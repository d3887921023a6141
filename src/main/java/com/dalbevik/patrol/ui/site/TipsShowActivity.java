/*
 * Shows a one-time tip screen whose layout resource id comes from the "layoutId" extra, fading in
 * and out. It reports that id back as its result whenever it finishes. Back does nothing, and the
 * layout's tv_commit button finishes it. For the two known tip layouts, tapping that button first
 * records in SharedPrefs that the tip was shown. A layout without tv_commit finishes at once.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.test.R;

/**
 * 一次性的提示信息
 */
public class TipsShowActivity extends BaseActivity {
    private int layoutId;

    @Override
    public void finish() {
        // Overriding finish means every exit, including the immediate one in onCreate, returns
        // layoutId to the caller.
        Intent intent = new Intent();
        intent.putExtra("layoutId", layoutId);
        setResult(RESULT_OK, intent);
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = getIntent().getIntExtra("layoutId", 0);
        setContentView(layoutId);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        View commitView = findCachedView(R.id.tv_commit);
        if (commitView == null) {
            // Without tv_commit nothing could close the screen, since back is ignored.
            finish();
        } else {
            commitView.setOnClickListener(v -> {
                if (layoutId == 0)
                    return;
                // Each known tip layout has its own flag, and tapping the button on any other
                // layout only closes the screen.
                if (layoutId == R.layout.activity_tips_site_sort) {
                    SharedPrefs.putBoolean("tips_site_sort", true);
                } else if (layoutId == R.layout.activity_tips_site_history) {
                    SharedPrefs.putBoolean("tips_site_history", true);
                }
                finish();
            });
        }
    }
}
