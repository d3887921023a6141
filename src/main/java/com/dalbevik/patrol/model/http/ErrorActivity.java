/*
 * Debug screen that replays an HTTP request by hand and renders the raw reply in a WebView.
 * ErrorReportInterceptor opens it with the extras "method", "url", "data" and "message". onCreate
 * fills the fields from them and shows the message HTML. The commit button, or the keyboard's done
 * action on the data box, runs submitRequest, which picks GET, JSON POST or form POST from the
 * radio buttons and runs the blocking call off the main thread. The share button sends the method,
 * URL and body as plain text through a chooser.
 */
package com.dalbevik.patrol.model.http;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ErrorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound in initViews, which has to run before onCreate reads the intent extras into them.
     */
    EditText urlEdit;
    EditText dataEdit;
    RadioButton getRadio;
    RadioButton jsonRadio;
    WebView webView;

    /**
     * Builds a new client with TokenInterceptor for each call. execute() blocks, so callers must
     * be off the main thread. OkHttp does not throw on non-2xx statuses, so error pages come back
     * as ordinary body text.
     */
    public static String httpGet(String url) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new TokenInterceptor());

        Request request = new Request.Builder()
                .url(url)
                .build();
        OkHttpClient okHttpClient = builder.build();
        return okHttpClient.newCall(request).execute().body().string();
    }

    public static String httpPostForm(String url, String data) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new TokenInterceptor());

        // data is sent exactly as typed, as already-encoded form text such as "a=1&b=2"; nothing
        // here encodes it.
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        OkHttpClient okHttpClient = builder.build();
        return okHttpClient.newCall(request).execute().body().string();
    }

    public static String httpPostJson(String url, String data) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new TokenInterceptor());

        // Same flow as httpPostForm, but the body is labelled as UTF-8 JSON.
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), data);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        OkHttpClient okHttpClient = builder.build();
        return okHttpClient.newCall(request).execute().body().string();
    }

    private void submitRequest() {
        final String url = urlEdit.getText().toString().trim();
        // Both checks run on the main thread before the loading dialog is shown, so a rejected
        // input never leaves the dialog open.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showToast(context.getString(R.string.input_url));
            return;
        }
        final String data = dataEdit.getText().toString().trim();
        // GET ignores the data box; both POST modes refuse an empty body.
        if (!getRadio.isChecked() && TextUtils.isEmpty(data)) {
            ToastUtils.showToast(context.getString(R.string.input_correct_phone_num));
            return;
        }
        loadingDialog.show(context.getString(R.string.submitting));
        // just(0) only seeds the chain. map runs the chosen blocking request on the scheduler from
        // ioSchedulers, and the result is switched to the main thread because the WebView must be
        // touched there. A thrown request error goes to ErrorToastSubscriber's error handling
        // instead of onNext.
        io.reactivex.Observable.just(0).compose(PatrolRepository.ioSchedulers()).compose(bindLifecycle()).map(integer -> {
            if (getRadio.isChecked()) {
                return httpGet(url);
            } else if (jsonRadio.isChecked()) {
                return httpPostJson(url, data);
            } else {
                return httpPostForm(url, data);
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new ErrorToastSubscriber<String>(loadingDialog) {
            @Override
            public void onNext(String s) {
                // The reply is rendered as HTML whatever content type the server actually sent.
                webView.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
            }
        });
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);
        findCachedView(R.id.tv_share).setOnClickListener(this);
        urlEdit = findCachedView(R.id.et_url);
        dataEdit = findCachedView(R.id.et_data);
        getRadio = findCachedView(R.id.rb_get);
        jsonRadio = findCachedView(R.id.rb_json);
        webView = findCachedView(R.id.webView);

        // Hiding the data box while GET is checked matches submitRequest ignoring data for GET.
        getRadio.setOnCheckedChangeListener((buttonView, isChecked) -> dataEdit.setVisibility(isChecked ? View.GONE : View.VISIBLE));

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSetting = webView.getSettings();

        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setSupportZoom(true);
        webSetting.setDisplayZoomControls(false);
        webSetting.setJavaScriptEnabled(true);
        webView.requestFocusFromTouch();
    }

    @Override
    public void onClick(View v) {
        // Clicks that RepeatCallFilter reports as repeated are dropped before any action runs.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.tv_top_commit:
                submitRequest();
                break;
            case R.id.tv_share:
                String url = "";
                if (getRadio.isChecked()) {
                    url += "GET  ";
                } else if (jsonRadio.isChecked()) {
                    url += "POST JSON  ";
                } else {
                    url += "POST  ";
                }
                url += urlEdit.getText().toString().trim();
                String text = url + "\n" + dataEdit.getText().toString().trim();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        initViews();
        Intent intent = getIntent();
        String method = intent.getStringExtra("method");
        // Any other method value leaves the radio buttons as the layout sets them.
        // ErrorReportInterceptor sends "JSON" for JSON bodies and the HTTP verb otherwise, so a
        // plain "POST" lands here and keeps the layout's choice.
        if ("GET".equals(method)) {
            getRadio.setChecked(true);
        } else if ("JSON".equals(method)) {
            jsonRadio.setChecked(true);
        }
        String url = intent.getStringExtra("url");
        urlEdit.setText(url);
        urlEdit.setSelection(urlEdit.length());
        String data = intent.getStringExtra("data");
        dataEdit.setText(data);
        dataEdit.setSelection(dataEdit.length());
        // The HTML page captured by ErrorReportInterceptor; nothing is loaded when it is absent or
        // empty.
        String msg = intent.getStringExtra("message");
        if (!TextUtils.isEmpty(msg)) {
            webView.loadDataWithBaseURL(null, msg, "text/html", "UTF-8", null);
        }
        urlEdit = findCachedView(R.id.et_url);
        dataEdit = findCachedView(R.id.et_data);
        // Done on the data box submits like the commit button. Returning false for other actions
        // leaves them to the default handling.
        dataEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitRequest();
                return true;
            }
            return false;
        });
    }
}
