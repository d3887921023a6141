/*
 * Ends a service-area refresh in the statistics home fragment when user info returns. On success
 * it also enables service tips and redraws the service state; on error it only stops the spinner.
 */
package com.dalbevik.patrol.tab;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;

import photo.picker.http.ErrorToastSubscriber;

class UserInfoObserver extends ErrorToastSubscriber<HttpResult<UserInfo>> {

    final StatisticsHomeFragment owner;

    UserInfoObserver(StatisticsHomeFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onNext(HttpResult<UserInfo> result) {
        owner.serviceRefreshLayout.setRefreshing(false);
        owner.showServiceTips = true;
        owner.refreshServiceState();
    }

    @Override
    public void onError(Throwable t) {
        // Base error handling runs first, then the spinner stops, so a failed refresh never stays
        // spinning.
        super.onError(t);
        owner.serviceRefreshLayout.setRefreshing(false);
    }

}
