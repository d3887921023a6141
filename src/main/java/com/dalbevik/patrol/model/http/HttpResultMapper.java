/*
 * Unwraps an HttpResult inside an RxJava map: HttpResultChecker.check runs first, and data is
 * returned only if that check does not throw.
 */
package com.dalbevik.patrol.model.http;

import com.dalbevik.patrol.model.entity.HttpResult;

import io.reactivex.functions.Function;

public class HttpResultMapper<T> implements Function<HttpResult<T>, T> {

    @Override
    public T apply(HttpResult<T> tHttpResult) throws Exception {
        HttpResultChecker<T> checker = new HttpResultChecker<>();
        checker.check(tHttpResult);
        return tHttpResult.data;
    }
}
