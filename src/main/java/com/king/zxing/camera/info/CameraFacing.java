package com.king.zxing.camera.info;

/**
 * 摄像头方向
 */
public enum CameraFacing {
    /**
     * Declaration order fixes the ordinals: BACK is 0 and FRONT is 1.
     */
    BACK,        // 后置
    FRONT        // 前置
}
