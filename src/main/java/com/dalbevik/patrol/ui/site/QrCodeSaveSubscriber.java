/*
 * Turns the site identifiers returned by the server into JPEG sheets of QR codes. onNext rejects
 * an empty list, then pushes the list through an Rx chain whose map draws up to 12 codes on each
 * 1000x1325 bitmap page, writes each page to the disk cache folder and returns the file paths.
 * Progress goes to the activity's loading dialog. The final subscriber runs on the main thread,
 * toasts the folder and asks the media scanner to index each file.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import photo.picker.http.ErrorToastSubscriber;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

class QrCodeSaveSubscriber extends ErrorToastSubscriber<HttpResult<ArrayList<String>>> {

    final SiteAddActivity activity;

    QrCodeSaveSubscriber(SiteAddActivity activity, LoadingDialog loadingDialog, boolean showProgress) {
        super(loadingDialog, showProgress);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<String>> result) {
        // With null or empty data there is nothing to draw, so dismiss the dialog opened for this
        // request and stop.
        if (result.data == null || result.data.isEmpty()) {
            activity.loadingDialog.dismiss();
            ToastUtils.showToast(activity.context.getString(R.string.get_fail));
            return;
        }

        // bindLifecycle ties the work to the activity's lifecycle. Any exception thrown inside
        // map, such as from encoding or file writing, reaches the inner subscriber's onError.
        Observable.just(result.data).compose(PatrolRepository.applySchedulers()).compose(activity.bindLifecycle()).map(dataList -> {
            String saveFolder = FileUtils.getDiskCachePath(activity.context);
            File file = new File(saveFolder);
            if (!file.exists()) {
                file.mkdirs();
            }

            ArrayList<String> paths = new ArrayList<String>();
            int imgWidth = 1000;
            int imgHeight = 1325;
            int pageSize = 4;////一页4行
            int rowSize = 3;////一行3个
            int margin = 25;
            int codeWidth = 300;
            int offsetW = margin + codeWidth;
            // Both offsets come out as 325: offsetH = (1325 - 50 - 1200) / 3 + 300 = 325. Rows
            // therefore start at y = 25, 350, 675 and 1000 and end 25 px above the bottom, and
            // columns start at x = 25, 350 and 675, ending 25 px from the right edge.
            int offsetH = (imgHeight - margin * 2 - codeWidth * pageSize) / (pageSize - 1) + codeWidth;

            ////生成图片一页4行3列，共12个二维码
            for (int k = 0; k * pageSize * rowSize < dataList.size(); k++) {
                // begin is the first list index on page k; with 13 items, page 0 covers 0..11 and
                // page 1 covers only 12. pageStart and end are 1-based labels for the file name,
                // giving _1_12 and _13_13.
                int begin = k * pageSize * rowSize;
                int pageStart = begin + 1;
                int end = pageStart;
                Bitmap des = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.RGB_565);
                des.eraseColor(Color.WHITE);
                for (int i = 0; i < pageSize; i++) {
                    // Stop when the list runs out part way through a page; the rest of the page
                    // stays white.
                    if (i * rowSize + begin >= dataList.size()) {
                        break;
                    }
                    int onTop = margin + i * offsetH;
                    for (int j = 0; j < rowSize; j++) {
                        int index = i * rowSize + begin + j;
                        if (index >= dataList.size()) {
                            break;
                        }
                        String qrIds = dataList.get(index);
                        int onLeft = margin + j * offsetW;
                        // If the activity is finishing, return the paths saved so far; the page
                        // being drawn is not written.
                        if (activity.isFinishing()) {
                            return paths;
                        }
                        String qrCodeText = "http://qrcode.example/data_version/1/qrcode/" + qrIds;
                        BitMatrix matrix = new MultiFormatWriter().encode(qrCodeText, com.google.zxing.BarcodeFormat.QR_CODE, codeWidth, codeWidth, cn.bingoogolapple.qrcode.zxing.QRCodeEncoder.HINTS);
                        int[] pixels = new int[codeWidth * codeWidth];
                        for (int y = 0; y < codeWidth; y++) {
                            for (int x = 0; x < codeWidth; x++) {
                                if (matrix.get(x, y)) {
                                    pixels[y * codeWidth + x] = Color.BLACK;
                                } else {
                                    pixels[y * codeWidth + x] = Color.WHITE;
                                }
                            }
                        }
                        des.setPixels(pixels, 0, codeWidth, onLeft, onTop, codeWidth, codeWidth);
                        end = index + 1;
                        if (activity.isFinishing()) {
                            return paths;
                        }
                        ////显示汇总生成进度
                        final float percent = index * 100.0F / dataList.size();
                        // percent uses the index before it is counted, so with 13 items the last
                        // update shows 12 * 100 / 13, about 92.3. runOnUiThread posts the dialog
                        // update to the main thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadingDialog.showWithTitle(String.format(activity.context.getString(R.string.save_progress_f), percent));
                            }
                        });
                    }
                }
                // The name is the QR_code string plus the first and last 1-based item numbers on
                // the page, such as _1_12.jpg. try-with-resources closes the stream even when
                // compress throws.
                String savePath = saveFolder + File.separator + activity.context.getString(R.string.QR_code) + "_" + pageStart + "_" + end + ".jpg";
                try (FileOutputStream out = new FileOutputStream(savePath)) {
                    des.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                paths.add(savePath);
            }
            return paths;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new ErrorToastSubscriber<ArrayList<String>>(activity.loadingDialog) {
            @Override
            public void onNext(ArrayList<String> paths) {
                ToastUtils.showToast(String.format(activity.context.getString(R.string.save_folder_s), FileUtils.getDiskCachePath(activity.context)));
                for (String path : paths) {///会执行多个文件更新
                    // Each saved path gets its own scan broadcast so every page becomes visible to
                    // gallery apps.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(new File(path));
                    intent.setData(uri);
                    activity.sendBroadcast(intent);
                }
            }
        });

    }
}
