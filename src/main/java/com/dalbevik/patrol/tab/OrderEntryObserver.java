/*
 * Routes the user from the statistics home fragment into ordering once the unpaid-order count
 * arrives. Unpaid orders lead to a toast and the order list. Otherwise it loads the organisation
 * config, takes an activity mode and a public-price flag from its key/value entries, and opens
 * invite-code entry. It can also first load org service info and choose order-type selection when
 * a partner is present. All requests go through the fragment's bindLifecycleAll and reuse its
 * loading dialog.
 */
package com.dalbevik.patrol.tab;

import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.model.entity.PartnerInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.order.InviteCodeActivity;
import com.dalbevik.patrol.ui.order.OrderListActivity;
import com.dalbevik.patrol.ui.order.OrderTypeActivity;

import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderEntryObserver extends ErrorToastSubscriber<Integer> {

    /**
     * Gives every step the context, the loading dialog, the lifecycle transformer and
     * startActivity.
     */
    final StatisticsHomeFragment owner;

    OrderEntryObserver(StatisticsHomeFragment owner, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.owner = owner;
    }

    @Override
    public void onNext(Integer count) {
        // A count of zero or below continues to the config lookup.
        if (count > 0) {
            ToastUtils.showToast(owner.context.getString(R.string.tips_have_unpaid_order));
            owner.startActivity(new Intent(owner.context, OrderListActivity.class));

        } else {
            // This subscriber passes an extra false flag with the dialog, unlike the service-info
            // subscribers below.
            PatrolApiClient.getInstance().getOrgConfig().compose(owner.bindLifecycleAll()).subscribe(new ErrorToastSubscriber<JSONArray>(owner.loadingDialog, false) {
                @Override
                public void onNext(JSONArray jsonArray) {
                    // The dialog closes before parsing, so a parse failure leaves nothing showing.
                    // The service-info branches open it again.
                    owner.loadingDialog.dismiss();
                    // These defaults hold when the config lacks the keys, so an empty array ends
                    // in invite-code entry through the activity-0 path without public price.
                    int activity = 0;
                    int publicPrice = 0;
                    try {
                        // Missing "key" or "value" fields read as "". A repeated "activity" key
                        // keeps the last value. For example, [{key:"activity",value:"1"}] gives
                        // activity 1.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String key = jsonObject.optString("key", "");
                            String value = jsonObject.optString("value", "");
                            if ("activity".equals(key)) {
                                // What text that is not a number becomes is decided inside
                                // HexUtils.parseInt.
                                activity = HexUtils.parseInt(value);
                            } else if ("public_price".equals(key)) {
                                // Only "1" exactly sets the flag, and later entries never reset
                                // it.
                                if ("1".equals(value)) {
                                    publicPrice = 1;
                                }
                            } else if ("price_policy".equals(key)) {
                                // price_policy needs no handling here
                            }
                        }
                        // Routing: activity 0 plus public price loads service info, while activity
                        // 0 alone and activity 1 open invite-code entry. Activity 2 loads service
                        // info, and other values stop here with the dialog closed.
                        if (activity == 0) {
                            if (publicPrice != 0) {
                                // The dialog reopens with a title, and the next subscriber is
                                // handed the same dialog.
                                owner.loadingDialog.showWithTitle(owner.context.getString(R.string.getting_project_info));
                                PatrolApiClient.getInstance().getOrgServiceInfo().compose(owner.bindLifecycleAll()).subscribe(new ErrorToastSubscriber<HttpResult<OrgServiceInfo>>(owner.loadingDialog) {
                                    @Override
                                    public void onNext(HttpResult<OrgServiceInfo> result) {
                                        OrgServiceInfo serviceInfo = result.data;
                                        PartnerInfo partner = serviceInfo.partner;
                                        // A null partner or a partner id of 0 counts as unbound
                                        // and leads to invite-code entry.
                                        if (partner == null || partner.id == 0) {
                                            owner.startActivity(new Intent(owner.context, InviteCodeActivity.class));

                                        } else {
                                            Intent intent = new Intent(owner.context, OrderTypeActivity.class);
                                            // The service info is passed whole under "info", so
                                            // its type has to be one that Intent extras accept.
                                            intent.putExtra("info", serviceInfo);
                                            owner.startActivity(intent);
                                        }
                                    }
                                });

                            } else {
                                owner.startActivity(new Intent(owner.context, InviteCodeActivity.class));
                            }

                        } else if (activity == 1) {
                            owner.startActivity(new Intent(owner.context, InviteCodeActivity.class));

                        } else if (activity == 2) {
                            owner.loadingDialog.showWithTitle(owner.context.getString(R.string.getting_project_info));
                            // This repeats the public-price branch's lookup and partner routing,
                            // whatever the public-price flag holds.
                            PatrolApiClient.getInstance().getOrgServiceInfo().compose(owner.bindLifecycleAll()).subscribe(new ErrorToastSubscriber<HttpResult<OrgServiceInfo>>(owner.loadingDialog) {
                                @Override
                                public void onNext(HttpResult<OrgServiceInfo> result) {
                                    OrgServiceInfo serviceInfo = result.data;
                                    PartnerInfo partner = serviceInfo.partner;
                                    if (partner == null || partner.id == 0) {
                                        owner.startActivity(new Intent(owner.context, InviteCodeActivity.class));

                                    } else {
                                        Intent intent = new Intent(owner.context, OrderTypeActivity.class);
                                        intent.putExtra("info", serviceInfo);
                                        owner.startActivity(intent);
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        // JSON access failures end here and are reported through a toast.
                        e.printStackTrace();
                        ToastUtils.showToast(ApiException.getErrorMessage(e));
                    }
                }
            });
        }
    }

}
