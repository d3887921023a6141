/*
 * Immutable holder that pairs an opened Camera with its index, facing and orientation, all fixed
 * in the constructor; toString gives a one-line summary such as "Camera #0 : BACK,90".
 */
package com.king.zxing.camera.info;

import android.hardware.Camera;

public final class CameraInfo {

    /**
     * The index is read only by toString; no getter exposes it.
     */
    private final int id;
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    public CameraInfo(int id, Camera camera, CameraFacing facing, int orientation) {
        this.id = id;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    public Camera getCamera() {
        return camera;
    }
    public CameraFacing getFacing() {
        return facing;
    }
    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "Camera #" + id + " : " + facing + ',' + orientation;
    }
}
