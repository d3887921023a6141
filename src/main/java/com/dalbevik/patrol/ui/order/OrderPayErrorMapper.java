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
        // Fills this.result from the throwable before it is returned as the emitted value.
        OrderPayActivity.access$7000(this.result, (Throwable)throwable);
        return this.result;
    }
}
