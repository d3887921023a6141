/*
 * Handles a successful like request by raising the member screen's like count, marking it liked
 * and redrawing the count label with the liked icon. Only onNext is overridden, so error handling
 * comes from the superclass.
 */
package com.dalbevik.patrol.ui.user;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class LikeMemberCallback extends ErrorToastSubscriber<HttpResult<String>> {
    final MemberDetailActivity activity;

    LikeMemberCallback(MemberDetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public void onNext(HttpResult<String> objectHttpResult) {
        activity.likeCount++;
        activity.liked = true;
        activity.likeCountText.setText("" + activity.likeCount);
        activity.likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.liked, 0, 0, 0);
    }
}
