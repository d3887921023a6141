/*
 * In debug builds, catches responses whose Content-Type contains text/html and opens ErrorActivity
 * with the request's method, URL, body text and the HTML page, so the call can be inspected and
 * replayed. intercept passes every response back to the caller. reportHtmlError flattens the
 * request body into key=value text, buffers the response body without consuming it, and posts the
 * activity launch to the main thread. Release builds skip all of this.
 */
package com.dalbevik.patrol.model.http;

import android.content.Intent;
import android.text.TextUtils;

import com.dalbevik.libs.utils.AppInitializer;
import com.dalbevik.libs.utils.DebugSwitch;

import photo.picker.http.BaseSubscriber;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * 服务器内部异常或不符合API规则时，服务器返回的是一个HTML网页，
 * 这里开启一个新页面，把HTML网页显示出来。
 */
public class ErrorReportInterceptor implements Interceptor {
    /**
     * Used to decode both request bodies and the response page.
     */
    private static final Charset utf8Charset = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // Checked only after proceed, so the request itself is never held back. An IOException
        // thrown while reading the bodies propagates out of intercept.
        if (DebugSwitch.isDebugEnabled()) {
            RequestBody requestBody = request.body();
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                String contentType = response.header("Content-Type");
                if (contentType != null && contentType.contains("text/html")) {
                    reportHtmlError(request, requestBody, responseBody);
                }
            }
        }
        return response;
    }

    private void reportHtmlError(final Request request, final RequestBody requestBody, ResponseBody responseBody) throws IOException {
        String data = "";
        // Form fields are joined in order with their encoded names and values, e.g. two fields
        // become "a=1&b=2".
        if (requestBody instanceof FormBody) {
            FormBody body = (FormBody) requestBody;
            for (int i = 0; i < body.size(); i ++) {
                if (TextUtils.isEmpty(data)) {
                    data = body.encodedName(i) + "=" + body.encodedValue(i);
                } else {
                    data += "&" + body.encodedName(i) + "=" + body.encodedValue(i);
                }
            }
        } else if (requestBody instanceof MultipartBody) {
            MultipartBody body = (MultipartBody) requestBody;
            data = "";
            for (int i = 0; i < body.size(); i ++) {
                MultipartBody.Part part = body.part(i);
                Headers headers = part.headers();
                if (headers == null) {
                    continue;
                }
                String disposition = headers.get("Content-Disposition");
                if (TextUtils.isEmpty(disposition)) {
                    continue;
                }
                // Splits the header on quotes. For example, form-data; name="file";
                // filename="a.jpg" gives ["form-data; name=", "file", "; filename=", "a.jpg"], so
                // key is "file" and value is "a.jpg". A header with only name="x" gives key "x"
                // and an empty value.
                String[] items = disposition.split("\"");
                String key = "";
                String value = "";
                if (items.length >= 4) {
                    key = items[1];
                    value = items[3];
                } else if (items.length >= 2) {
                    key = items[1];
                }
                // Parts without a filename take their body text as the value, overriding items[3].
                // File parts keep the file name instead of having binary content read.
                if (!disposition.contains("filename")) {
                    RequestBody partBody = part.body();
                    Buffer buffer = new Buffer();
                    partBody.writeTo(buffer);
                    value = buffer.readString(utf8Charset);
                }
                if (TextUtils.isEmpty(data)) {
                    data = key + "=" + value;
                } else {
                    data += "&" + key + "=" + value;
                }
            }
        } else if (requestBody != null) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            data = buffer.readString(utf8Charset);
        }
        final String bodyText = data;

        BufferedSource source = responseBody.source();
        // Loading the whole body into the source's buffer and reading a clone leaves the original
        // bytes unread, so the caller still receives the full response body.
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();

        String responseText = buffer.clone().readString(utf8Charset);
        // Hops to the main thread to start the activity. Starting it from the application context
        // requires FLAG_ACTIVITY_NEW_TASK.
        Observable.just(responseText)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<String>() {
                    @Override
                    public void onNext(String s) {
                        Intent intent = new Intent(AppInitializer.appContext, ErrorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("method", request.method());
                        // A content type containing "json" replaces the HTTP verb with "JSON",
                        // which ErrorActivity maps to its JSON radio button.
                        MediaType mediaType = requestBody != null ? requestBody.contentType() : null;
                        if (mediaType != null && mediaType.toString().contains("json")) {
                            intent.putExtra("method", "JSON");
                        }
                        intent.putExtra("url", request.url().toString());
                        intent.putExtra("data", bodyText);
                        intent.putExtra("message", s);
                        AppInitializer.appContext.startActivity(intent);
                    }
                });
    }
}
