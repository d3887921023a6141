/*
 * An RxJava `BiFunction` that passes both inputs to `ReportMonthlyActivity.cacheDangerInfo` and
 * returns the first `HttpResult` unchanged. Downstream therefore sees the first source's value.
 * The single stateless instance is reached through `INSTANCE`, since the constructor is private.
 */
package com.dalbevik.patrol.ui.report;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MonthlyReportDangerInfo;

import io.reactivex.functions.BiFunction;

public final class MonthlyDangerInfoZip implements BiFunction<HttpResult,
        MonthlyReportDangerInfo,
        HttpResult> {
    public static final MonthlyDangerInfoZip INSTANCE = new MonthlyDangerInfoZip();

    private MonthlyDangerInfoZip() {
    }

    @Override
    public final HttpResult apply(HttpResult data1,
                                  MonthlyReportDangerInfo data2) throws Exception {
        ReportMonthlyActivity.cacheDangerInfo(data1, data2);
        return data1;
    }

}
