/*
 * An RxJava `BiFunction` that calls `ReportDailyActivity.applyDayList` with both inputs and
 * returns the second argument, the `HttpResult`. It is a stateless singleton reached through
 * `INSTANCE`.
 */
package com.dalbevik.patrol.ui.report;

import com.dalbevik.patrol.model.entity.HttpResult;

import io.reactivex.functions.BiFunction;

import java.util.ArrayList;

public final class DailyListZip implements BiFunction<ArrayList,
        HttpResult,
        HttpResult> {
    public static final DailyListZip INSTANCE = new DailyListZip();

    private DailyListZip() {
    }

    @Override
    public final HttpResult apply(ArrayList data1,
                                  HttpResult data2) throws Exception {
        ReportDailyActivity.applyDayList(data1, data2);
        return data2;
    }
}
