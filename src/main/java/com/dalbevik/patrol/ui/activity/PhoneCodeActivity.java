/*
 * Base screen where the user enters a phone number with a country calling code and asks the server
 * for an invitation code. Subclasses supply the layout and views through the abstract getters,
 * which onCreate calls before initViews. countryCode is shared state: onCreate sets it from the
 * intent, the country dialog changes it, and sendVerifyCode reads it at send time. After a
 * successful send, a countdown drives updateCodeButton until the code can be asked for again.
 */
package com.dalbevik.patrol.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.CountryInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;

import io.reactivex.Observable;

import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class PhoneCodeActivity extends SwipeBackActivity {
    protected EditText phoneEdit;
    protected EditText inviteCodeEdit;

    private TextView countryCodeView;

    /**
     * onCreate overwrites this from the user_country_code extra, so the initial 86 is only a
     * fallback.
     */
    protected String countryCode = "86";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        countryCodeView = getCountryView();
        // The list is rebuilt on every click, and names from the resource array are paired by
        // index with the fixed codes, so the nth name gets the nth code.
        countryCodeView.setOnClickListener(v -> {
            String[] names = context.getResources().getStringArray(R.array.country_names);
            String[] codes = new String[]{"86", "853", "852", "886"};
            ArrayList<CountryInfo> infos = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                CountryInfo info = new CountryInfo();
                info.name = names[i];
                info.code = codes[i];
                infos.add(info);
            }

            CountryCodeDialog dialog = new CountryCodeDialog(this, context);

            dialog.setSingleChoice();
            // 设置标题栏
            dialog.setTitleText(getString(R.string.select_country_and_region));
            // The confirm listener does nothing; the choice takes effect in the item click
            // listener below.
            dialog.setOnConfirmListener(dialog1 -> true);

            dialog.setItems(infos);

            dialog.setOnItemClickListener((dialog12, position) -> {
                CountryInfo item = (CountryInfo) dialog12.getItem(position);
                // Updates both the field that sendVerifyCode reads and the label, so picking code
                // 852 shows "+852".
                countryCode = item.code;
                countryCodeView.setText("+" + countryCode);

                return true;
            });

            dialog.show();
        });

        countryCode = getIntent().getStringExtra("user_country_code");
        // A missing or empty extra falls back to 86, so countryCode is never empty after this
        // step.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "86";
        }
        countryCodeView.setText("+" + countryCode);

        phoneEdit = getPhoneEdit();
        String phone = getIntent().getStringExtra("user_mobile");
        // Only digits are accepted as a prefilled phone number
        if (TextUtils.isEmpty(phone) || Pattern.compile("[0-9]+")
                .matcher(phone)
                .matches()) {
        } else {
            // A value with any non-digit, such as a leading "+" or a space, is dropped to an empty
            // string rather than partly kept.
            phone = "";
        }
        inviteCodeEdit = getInviteCodeEdit();

        // initViews runs after all three views are fetched, so subclasses can use phoneEdit and
        // inviteCodeEdit there; the phone text is only set afterwards.
        initViews();

        phoneEdit.setText(phone);
        // Puts the cursor after the last digit of the prefilled number.
        phoneEdit.setSelection(phoneEdit.length());
    }

    /**
     * Does nothing beyond a toast if checkPhone fails; otherwise the request carries the current
     * countryCode with the raw phone text.
     */
    protected void sendVerifyCode(String phone) {
        if (!checkPhone(phone))
            return;

        loadingDialog.showMessage(context.getString(R.string.sending_invitation_code));
        PatrolApiClient.getInstance()
                .sendInviteCode(countryCode, phone)
                .compose(bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(
                            HttpResult<String> s
                    ) {
                        ToastUtils.showToast(context.getString(R.string.has_been_sent));
                        // 60 second countdown before the code can be requested again
                        Observable.intervalRange(0, 60, 0, 1, TimeUnit.SECONDS)
                                .compose(bindLifecycle())
                                .compose(PatrolRepository.schedulers())
                                .subscribe(new BaseSubscriber<Long>() {
                                    @Override
                                    public void onNext(
                                            Long aLong
                                    ) {
                                        // (60 - aLong) is computed before concatenation, so an
                                        // emitted value of 0 shows "60s" and 15 shows "45s"; the
                                        // button stays unclickable until onComplete.
                                        updateCodeButton(60 - aLong + "s", false);
                                    }

                                    @Override
                                    public void onComplete(
                                    ) {
                                        // Restores the button with the reacquire text and makes it
                                        // clickable again.
                                        updateCodeButton(context.getString(R.string.reacquire), true);
                                    }
                                });
                    }
                });
    }

    /**
     * Only rejects an empty value; no format or length check is done here.
     */
    protected boolean checkPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(context.getString(R.string.hint_input_phone));
            return false;
        }
        return true;
    }

    /**
     * Phone is checked before the code, so only the first failing field gets a toast.
     */
    protected boolean checkInputs(String phone, String code) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(context.getString(R.string.hint_input_phone));
            return false;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showToast(context.getString(R.string.hint_invite_code));
            return false;
        }
        return true;
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract TextView getCountryView();

    protected abstract EditText getPhoneEdit();

    protected abstract EditText getInviteCodeEdit();

    /**
     * Receives clickable false with the remaining seconds during the countdown, and true once it
     * ends.
     */
    protected abstract void updateCodeButton(String text, boolean clickable);
}
