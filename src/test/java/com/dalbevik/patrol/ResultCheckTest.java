/*
 * Pushes a result with code 40001 and a message through HttpResultMapper into an
 * ErrorToastSubscriber. It then reads the tv_toast view of the latest toast and expects the
 * server's message unchanged.
 */
package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import app.res.ViewIdResources;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.HttpResultMapper;

import io.reactivex.Observable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import photo.picker.http.ErrorToastSubscriber;

/** A server result with a non-zero code reaches the user as the server's message. */
@RunWith(RobolectricTestRunner.class)
public class ResultCheckTest {

    @Test
    public void nonZeroCodeShowsServerMessage() {
        HttpResult<String> result = new HttpResult<>();
        result.code = 40001;
        result.message = "机构服务已过期";

        // Observable.just with no scheduler runs the whole chain on this thread, so the toast
        // exists before the next line reads it.
        Observable.just(result).map(new HttpResultMapper<>()).subscribe(new ErrorToastSubscriber<>());

        TextView text = ShadowToast.getLatestToast().getView().findViewById(ViewIdResources.tv_toast);
        assertEquals("机构服务已过期", text.getText().toString());
    }
}
