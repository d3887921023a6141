/*
 * Searches users by the typed keyword, hinted as a phone number, and lets the current user invite
 * a found user into the project. A search runs only when the search button calls loadPage(1).
 * request() trims the keyword, returns no request when it is blank, and otherwise calls
 * searchUser. Each row shows the name and mobile with the keyword highlighted, plus a status
 * button. Tapping an invitable row's button opens a confirm dialog, and a successful inviteMember
 * call marks that row invited. Once any invite succeeds, finish() returns RESULT_OK with
 * shouldRefresh so the caller can reload.
 */
package com.dalbevik.patrol.ui.org;

import io.reactivex.Observable;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import common.http.rx.observer.ProgressObserver;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ClearableTextWatcher;
import com.dalbevik.libs.utils.ClickUtils;
import com.dalbevik.libs.utils.DensityUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.common.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.BaseListActivity;

import java.util.ArrayList;

/**
 * 添加人员
 */
public class MemberAddActivity extends BaseListActivity<UserInfo> {

    private EditText keywordEdit;
    private TextView searchView;
    /**
     * Set only after a successful invite and never reset, so one success during the screen's life
     * is enough for the caller to refresh.
     */
    private boolean inviteSent = false;

    @Override
    public void finish() {
        // With no invite sent, no result is set, so the caller's onActivityResult receives a null
        // data Intent.
        if (inviteSent) {
            Intent intent = new Intent();
            intent.putExtra("shouldRefresh", inviteSent);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
        // The fade transition is applied after super.finish() here and after super.onCreate(), so
        // both entering and leaving this screen fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected RecyclerView.ItemDecoration buildItemDecoration(int orientation, float size) {
        // Draws a divider after the last row as well, so the final result is separated from the
        // space below it.
        RVDivider itemDecoration = new RVDivider(context, R.color.gray_light_bg, 4.0F);
        itemDecoration.setShowLastDivider(true);
        return itemDecoration;
    }

    @Override
    protected String getTitleText() {
        return context.getString(R.string.add_person);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_rv_page_search;
    }

    @Override
    protected void initView() {
        int margin = DensityUtils.dp2px(10);
        // Adds 10dp of horizontal padding, converted to pixels, so rows stay off the screen edges;
        // vertical padding is zero.
        recyclerView.setPadding(margin, 0, margin, 0);
        keywordEdit = findView(R.id.et_keyword);
        keywordEdit.setHint(context.getString(R.string.hint_search_by_phone));
        // Every text change goes to onSearchTextChanged, which enables the search button only
        // while the field has text.
        ClearableTextWatcher clearableTextWatcher = new ClearableTextWatcher(keywordEdit, this::onSearchTextChanged);
        keywordEdit.addTextChangedListener(clearableTextWatcher.bindClearView(findView(R.id.iv_keyword_clear)));
        searchView = findView(R.id.tv_search);
        searchView.setOnClickListener(this::onSearchClick);
    }

    @Override
    protected boolean isPagingEnabled() {
        // Paging is off, so one search call supplies the whole result list.
        return false;
    }

    @Override
    protected Observable<HttpResult<ArrayList<UserInfo>>> request(int page) {
        // The keyword is trimmed, so input of only spaces counts as blank.
        String keyword = keywordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            // For a blank keyword, the empty-state tip becomes the search hint and null is
            // returned instead of a request.
            statusLayout.setEmptyTips(context.getString(R.string.hint_search_by_phone));
            return null;
        }
        // The tip is switched before the call so that an empty result reads as user not found.
        statusLayout.setEmptyTips(context.getString(R.string.not_find_user));
        return ApiService.getInstance().searchUser(keyword);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        BaseQuickAdapter adapter = new BaseQuickAdapter<UserInfo, BaseViewHolder>(R.layout.rv_item_member_add, dataList) {
            @Override
            protected void convert(BaseViewHolder helper, UserInfo item) {
                // The keyword is read again at bind time, so highlights follow the field's current
                // text, which may differ from the text that was searched if the user kept typing.
                String keyword = keywordEdit.getText().toString().trim();
                ImageView avatarView = helper.getView(R.id.iv_avatar);
                TextView nameView = helper.getView(R.id.tv_name);
                TextView mobileView = helper.getView(R.id.tv_mobile);
                TextView statusView = helper.getView(R.id.tv_status);
                // Taps on the status view go to the child-click listener set in createAdapter; the
                // setClickable calls below decide whether the view accepts them for this row.
                helper.addOnClickListener(R.id.tv_status);
                if (TextUtils.isEmpty(item.name)) {
                    nameView.setText(context.getString(R.string.unfilled));
                } else {
                    nameView.setText(PatrolUtils.highlightKeyword(item.name, keyword, ContextCompat.getColor(context, R.color.top_bar_bg)));
                }
                mobileView.setText(PatrolUtils.highlightKeyword(item.mobile, keyword, ContextCompat.getColor(context, R.color.top_bar_bg)));
                DensityUtils.loadImage(avatarView, item.avatar);
                // Order matters: joined beats applied, and applied beats invited. For example,
                // joined=0, applied=1, invited=1 shows have_applied with the button enabled but
                // not clickable. Only a user with none of the three flags set can be invited.
                if (item.joined == 1) {
                    statusView.setEnabled(false);
                    statusView.setClickable(false);
                    statusView.setText(context.getString(R.string.joined));
                } else if (item.applied == 1) {
                    statusView.setEnabled(true);
                    statusView.setClickable(false);
                    statusView.setText(context.getString(R.string.have_applied));
                } else if (item.invited == 1) {
                    statusView.setEnabled(true);
                    statusView.setClickable(false);
                    statusView.setText(context.getString(R.string.have_invited));
                } else {
                    statusView.setEnabled(true);
                    statusView.setClickable(true);
                    statusView.setText(context.getString(R.string.invite));
                }
            }
        };
        adapter.setOnItemChildClickListener((adapter1, view, position) -> onInviteClick(adapter, adapter1, view, position));
        return adapter;
    }

