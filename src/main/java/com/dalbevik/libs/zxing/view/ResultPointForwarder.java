/*
 * Relays each candidate point that ZXing's decoder reports through ResultPointCallback to a
 * ViewfinderView, which stores it and paints it as a dot on its next draw.
 */
package com.dalbevik.libs.zxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public class ResultPointForwarder implements ResultPointCallback {

    private final ViewfinderView viewfinderView;

    public ResultPointForwarder(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }

}
