/*
 * Decides where a new order starts, given the number of unpaid orders. If any order is unpaid, it
 * only shows a toast. Otherwise it loads the order config, a JSON array of key/value entries, and
 * reads an activity mode and a public-price flag from it. Mode 0 with public pricing, and mode 2,
 * fetch the organization's service info; they open the order-type screen when a partner with a
 * nonzero id exists and the invite-code screen otherwise. Mode 0 without public pricing, and mode
 * 1, go straight to the invite-code screen. Every request is bound to the activity lifecycle and
 * shares its loading dialog.
 */
package com.dalbevik.patrol.ui.order;

import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;

import org.json.JSONArray;
import org.json.JSONObject;

class UnpaidOrderCheckSubscriber extends ErrorToastSubscriber<Integer> {
    final OrderListActivity activity;
    UnpaidOrderCheckSubscriber(OrderListActivity activity, LoadingDialog loadingDialog){
        super(loadingDialog);
        this.activity = activity;
    }


        @Override
        public void onNext(Integer count) {
            // There is still an unpaid order
            if (count > 0) {
                // Any positive count stops the flow here, so no config is loaded and no screen
                // opens.
                ToastUtils.showToast(activity.context.getString(R.string.tips_have_unpaid_order));
            } else {
                // Bound to the activity's lifecycle, so the chain of requests is tied to the
                // activity that started it.
                PatrolApiClient.getInstance().getOrderConfig().compose(activity.bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<JSONArray>(activity.loadingDialog, false) {
                            @Override
                            public void onNext(JSONArray array) {
                                // Dismissed as soon as the config arrives; the branches that fetch
                                // service info then reuse the same dialog with a new message.
                                activity.loadingDialog.dismiss();
                                // The activity mode; it stays 0 when the config has no "activity"
                                // entry.
                                int activity1 = 0;
                                // Only the exact value "1" turns public pricing on; any other or
                                // missing value leaves it false.
                                boolean publicPrice = false;
                                try {
                                    // 解析json数据
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        // A missing key reads as an empty string and matches no
                                        // case, so that entry is skipped.
                                        String key = object.optString("key", "");
                                        String value = object.optString("value", "");
                                        switch (key) {
                                            case "activity":
                                                // If the array holds more than one "activity" entry,
                                                // the last one wins.
                                                activity1 = HexUtils.toInt(value);
                                                break;
                                            case "public_price":
                                                if ("1".equals(value)) {
                                                    publicPrice = true;
                                                }
                                                break;
                                            // price_policy is accepted but has no effect, the same
                                            // as any unknown key.
                                            case "price_policy":
                                                break;
                                        }
                                    }
                                    // Example: activity 0 with public_price 1 fetches service
                                    // info; activity 0 with public_price 0 opens the invite code
                                    // directly.
                                    if(activity1==0){
                                        // With a public price the project info is loaded first, otherwise go to the invite code
                                        if (publicPrice) {
                                            activity.loadingDialog.setMessage(activity.context.getString(R.string.getting_project_info));
                                            PatrolApiClient.getInstance().getOrgServiceInfo()
                                                    .compose(activity.bindLifecycle())
                                                    .subscribe(new ErrorToastSubscriber<HttpResult<OrgServiceInfo>>(activity.loadingDialog) {
                                                        @Override
                                                        public void onNext(HttpResult<OrgServiceInfo> httpResult) {
                                                            // Check has partner or not
                                                            // If have ,then go OrderTypeActivity
                                                            // else go InviteCodeActivity
                                                            OrgServiceInfo data = httpResult.data;
                                                            // A partner object whose id is 0 is treated the same
                                                            // as having no partner.
                                                            if (data.partner != null
                                                                    && data.partner.id != 0) {
                                                                Intent i = new Intent(activity.context, OrderTypeActivity.class);
                                                                // The fetched service info travels to the order-type
                                                                // screen as the "info" extra.
                                                                i.putExtra("info", data);
                                                                activity.startActivity(i);
                                                            } else {
                                                                Intent i = new Intent(activity.context, InviteCodeActivity.class);
                                                                activity.startActivity(i);
                                                            }
                                                        }
                                                    });
                                        }else {
                                            // no public price
                                            Intent i = new Intent(activity.context, InviteCodeActivity.class);
                                            activity.startActivity(i);
                                        }
                                    }else if(activity1==1){
                                        Intent i = new Intent(activity.context, InviteCodeActivity.class);
                                        activity.startActivity(i);
                                    }else if(activity1==2){
                                        activity.loadingDialog.setMessage(activity.context.getString(R.string.getting_project_info));
                                        PatrolApiClient.getInstance().getOrgServiceInfo()
                                                .compose(activity.bindLifecycle())
                                                .subscribe(new ErrorToastSubscriber<HttpResult<OrgServiceInfo>>(activity.loadingDialog) {
                                                    @Override
                                                    public void onNext(HttpResult<OrgServiceInfo> httpResult) {
                                                        // Check has partner or not
                                                        // If have ,then go OrderTypeActivity
                                                        // else go InviteCodeActivity
                                                        OrgServiceInfo data = httpResult.data;
                                                        // Same rule as the public-price branch: a nonzero
                                                        // partner id opens the order-type screen.
                                                        if (data.partner != null
                                                                && data.partner.id != 0) {
                                                            Intent i = new Intent(activity.context, OrderTypeActivity.class);
                                                            i.putExtra("info", data);
                                                            activity.startActivity(i);
                                                        } else {
                                                            Intent i = new Intent(activity.context, InviteCodeActivity.class);
                                                            activity.startActivity(i);
                                                        }
                                                    }
                                                });
                                    }
                                } catch (Exception e) {
                                    // A failure while reading the config, such as an entry that is
                                    // not a JSON object, is logged and shown as a toast, and no
                                    // screen opens.
                                    e.printStackTrace();
                                    ToastUtils.showToast(ApiException.getErrorMessage(e));
                                }
                            }
                        });
            }
        }

}
