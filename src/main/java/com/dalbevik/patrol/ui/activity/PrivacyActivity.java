/*
 * Shows the consent screen for the user agreement and privacy policy, with a linked agreement
 * title inside the detail text, and records acceptance as a stored version number. Back is
 * disabled, so the screen closes only through its two buttons. Agree stores version 1 and returns
 * RESULT_OK, disagree returns RESULT_CANCELED, and both fade out.
 */
package com.dalbevik.patrol.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.link.ToggleClickableSpan;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.test.R;

/**
 * 同意用户协议和隐私政策
 * <p>
 */
public class PrivacyActivity extends BaseActivity {

    /**
     * Consent is needed while the stored version is below 1. markPrivacyAccepted writes exactly 1,
     * so raising this threshold would ask every user again.
     */
    public static boolean needsPrivacyConsent() {
        return SharedPrefs.getInt("privacy_version") < 1;
    }

    public static void markPrivacyAccepted() {
        SharedPrefs.putInt("privacy_version", 1);
    }

    @Override
    public void finish() {
        super.finish();
        // The fade is set after finish so the closing animation matches the fade used when the
        // screen opens.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // 不可返回
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_privacy);

        TextView tv = (TextView) findCachedView(R.id.tv_detail);
        int spanTextColor = ContextCompat.getColor(context, R.color.top_bar_bg);
        int spanBg = ContextCompat.getColor(context, R.color.transparent);
        int spanBgPressed = ContextCompat.getColor(context, R.color.transparent);
        int spanTextColorPressed = ContextCompat.getColor(context, R.color.transparent);

        ToggleClickableSpan useProtocolSpan = new ToggleClickableSpan(spanTextColor, spanBg,
                spanTextColorPressed, spanBgPressed) {
            @Override
            public void onSpanClick(View widget) {
                // 用户协议
                Intent intent = new Intent(context, UserProtocolActivity.class);
                startActivity(intent);
            }
        };

        // The title is lowercased and wrapped in 《》, then substituted into the detail string. For
        // a title "Terms" the marker is "《terms》" (7 chars); if it is found at index 12, the span
        // covers 12 to 19.
        String useTitleText = "《" + getString(R.string.privacy_title).toLowerCase() + "》";
        String detailText = getString(R.string.privacy_detail, useTitleText);
        SpannableStringBuilder style = new SpannableStringBuilder(detailText);
        int useIndex = detailText.indexOf(useTitleText);
        // If the formatted text does not contain the marker, the text is shown without a link.
        if (useIndex >= 0) {
            style.setSpan(useProtocolSpan, useIndex, useIndex + useTitleText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(style);
        // Without LinkMovementMethod the span would still be drawn but would not receive clicks.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        findCachedView(R.id.tv_disagree).setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        });
        findCachedView(R.id.tv_agree).setOnClickListener(v -> {
            markPrivacyAccepted();
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        });
    }
}
