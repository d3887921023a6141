/*
 * Receives the reply to a board delete: on success it shows a toast, returns RESULT_OK with
 * "isDelete" and the board id to the caller, and closes BoardEditActivity. The loading dialog is
 * passed to ErrorToastSubscriber.
 */
package com.dalbevik.patrol.ui.task;

import android.app.Activity;
import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class BoardDeleteObserver extends ErrorToastSubscriber<HttpResult<String>> {
    final BoardEditActivity boardActivity;

    BoardDeleteObserver(BoardEditActivity ctx, LoadingDialog dialog) {
        super(dialog);
        boardActivity = ctx;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(boardActivity.context.getString(R.string.toast_delete_success));
        Intent intent = new Intent();
        intent.putExtra("isDelete", true);
        // The caller gets the id so it can remove that board.
        intent.putExtra("board_id", boardActivity.boardId);
        boardActivity.setResult(Activity.RESULT_OK, intent);
        boardActivity.finish();
    }
}
