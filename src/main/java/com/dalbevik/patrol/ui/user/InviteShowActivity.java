/*
 * Shows a join invitation in a dialog on a screen that fades in and out. It reads the invite
 * record id, the inviter's name and the organization's name from intent extras and fills the
 * dialog text from them. Ignore closes the screen. Accept shows the loading dialog and sends
 * handleJoinInvite with the record id and 1, and InviteJoinSubscriber handles the result.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

public class InviteShowActivity extends BaseActivity{

    @Override
    public void finish() {
        // The fade override here matches the one in onCreate, so the screen fades both when it
        // opens and when it closes.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent.
        long memberJoinId = intent.getLongExtra("mjid", 0); //邀请记录id
        String userName = intent.getStringExtra("user_name");
        String organizationName = intent.getStringExtra("organization_name");

        BaseDialog dialog = new BaseDialog(context);
        dialog.setContentView(R.layout.layout_user_invite_apply);
        TextView descriptionView = dialog.getView(R.id.tv_member_name);
        descriptionView.setText(userName + getString(R.string.english_splite_blank_space) + getString(R.string.invite_you_to_join));
        TextView orgNameView = dialog.getView(R.id.tv_org_name);
        // The organization name is wrapped in the 【】 brackets.
        orgNameView.setText("【" + organizationName + "】");
        dialog.setClickIds(R.id.tv_ignore, R.id.tv_accept); //忽略，同意
        dialog.setOnClickListener((dialog1, which) -> {
            if (which == R.id.tv_ignore) { //忽略，则直接关闭界面
                finish();
            } else { //同意
                loadingDialog.show();
                // The value 1 is sent only from the accept branch.
                PatrolApiClient.getInstance().handleJoinInvite(memberJoinId, 1)
                        .compose(bindLifecycle())
                        .subscribe(new InviteJoinSubscriber(this, loadingDialog, false));
            }
        });
        dialog.show();

    }
}
