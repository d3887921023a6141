package com.dalbevik.patrol.model.http;

import android.content.Intent;
import android.text.TextUtils;

import com.dalbevik.libs.utils.AppInitializer;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.ui.activity.ReLoginTipActivity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the login token saved under "user_token" (written at login) in the "token" header of
 * every request. When the server refuses it (HTTP 401) the re-login tip screen is opened.
 */
public class TokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = SharedPrefs.getString("user_token");
        if (!TextUtils.isEmpty(token)) {
            request = request.newBuilder().header("token", token).build();
        }
        Response response = chain.proceed(request);
        if (response.code() == 401 && !TextUtils.isEmpty(token) && AppInitializer.appContext != null) {
            Intent intent = new Intent(AppInitializer.appContext, ReLoginTipActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppInitializer.appContext.startActivity(intent);
        }
        return response;
    }
}
