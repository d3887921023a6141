/*
 * Shows the custom features page: the top commit action opens OrderFunctionListActivity, and the
 * bottom commit button asks in a dialog whether to contact a manager to purchase, then opens the
 * dialer with a fixed number.
 */
package com.dalbevik.patrol.ui.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.test.R;

public class OrderCustomFeaturesActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_custom_features);
        initViews();
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(v -> finish());
        // This action is filtered for repeated clicks, so a double tap doesn't open the function
        // list twice.
        findView(R.id.tv_top_commit).setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            startActivity(new Intent(context, OrderFunctionListActivity.class));
        });
        findView(R.id.tv_commit).setOnClickListener(v -> {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setMessage(context.getString(R.string.contact_manager_to_purchase));
            dialog.setPositiveButton(context.getString(R.string.contact_now), () -> {
                try {
                    // The dialer opens with the number filled in but doesn't call; without a
                    // dialer app nothing happens, and exceptions are only logged.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
            dialog.show();
        });
    }
}
