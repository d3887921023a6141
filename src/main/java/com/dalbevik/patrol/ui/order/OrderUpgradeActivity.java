/*
 * Shows the premium edition price and the service expiry for the OrgServiceInfo passed as the
 * "info" extra. It also offers a button that opens a dialog leading to the phone dialer. initViews
 * runs first, because onCreate writes to priceView and commitView. Without a partner that has a
 * positive id, both views are hidden and no text is built.
 */
package com.dalbevik.patrol.ui.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.test.R;

import java.text.DecimalFormat;

public class OrderUpgradeActivity extends SwipeBackActivity implements View.OnClickListener {


    private OrgServiceInfo orgServiceInfo;

    private TextView priceView;
    private View commitView;
    private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_upgrade);
        initViews();

        orgServiceInfo = (OrgServiceInfo) getIntent().getSerializableExtra("info");

        // Missing info, a missing partner, or a partner id of 0 or below hides the price and the
        // button and stops here.
        if (orgServiceInfo == null || orgServiceInfo.partner == null || orgServiceInfo.partner.id <= 0) {
            priceView.setVisibility(View.GONE);
            commitView.setVisibility(View.GONE);
            return;
        }

        // service_type 2 shows the price of map entry 412 with the Yuan_year unit text. Any other
        // type shows entry 402 with the Yuan_ge_day text and adds the site limit on a new line.
        if (orgServiceInfo.service_type == 2) {
            priceView.setText(getString(R.string.premium_edition_price) +
                    priceFormat.format(orgServiceInfo.goodsInfoMap.get(412L).price) +
                    context.getString(R.string.Yuan_year));
        } else {
            priceView.setText(getString(R.string.premium_edition_price) +
                    priceFormat.format(orgServiceInfo.goodsInfoMap.get(402L).price) +
                    context.getString(R.string.Yuan_ge_day));

            priceView.append("\n");
            priceView.append(getString(R.string.current_site_count) +
                    orgServiceInfo.site_limit +
                    context.getString(R.string.ge));
        }

        // The expiry line is appended in both branches, formatted as yyyy-MM-dd by
        // DateUtils2.formatTime2.
        priceView.append("\n");
        priceView.append(context.getString(R.string.service_period_to) + "：" + DateUtils2.formatTime2(orgServiceInfo.service_expire, "yyyy-MM-dd"));

    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(v -> finish());
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.upgrade_advanced_version);


        priceView = findView(R.id.tv_advance_version_price);
        commitView = findView(R.id.tv_commit);
        commitView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int id = v.getId();
        if (id == R.id.tv_commit) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setContent(context.getString(R.string.contact_manager_to_purchase));
            // Opens the dialer with the number filled in; it does not place the call. The dialer
            // starts only if some app resolves ACTION_DIAL, and any exception is printed and
            // swallowed.
            dialog.setPositiveButton(context.getString(R.string.contact_now), () -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "4000000000"));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
            dialog.show();
        }
    }
}
