/*
 * Pays for an existing order, identified by its serial number, through WeChat Pay or Alipay,
 * chosen by a radio button. For WeChat, the server returns prepay fields that are sent to the
 * WeChat SDK, and the outcome arrives later as a broadcast handled by payResultReceiver. For
 * Alipay, the server returns an order string, PayTask.payV2 runs it, and the returned status is
 * turned into an HttpResult. Both paths confirm payment through checkPayResult, and only a server
 * value of 2 sets paySuccess. Every exit goes through finish(), which returns paySuccess to the
 * caller.
 */
package com.dalbevik.patrol.ui.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.DecimalFormat;
import java.util.Map;

public class OrderPayActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Created and registered in onCreate with R.string.wx_app_id, before any pay tap can use it.
   */
  IWXAPI wxApi = null;
  private RadioButton wechatRadio;
  private TextView payButton;

  private double totalPrice;
  private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
  /**
   * Taken from the extra "order_serial_number" and sent to createWechatOrder, createAliPayOrder
   * and checkPayResult.
   */
  private String orderSerialNumber = "";

  // 是否是真的支付成功了
  private boolean paySuccess;

  /**
   * The result code is always RESULT_OK, so the caller must read "isPaySuccess" to learn the
   * outcome. The close button and every result path end here, with the same fade used on entry.
   */
  @Override public void finish() {
    Intent intent = new Intent();
    intent.putExtra("isPaySuccess", paySuccess);
    setResult(RESULT_OK, intent);

    overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out);
    super.finish();
  }

  // 忽略返回键
  @Override public void onBackPressed() {

  }

  /**
   * Taps are filtered for repeats, then loadingDialog is shown and handed to each
   * ErrorToastSubscriber below.
   */
  @Override public void onClick(View v) {
    if (RepeatCallFilter.isRepeatedCall(v)) { return; }

    int vId = v.getId();
    if (vId == R.id.tv_pay) {
      MobclickAgent.onEvent(context, "order_confirm_payment");
      loadingDialog.show(context.getString(R.string.paying));

      if (wechatRadio.isChecked()) {
        PatrolApiClient.getInstance().createWechatOrder(orderSerialNumber)
                       .compose(bindLifecycle())
                       .subscribe(new ErrorToastSubscriber<HttpResult<Map<String, String>>>(loadingDialog) {
                         // Copies seven fields by key from the server map into a PayReq and sends
                         // it. The screen stays open; payResultReceiver handles the outcome when
                         // the matching broadcast arrives.
                         @Override public void onNext(HttpResult<Map<String, String>> result) {
                           PayReq req = new PayReq();

                           Map<String, String> info = result.data;
                           req.appId = info.get("appid");
                           req.partnerId = info.get("partnerid");
                           req.prepayId = info.get("prepayid");
                           req.packageValue = info.get("package");
                           req.nonceStr = info.get("noncestr");
                           req.timeStamp = info.get("timestamp");
                           req.sign = info.get("sign");
                           wxApi.sendReq(req);
                         }
                       });
      }
      else {
        PatrolApiClient.getInstance().createAliPayOrder(orderSerialNumber)
                       .compose(bindLifecycle())
                       .observeOn(io.reactivex.schedulers.Schedulers.io())
                       .flatMap((Function<HttpResult<String>, ObservableSource<HttpResult<Integer>>>) data -> {
                         // payV2 receives the server's order string, and its result map is read
                         // below under the keys "resultStatus" and "memo".
                         PayTask alipay = new PayTask(this);
                         Map<String, String> payOrderMap = alipay.payV2(data.data, true);
                         String resultStatus = payOrderMap.get("resultStatus");
                         String resultMsg = payOrderMap.get("memo");

                         HttpResult<Integer> result = new HttpResult<>();
                         result.data = 0; // an unconfirmed payment reads as unpaid, as on the WeChat path

                         // 9000 | 8000 | 6004 三者之一时都还需要调用后台接口再次核对
                         if ("9000".equals(resultStatus) || "8000".equals(resultStatus) ||
                             "6004".equals(resultStatus)) {
                           // 调用查询接口多次核实结果
                           return PatrolApiClient.getInstance()
                                          .checkPayResult(orderSerialNumber)
                                          .compose(bindLifecycle())
                                          .observeOn(io.reactivex.schedulers.Schedulers.io())
                                          .doOnNext((Consumer<HttpResult<Integer>>) res -> {
                                            // Any status other than 2 throws, so only 2 counts as
                                            // paid.
                                            if (res.data != 2) {
                                              throw new ApiException(context.getString(R.string.pay_failed));
                                            }
                                          })
                                          .retry((BiPredicate<Integer, Throwable>) (integer, throwable) -> {
                                            // For values below 5, the lambda sleeps one second and
                                            // returns true; from 5 on it returns false. This
                                            // matches the repeated checks described in the comment
                                            // above.
                                            if (integer < 5) {
                                              Thread.sleep(1000);
                                              return true;
                                            }
                                            return false;
                                          })
                                          .onErrorReturn(throwable -> result);
                         }
                         else {
                           // code值设为1是请求重复提交，2是用户取消，-1就是提示给用户
                           if ("5000".equals(resultStatus)) {
                             // Statuses 5000 and 6001 are given codes 1 and 2. Any other unlisted
                             // status becomes -1, and its message is the memo if one exists, or
                             // pay_failed if not.
                             result.code = 1;
                             result.message = context.getString(R.string.repeat_request);
                           }
                           else if ("6001".equals(resultStatus)) {
                             result.code = 2;
                             result.message = context.getString(R.string.user_canceled);
                           }
                           else {
                             result.code = -1;
                             if (TextUtils.isEmpty(resultMsg)) {
                               result.message = context.getString(R.string.pay_failed);
                             }
                             else {
                               result.message = resultMsg;
                             }
                           }
                           // Statuses that don't need a server check are wrapped at once, so they
                           // reach the same subscriber as the checked path.
                           return Observable.just(result);
                         }
                       })
                       .compose(bindLifecycle())
                       .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                       .subscribe(new ErrorToastSubscriber<HttpResult<Integer>>(loadingDialog) {
                         @Override public void onNext(HttpResult<Integer> result) {
                           // Code 0 with data 2 is the only success. Code 2 returns without
                           // finish(), which leaves the screen open for another try. Every other
                           // case shows a message and closes.
                           if (result.code == 0) {
                             if (result.data == 2) {
                               ToastUtils.showToast(context.getString(R.string.pay_success));
                               paySuccess = true;
                             }
                             else {
                               ToastUtils.showToast(context.getString(R.string.pay_failed));
                             }
                           }
                           else if (result.code == 2) {
                             return;
                           }
                           else {
                             ToastUtils.showToast(result.message);
                           }
                           finish();
                         }
                       });
      }
    }
  }

  /**
   * If the price extra is missing, totalPrice keeps its field value of 0. The receiver registered
   * at the end is unregistered in onDestroy.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order_pay);
    overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out);

    Intent intent = getIntent();
    orderSerialNumber = intent.getStringExtra("order_serial_number");
    totalPrice = intent.getDoubleExtra("total_price", totalPrice);

    initViews();

    String appId = getString(R.string.wx_app_id);
    wxApi = WXAPIFactory.createWXAPI(context, appId, false);
    wxApi.registerApp(appId);

    // For example, a total of 1500 makes the button read the confirm_payment text followed by
    // "1,500.00".
    String payButtonTips = context.getString(R.string.confirm_payment) + priceFormat.format(totalPrice);
    payButton.setText(payButtonTips);

    IntentFilter filter = new IntentFilter("com.dalbevik.patrol.test.action.pay_wechat");
    registerReceiver(payResultReceiver, filter);
  }

  @Override protected void onDestroy() {
    unregisterReceiver(payResultReceiver);
    super.onDestroy();
  }

  /**
   * Handles only the pay_wechat action. A missing errCode is read as -1, which shows a failure
   * message and closes the screen.
   */
  private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if ("com.dalbevik.patrol.test.action.pay_wechat".equals(intent.getAction())) {
        int errCode = intent.getIntExtra("errCode", -1);
        String errStr = intent.getStringExtra("errStr");

        // errCode 0 still needs server confirmation. If that chain ends in an error, the lambda
        // passed to onErrorReturn builds a result with data 0, which onNext shows as a failed
        // payment before finishing.
        if (errCode == 0) {
          loadingDialog.show(context.getString(R.string.checking_payment_result));
          PatrolApiClient.getInstance()
                          .checkPayResult(orderSerialNumber)
                          .observeOn(io.reactivex.schedulers.Schedulers.io())
                          .doOnNext((Consumer<HttpResult<Integer>>) result -> {
                            if (result.data != 2) {
                              throw new ApiException(context.getString(R.string.pay_failed));
                            }
                          })
                          .retry((BiPredicate<Integer, Throwable>) (integer, throwable) -> {
                            if (integer < 5) {
                              Thread.sleep(1000);
                              return true;
                            }
                            return false;
                          })
                          .onErrorReturn(result -> {
                            HttpResult<Integer> mockResult = new HttpResult<>();
                            mockResult.data = 0;
                            return mockResult;
                          })
                          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                          .subscribe(new ErrorToastSubscriber<HttpResult<Integer>>(loadingDialog) {
                            @Override public void onNext(HttpResult<Integer> result) {
                              if (result.data == 2) {
                                ToastUtils.showToast(context.getString(R.string.pay_success));
                                paySuccess = true;
                              }
                              else {
                                ToastUtils.showToast(context.getString(R.string.pay_failed));
                              }

                              finish();
                            }
                          });
        }
        else if(errCode == -1) {
          if (TextUtils.isEmpty(errStr)) {
            ToastUtils.showToast(context.getString(R.string.pay_failed));
          }
          else {
            ToastUtils.showToast(errStr);
          }
          finish();
        }
        else if (errCode == -2) {
          return;
        }
        else {
          if (TextUtils.isEmpty(errStr)) {
            ToastUtils.showToast(context.getString(R.string.pay_failed));
          }
          else {
            ToastUtils.showToast(errStr);
          }
          finish();
        }
      }
    }
  };

  /**
   * rb_1 is the WeChat option; whenever it is unchecked, a pay tap takes the Alipay path.
   */
  private void initViews() {
    ImageView ivClose = findCachedView(R.id.iv_close);
    ivClose.setOnClickListener(v -> finish());

    wechatRadio = findCachedView(R.id.rb_1);

    payButton = findCachedView(R.id.tv_pay);
    payButton.setOnClickListener(this);
  }

}
