package com.dalbevik.libs.zxing.view;

import d.f.a.t;
import d.f.a.u;

/**
 * Relays each point from the decoder callback to the viewfinder, so the view can draw it on the
 * next frame.
 */
public class ResultPointForwarder implements u {

    private final ViewfinderView viewfinderView;

    public ResultPointForwarder(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void a(t point) {
        viewfinderView.addPossibleResultPoint(point);
    }

}
