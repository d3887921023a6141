/*
 * Fills the organization's quota screen from a fetched OrgInfo after hiding the refresh view. Each
 * count is shown followed by a unit suffix, and the service expiry is shown as a year-month-day
 * date. On error, the base handling runs first, and then the refresh view shows a failure message
 * derived from the error.
 */
package com.dalbevik.patrol.ui.order;

import android.widget.TextView;

import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrgInfo;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

class OrderTagEditSubscriber extends BaseSubscriber<HttpResult<OrgInfo>> {
    final OrderTagEditActivity activity;
    final RefreshView refreshView;

    OrderTagEditSubscriber(OrderTagEditActivity activity, RefreshView refreshView) {
        this.activity = activity;
        this.refreshView = refreshView;
    }

    @Override
    public void onNext(HttpResult<OrgInfo> httpResult) {
        // The refresh view is hidden before the labels are filled, so the data is visible once
        // set.
        refreshView.hide();

        // Every label is found on the activity by id, so the activity's layout must contain all
        // eight views.
        OrgInfo data = httpResult.data;
        ((TextView) activity.findView(R.id.tv_site_limit)).setText(data.site_limit + activity.context.getString(R.string.unit_ge));
        ((TextView) activity.findView(R.id.tv_tag_count)).setText(data.label_count + activity.context.getString(R.string.unit_ge));
        ((TextView) activity.findView(R.id.tv_bluetooth_count)).setText(data.bluetooth_count + activity.context.getString(R.string.unit_ge));
        ((TextView) activity.findView(R.id.tv_nfc_reader_count)).setText(data.nfc_reader_count + activity.context.getString(R.string.unit_ge));
        ((TextView) activity.findView(R.id.tv_vibration_alarm_count)).setText(data.vibration_alarm_count + activity.context.getString(R.string.unit_ge));
        ((TextView) activity.findView(R.id.tv_position_tracking_alarm_count)).setText(data.position_tracking_alarm_count + activity.context.getString(R.string.unit_ge));
        ((TextView) activity.findView(R.id.tv_smoke_alarm_count)).setText(data.smoke_alarm_count + activity.context.getString(R.string.unit_ge));
        ((TextView) activity.findView(R.id.tv_date)).setText(
                DateUtils2.formatTime2(data.service_expire, "yyyy-MM-dd"));
    }

    @Override
    public void onError(Throwable e) {
        // The base error handling runs before the failure tips replace the loading state.
        super.onError(e);
        // ApiException.getErrorMessage turns the throwable into the text shown with the retry
        // state.
        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
    }
}
