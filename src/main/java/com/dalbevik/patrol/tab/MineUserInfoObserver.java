/*
 * Finishes a service-area refresh in the "mine" task fragment when the user-info request
 * completes. On success it also turns service tips on and re-renders the service state; on error
 * it only stops the spinner.
 */
package com.dalbevik.patrol.tab;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;

import photo.picker.http.ErrorToastSubscriber;

class MineUserInfoObserver extends ErrorToastSubscriber<HttpResult<UserInfo>> {

    final PatrolTaskFragment owner;

    MineUserInfoObserver(PatrolTaskFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onNext(HttpResult<UserInfo> result) {
        owner.serviceRefreshLayout.setRefreshing(false);
        owner.serviceTipsVisible = true;
        owner.refreshServiceState();
    }

    @Override
    public void onError(Throwable t) {
        // The base error handling runs before the spinner is stopped, so a failed refresh does not
        // leave it spinning.
        super.onError(t);
        owner.serviceRefreshLayout.setRefreshing(false);
    }

}
