/*
 * Retrofit declaration of one GET update check: the caller's map supplies the query parameters,
 * and the response arrives as a String.
 */
package com.dalbevik.patrol.api;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface VersionApi {

    /**
     * 获取最新的版本信息
     */
    @GET("index.php?m=Home&c=VersionApi&a=checkForUpdate")
    public Observable<String> checkForUpdate(@QueryMap Map<String, String> params);
}
