package com.dalbevik.patrol.model.http;

import com.dalbevik.patrol.model.entity.HttpResult;

import io.reactivex.functions.Function;

import photo.picker.http.ApiException;

/**
 * Passes a server result on unchanged when its code is 0 (success); any other code becomes an
 * ApiException carrying the server's message, which the error subscribers show to the user.
 */
public class HttpResultChecker<T> implements Function<HttpResult<T>, HttpResult<T>> {

    @Override
    public HttpResult<T> apply(HttpResult<T> result) throws Exception {
        check(result);
        return result;
    }

    public void check(HttpResult<?> result) throws ApiException {
        if (result == null) {
            throw new ApiException("操作失败");
        }
        if (result.code != 0) {
            throw new ApiException(result.code, result.message);
        }
    }
}