    private void onInviteClick(BaseQuickAdapter adapter, BaseQuickAdapter adapter1, View view, int position) {
        // Fast repeated taps are dropped so that one tap opens only one dialog.
        if (ClickUtils.isFastClick(view)) {
            return;
        }
        // The position is captured now and reused after the network call to redraw that same row.
        UserInfo user = dataList.get(position);
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(context.getString(R.string.tips));
        dialog.setMessage(context.getString(R.string.confirm_invite_person_join_project, PatrolUtils.getProjectName(context)));
        dialog.setOnConfirm(() -> {
            return invite(user, adapter, position);
        });
        dialog.show();
    }

    private boolean invite(UserInfo user, BaseQuickAdapter adapter, int position) {
        // Returns true as soon as the request is started; the row, user.invited and inviteSent
        // change only in onNext, so a failed call leaves them as they were.
        loading.show(context.getString(R.string.submitting));
        ApiService.getInstance().inviteMember(user.id)
            .compose(lifecycle())
            .subscribe(new ProgressObserver<HttpResult<String>>(loading) {
                @Override
                public void onNext(HttpResult<String> result) {
                    inviteSent = true;
                    user.invited = 1;
                    adapter.notifyItemChanged(position);
                    ToastUtils.show(context.getString(R.string.toast_invite_have_sent));
                }
            });
        return true;
    }

    private void onSearchTextChanged(EditText editText, CharSequence s, int start, int before, int count) {
        searchView.setEnabled(editText.length() > 0);
        if (editText.length() > 0) {
            searchView.setEnabled(true);
            searchView.setAlpha(1f);
        } else {
            searchView.setEnabled(false);
            searchView.setAlpha(0.5f);
        }
    }

    private void onSearchClick(View view) {
        // Every search requests page 1 with the current keyword.
        loadPage(1);
    }

}
