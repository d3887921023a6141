// Stand-in for ZXingLite 1.x's com.king.zxing.CaptureActivity (no registry serves ZXingLite), written from the app's
// caller libs/zxing/CaptureImplActivity: a camera scan screen showing the app's "zxl_capture" layout, whose helper
// decodes preview frames with the served ZXing core and returns the first code found as the "SCAN_RESULT" extra.
package com.king.zxing;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class CaptureActivity extends Activity {

    private CaptureHelper captureHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        SurfaceView surfaceView = findViewById(getSurfaceViewId());
        captureHelper = new CaptureHelper(this, surfaceView, findViewById(getIvTorchId()));
    }

    /**
     * The layout the app supplies under the library's name zxl_capture.
     */
    public int getLayoutId() {
        return getResources().getIdentifier("zxl_capture", "layout", getPackageName());
    }

    public int getSurfaceViewId() {
        return getResources().getIdentifier("surfaceView", "id", getPackageName());
    }

    /**
     * The view that switches the torch when tapped; 0 for none.
     */
    public int getIvTorchId() {
        return getResources().getIdentifier("ivTorch", "id", getPackageName());
    }

    public CaptureHelper getCaptureHelper() {
        return captureHelper;
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureHelper.onResume();
    }

    @Override
    protected void onPause() {
        captureHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        captureHelper.onDestroy();
        super.onDestroy();
    }
}
