package com.dalbevik.patrol.model.http;

import com.dalbevik.patrol.model.entity.HttpResult;

import e.a.p.e_2;

public class HttpResultMapper<T> implements e_2<HttpResult<T>, T> {

    @Override
    public T a(HttpResult<T> tHttpResult) throws Exception {
        HttpResultChecker<T> checker = new HttpResultChecker<>();
        checker.check(tHttpResult);
        return tHttpResult.data;
    }
}
