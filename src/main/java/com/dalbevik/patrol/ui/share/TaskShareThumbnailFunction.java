/*
 * A two-argument callback that casts its inputs to a WXMediaMessage and a byte array, lets
 * TaskShareActivity.setThumb attach the bytes as the thumbnail, and returns that same message
 * through one shared stateless instance.
 */
package com.dalbevik.patrol.ui.share;

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import io.reactivex.functions.BiFunction;

public final class TaskShareThumbnailFunction implements BiFunction {
    public static final TaskShareThumbnailFunction instance = new TaskShareThumbnailFunction();

    private TaskShareThumbnailFunction() {
    }

    @Override
    public final Object apply(Object message, Object thumb) throws Exception {
        WXMediaMessage m = (WXMediaMessage) message;
        TaskShareActivity.setThumb(m, (byte[]) thumb);
        return m;
    }
}
