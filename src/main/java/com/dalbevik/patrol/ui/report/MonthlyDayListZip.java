/*
 * An RxJava `BiFunction` that hands the `HttpResult` and list to
 * `ReportMonthlyActivity.cacheDayList` and passes the `HttpResult` through unchanged. It is shared
 * through the `INSTANCE` singleton, since the constructor is private.
 */
package com.dalbevik.patrol.ui.report;

import com.dalbevik.patrol.model.entity.HttpResult;

import io.reactivex.functions.BiFunction;

import java.util.ArrayList;

public final class MonthlyDayListZip implements BiFunction<HttpResult,
        ArrayList,
        HttpResult> {
    public static final MonthlyDayListZip INSTANCE = new MonthlyDayListZip();

    private MonthlyDayListZip() {
    }

    @Override
    public final HttpResult apply(HttpResult data1,
                                  ArrayList data2) throws Exception {
        ReportMonthlyActivity.cacheDayList(data1, data2);
        return data1;
    }
}
