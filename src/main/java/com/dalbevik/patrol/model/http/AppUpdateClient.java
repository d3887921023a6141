/*
 * Asks the update server whether a newer app build exists and turns its JSON reply into an
 * AppUpdateInfo, or into an ApiException for every other reply code. The single instance builds
 * its Retrofit VersionApi once, in the private constructor. checkUpdate first deletes the file
 * named fileName + fileEnd + ".apk" in dir, then signs the query with a time-based token and maps
 * the reply on the schedulers that PatrolRepository.asyncSchedulers supplies. The "new_version"
 * preference is written as a side effect, so other code can read the latest known version code
 * without a new request.
 */
package com.dalbevik.patrol.model.http;

import android.os.Build;
import android.text.TextUtils;

import com.dalbevik.libs.entity.AppUpdateInfo;
import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.Md5Utils;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.api.VersionApi;
import com.dalbevik.patrol.auth.PatrolUtils;

import photo.picker.http.ApiException;
import photo.picker.http.JsonConverterFactory;

import io.reactivex.Observable;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class AppUpdateClient {
    /**
     * Created in the constructor and not reassigned afterwards.
     */
    private VersionApi api;

    public static AppUpdateClient getInstance() {
        return AppUpdateClient.AppUpdateClientHolder.instance;
    }

    private AppUpdateClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(8, TimeUnit.SECONDS);
        clientBuilder.readTimeout(10, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        clientBuilder.addInterceptor(new ErrorReportInterceptor());
        clientBuilder.addInterceptor(PatrolUtils.createLogInterceptor());
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(clientBuilder.build());
        // Retrofit tries converter factories in the order they are added, so JsonConverterFactory
        // gets the first chance at each type and Gson handles only the types it declines.
        retrofitBuilder.addConverterFactory(JsonConverterFactory.create());
        retrofitBuilder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        // In release builds the stored override is removed, so the default base URL below is used;
        // only debug builds can keep a domain stored earlier under "url_update_domain".
        if (!DebugSwitch.isDebugEnabled()) {
            SharedPrefs.remove("url_update_domain");
        }
        retrofitBuilder.baseUrl(SharedPrefs.getString("url_update_domain", "https://mobileapp.vendor.example/"));
        api = retrofitBuilder.build().create(VersionApi.class);
    }

    public Observable<AppUpdateInfo> checkUpdate(boolean needChecking, String dir, String fileName,
                                          long versionCode, String fileEnd) {
        String oldFileName = fileName + fileEnd + ".apk";
        File oldFile = new File(dir + File.separator + oldFileName);
        if (oldFile.exists()) {
            oldFile.delete();
        }
        Map<String, String> params = new HashMap<>();
        // Seconds since the epoch. The token is the MD5 of this same string followed by a fixed
        // salt, so "time" and "token" have to be sent as a pair.
        String time = "" + System.currentTimeMillis() / 1000;
        String token = Md5Utils.md5(time + "YOUR_UPDATE_TOKEN_SALT");
        params.put("time", time);
        params.put("token", token);
        params.put("app_id", "2");
        params.put("version_code", "" + versionCode);
        // needChecking true sends "1" and false sends "0".
        params.put("check_update_type", needChecking ? "1" : "0");
        params.put("device_type", "android");
        params.put("device_version_code", "" + Build.VERSION.SDK_INT);
        params.put("device_brand", Build.BRAND);
        params.put("device_model", android.os.Build.MODEL);
        return api.checkForUpdate(params).map(s -> {
            Logger.logObject(s);
            JSONObject object = new JSONObject(s);
            // getInt throws JSONException when "code" is missing, which fails the Observable just
            // as the ApiExceptions below do.
            int code = object.getInt("code");
            if (code == 104) {
                JSONObject dataObject = object.optJSONObject("data");
                AppUpdateInfo info = new AppUpdateInfo();
                String uUrl = dataObject.getString("url");
                info.url = uUrl;
                // info.url is assigned before the check, but an empty or null url ends the stream
                // with an ApiException that still carries code 104.
                if (TextUtils.isEmpty(uUrl)) {
                    throw new ApiException(code, "更新文件下载地址不能为空：");
                }
                info.versionCode = dataObject.getInt("vercode");
                info.versionName = dataObject.getString("vername");
                info.description = dataObject.getString("content");
                info.totalSize = dataObject.getLong("size");
                info.fileMD5 = dataObject.getString("unique_id");
                info.time = dataObject.optLong("time");
                String isMust = dataObject.optString("is_must");
                // Only the exact string "1" marks a forced update; a missing is_must gives "" from
                // optString and so false.
                info.isMustUpdate = "1".equals(isMust);
                info.minVersionCode = dataObject.optInt("compatible_vercode");
                // Example: installed versionCode 30 and compatible_vercode 35 force the update
                // whatever is_must says. A missing compatible_vercode reads as 0, which forces
                // nothing for any version code of 0 or more.
                if (versionCode < info.minVersionCode) {
                    info.isMustUpdate = true;
                }
                info.fileName = fileName + info.versionName + ".apk";
                info.filePath = dir + File.separator + info.fileName;
                File file = new File(info.filePath);
                // currentSize is set only when a file of the target name already has exactly
                // totalSize bytes and its MD5 equals unique_id. The size test runs first, so the
                // MD5 of a partial file is never computed.
                if (file.exists()) {
                    long curSize = file.length();
                    if (curSize == info.totalSize) {
                        String curMD5 = Md5Utils.fileMd5(file);
                        if (info.fileMD5.equals(curMD5)) {
                            info.currentSize = curSize;
                        }
                    }
                }
                // Stored on every successful check, whether or not a download follows.
                SharedPrefs.putInt("new_version", info.versionCode);
                return info;
            } else if (code == 101) {
                throw new ApiException(code, "Token校验失败");
            } else if (code == 103) {
                throw new ApiException(code, "版本更新失败");
            } else if (code == 105) {
                // Code 105 clears "new_version" to 0 but still fails the stream, so subscribers
                // reach the up-to-date case through onError.
                SharedPrefs.putInt("new_version", 0);
                throw new ApiException(code, "当前版本已为最新版本");
            } else {
                throw new ApiException(code, "未知错误码：" + code);
            }
        }).compose(PatrolRepository.asyncSchedulers());
    }

    /**
     * The instance is constructed when getInstance first loads this holder class, and class
     * initialisation runs only once.
     */
    private static class AppUpdateClientHolder {
        private static final AppUpdateClient instance = new AppUpdateClient();
    }
}
