package com.dalbevik.patrol.ui.order;

import com.dalbevik.patrol.model.entity.HttpResult;

import io.reactivex.functions.Function;

/**
 * Maps an error from the pay stream into the stored result so the stream emits a value instead of
 * failing.
 */
public final class OrderPayErrorMapper implements Function {
    private final HttpResult result;

    public OrderPayErrorMapper(HttpResult result) {
        this.result = result;
    }

    @Override
    public final Object apply(Object throwable) throws Exception {
        // The error is dropped; the stored result is emitted in its place.
        return this.result;
    }
}
