/*
 * Multi-select or single-select photo picker shown as a three-column grid. PhotoLoadTask fills
 * allPhotos with every photo or one album's photos. PhotoAdapter holds the same allPhotos and
 * selectedPhotos lists and reports taps back through onPhotoAction. Albums are listed in a bottom
 * sheet, loaded once with RxJava off the main thread. Taking a photo stores its target path in
 * cameraImagePath before launching the camera, and onActivityResult (request 3) reads it back. The
 * preview screen (request 1) returns either an edited selection or a final confirmation. Results
 * go back under "key_selected": a single path string in single mode, a PhotoInfo list otherwise.
 */
package com.dalbevik.libs.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.R;
import photo.picker.adapter.PhotoAdapter;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.entity.AlbumInfo;
import com.dalbevik.libs.entity.PhotoInfo;
import photo.picker.http.ErrorToastSubscriber;
import photo.picker.listener.PhotoActionListener;
import com.dalbevik.libs.utils.AlbumMgr;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.ToastUtils;
import photo.provider.FileUriHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoPickActivity extends BaseActivity
        implements PhotoActionListener, View.OnClickListener {

    /**
     * Shared by reference with the adapter, so it is only ever refilled in place (clear/addAll,
     * add), never reassigned.
     */
    private ArrayList<PhotoInfo> allPhotos = new ArrayList<>();

    private AlbumMgr albumMgr;

    private PhotoAdapter photoAdapter;
    private RecyclerView recyclerView;

    /** 所选的照片列表 */
    private ArrayList<PhotoInfo> selectedPhotos;
    /** 最多选择照片的数量 */
    private int maxCount = 9;

    private TextView confirmButton;
    private TextView albumView;
    private TextView previewButton;

    private BottomSheetDialog albumDialog;

    /** 拍摄照片后照片的保存路径 */
    private String cameraImagePath;

    /** 是否单选 */
    private boolean isSingle = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 3 is the camera capture started in openCamera, 1 is the preview screen.
        switch (requestCode) {

            case 3:
                if (resultCode == RESULT_OK) {
                    // 拍照返回
                    if (TextUtils.isEmpty(cameraImagePath)) {
                        ToastUtils.showToast("图片文件不存在");
                        return;
                    }
                    File cameraFile = new File(cameraImagePath);
                    if (!cameraFile.exists()) {
                        ToastUtils.showToast("图片文件不存在");
                        return;
                    }

                    // notify system
                    Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    Uri localUri = FileUriHelper.getUri(context, cameraFile);
                    localIntent.setData(localUri);
                    sendBroadcast(localIntent);


                    // Single mode returns the raw path string rather than a PhotoInfo list,
                    // matching the single-mode tap path in onPhotoAction.
                    if (isSingle) {
                        Intent intent = new Intent();
                        intent.putExtra("key_selected", cameraImagePath);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    else {
                        // The new photo is both selected and placed first in the grid. The count
                        // limit was already checked in onPhotoAction before the camera was
                        // requested.
                        PhotoInfo info = new PhotoInfo();
                        info.path = cameraImagePath;
                        selectedPhotos.add(info);
                        allPhotos.add(0, info);
                        updateButtons();
                    }
                }
                break;

            case 1:
                if (resultCode == RESULT_OK) {
                    // 从预览界面返回
                    ArrayList<PhotoInfo> selected = (ArrayList<PhotoInfo>) data
                            .getSerializableExtra("key_selected");
                    // Replaces contents in place so the adapter, which holds this same list, sees
                    // the preview's changes.
                    selectedPhotos.clear();
                    selectedPhotos.addAll(selected);
                    updateButtons();
                }

                else if (resultCode == 1) {
                    // 从预览界面确认
                    ArrayList<PhotoInfo> selected = (ArrayList<PhotoInfo>) data
                            .getSerializableExtra("key_selected");
                    Intent intent = new Intent();
                    intent.putExtra("key_selected", selected);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_top_commit) {
            Intent intent = new Intent();
            // Confirm returns the whole selection list; in single mode this button is hidden.
            intent.putExtra("key_selected", selectedPhotos);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.tv_album) { // 相册列表
            showAlbumDialog();
        } else if (id == R.id.tv_preview) { // 预览
            // Opens the preview with the selection only and no "key_position", unlike a grid tap,
            // which also sends the position and album.
            Intent intent = new Intent(context, PhotoPreviewActivity.class);
            intent.putExtra("key_selected", selectedPhotos);
            intent.putExtra("key_max_count", maxCount);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pic_pick);

        initViews();

        Intent intent = getIntent();
        maxCount = intent.getIntExtra("key_max_count", maxCount);
        selectedPhotos = (ArrayList<PhotoInfo>) intent
                .getSerializableExtra("key_selected");
        // When photos arrive preselected, the button labels are set by hand, because updateButtons
        // would call notifyDataSetChanged on photoAdapter, which does not exist yet. Example: 2
        // preselected with max 9 shows confirm (2/9) and preview (2).
        if (selectedPhotos == null || selectedPhotos.isEmpty()) {
            selectedPhotos = new ArrayList<>();
        } else {
            confirmButton.setEnabled(true);
            confirmButton.setText(context.getString(R.string.pic_confirm) + "(" + selectedPhotos.size() + "/" + maxCount + ")");
            previewButton.setEnabled(true);
            previewButton.setText(context.getString(R.string.preview) + "(" + selectedPhotos.size() + ")");
        }

        isSingle = intent.getBooleanExtra("key_single", isSingle);
        // Single mode hides confirm and rebuilds the bottom bar so the album selector is its only
        // child, dropping the preview button.
        if (isSingle) {
            confirmButton.setVisibility(View.GONE);
            LinearLayout linearLayout = (LinearLayout) albumView.getParent();
            linearLayout.removeAllViews();
            linearLayout.addView(albumView);
        }

        albumMgr = new AlbumMgr(context);

        // The adapter is built only after selectedPhotos is final, since it keeps this list
        // reference.
        photoAdapter = new PhotoAdapter(context, allPhotos, selectedPhotos, isSingle, this);
        recyclerView.setAdapter(photoAdapter);

        // The "all pictures" label is the key PhotoLoadTask compares against to load every photo
        // instead of one album.
        new PhotoLoadTask().execute(context.getString(R.string.all_pic));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraPermissionHelper.onCameraPermissionResult(this, requestCode, grantResults);
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        confirmButton = (TextView) findCachedView(R.id.tv_top_commit);
        confirmButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findCachedView(R.id.rv);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        // Adds a 3.0 divider between grid cells in the black colour resource.
        recyclerView
                .addItemDecoration(new RVDivider(context, R.color.black, 3.0F));

        albumView = (TextView) findCachedView(R.id.tv_album);
        albumView.setOnClickListener(this);

        previewButton = (TextView) findCachedView(R.id.tv_preview);
        previewButton.setOnClickListener(this);
    }

    /** 显示相册 */
    private void showAlbumDialog() {
        // The album dialog is built once and then only re-shown, so album names and counts stay as
        // they were on first open.
        if (albumDialog == null) {
            // Albums load on an IO thread, and the result is delivered on the main thread to build
            // views. The subscription is bound to the activity lifecycle so a late result is not
            // delivered after destruction.
            io.reactivex.Observable.just(albumMgr).subscribeOn(io.reactivex.schedulers.Schedulers.io()).unsubscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(mgr -> {
                        return mgr.loadAlbums(context);
                    })
                    .compose(bindLifecycle())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new ErrorToastSubscriber<ArrayList<AlbumInfo>>() {

                        @Override
                        public void onNext(ArrayList<AlbumInfo> albumInfos) {
                            RecyclerView rv = new RecyclerView(context) {

                                @Override
                                protected void onMeasure(int widthSpec, int heightSpec) {
                                    // Caps the list height at 80% of the physical screen height
                                    // while keeping the measure mode. Example: on a 2000 px screen
                                    // the cap is 1600, so a 1900 px spec becomes 1600. The max > 0
                                    // check skips capping when no height is known.
                                    int mode = MeasureSpec.getMode(heightSpec);
                                    int size = MeasureSpec.getSize(heightSpec);

                                    // 最高不超过屏幕高度的 80%
                                    int max = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.8f);
                                    if (max > 0 && size > max) {
                                        size = max;
                                    }
                                    heightSpec = MeasureSpec.makeMeasureSpec(size, mode);
                                    super.onMeasure(widthSpec, heightSpec);
                                }
                            };
                            rv.setLayoutManager(new LinearLayoutManager(context));

                            BaseQuickAdapter<AlbumInfo, BaseViewHolder> adapter = new BaseQuickAdapter<AlbumInfo, BaseViewHolder>(
                                    R.layout.rv_item_album, albumInfos) {
                                @Override
                                protected void convert(BaseViewHolder helper, AlbumInfo item) {
                                    ImageView imageView = helper.getView(R.id.iv_item_album);
                                    ImageView status = helper.getView(R.id.iv_item_status);
                                    TextView name = helper.getView(R.id.tv_item_name);
                                    TextView count = helper.getView(R.id.tv_item_count);

                                    ImageUtils.loadImage(imageView, item.recent);

                                    name.setText(item.name);
                                    // The count is followed by the unit string from resources.
                                    count.setText(item.count + context.getString(R.string.unit_zhang));

                                    // Shows the check mark only on the album whose name matches
                                    // the current album label.
                                    status.setVisibility(
                                            albumView.getText().toString().equals(item.name) ? View.VISIBLE
                                                    : View.GONE);
                                }
                            };
                            adapter.setOnItemClickListener((adapter1, view, position) -> {
                                // The refresh is only requested here; rebinding happens on the
                                // next layout pass, after the label below has changed, so the
                                // check mark moves to the chosen album.
                                albumDialog.dismiss();
                                adapter1.notifyDataSetChanged();

                                AlbumInfo info = (AlbumInfo) adapter1.getItem(position);
                                albumView.setText(info.name);
                                // Reloads the grid for the chosen album; the camera tile's
                                // visibility follows from whether it is the all-pictures entry.
                                new PhotoLoadTask().execute(info.name);
                            });
                            rv.setAdapter(adapter);

                            albumDialog = new BottomSheetDialog(context);
                            albumDialog.setContentView(rv);
                            albumDialog.show();
                        }
                    });
        } else {
            albumDialog.show();
        }
    }

    /**
     * Keeps both bottom buttons in step with the selection. Empty disables both and drops the
     * counts; otherwise, with 3 of 9 selected, confirm reads (3/9) and preview reads (3). It then
     * redraws the grid so selection marks match.
     */
    private void updateButtons() {
        if (selectedPhotos.isEmpty()) {
            previewButton.setEnabled(false);
            previewButton.setText(context.getString(R.string.preview));
            confirmButton.setEnabled(false);
            confirmButton.setText(context.getString(R.string.pic_confirm));
        } else {
            confirmButton.setEnabled(true);
            confirmButton.setText(context.getString(R.string.pic_confirm) + "(" + selectedPhotos.size()
                    + "/" + maxCount + ")");
            previewButton.setEnabled(true);
            previewButton
                    .setText(context.getString(R.string.preview) + "(" + selectedPhotos.size() + ")");
        }
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPhotoAction(int action, int localImage) {
        // Action 1 is tapping a photo. Single mode returns its path at once. Multi mode opens the
        // preview at that position with the current album name and selection, returning through
        // request 1.
        if (action == 1) {
            // 预览
            if (isSingle) {
                Intent intent = new Intent();
                intent.putExtra("key_selected", allPhotos.get(localImage).path);
                setResult(RESULT_OK, intent);
                finish();
            }

            else {
                Intent intent = new Intent(context, PhotoPreviewActivity.class);
                intent.putExtra("key_position", localImage);
                intent.putExtra("key_album", albumView.getText().toString());
                intent.putExtra("key_selected", selectedPhotos);
                intent.putExtra("key_max_count", maxCount);
                startActivityForResult(intent, 1);
            }
        }

        else if (action == 2) {
            // 点击选择按钮
            PhotoInfo p = allPhotos.get(localImage);

            if (selectedPhotos.contains(p)) {
                selectedPhotos.remove(p);
            } else {
                if (selectedPhotos.size() >= maxCount) {
                    ToastUtils
                            .showToast(String.format(context.getString(R.string.tips_max_pic_s), maxCount));
                    return;
                }
                selectedPhotos.add(p);
            }
            updateButtons();
        }

        else if (action == 3) {
            // 点击拍照
            if (selectedPhotos.size() >= maxCount) {
                ToastUtils.showToast(String.format(context.getString(R.string.tips_max_upload_pic_s),
                        maxCount));
                return;
            }

            CameraPermissionHelper.requestCamera(this);
        }
    }

    void openCamera() {
        // Names the file with a "P" prefix plus the current time to the second, for example P plus
        // twelve digits, then ".jpg" in the disk cache folder.
        String filename = "P" + DateUtils2.formatNow("yyMMddHHmmss");
        File cameraFile = new File(FileUtils.getDiskCachePath(context), filename + ".jpg");
        Uri uriForFile = null;
        try {
            // The canonical path is kept for onActivityResult, while the URI from FileUriHelper is
            // what the camera app writes to.
            cameraImagePath = cameraFile.getCanonicalPath();
            uriForFile = FileUriHelper.getUri(context, cameraFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        startActivityForResult(intent, 3);
    }

    /**
     * Shown when camera permission is denied; it uses the same disabled-permission dialog as the
     * rationale case below.
     */
    void showCameraPermissionDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context,
                context.getString(R.string.camera_lib));
    }

    void showCameraPermissionRationale() {
        PermissionDialogs.showPermissionDisabledDialog(context,
                context.getString(R.string.camera_lib));
    }

    /** 相机权限请求 */
    void requestCameraPermission(permissions.dispatcher.PermissionRequest request) {
        PermissionDialogs.showPermissionRequestDialog(context,
                context.getString(R.string.camera_lib), request);
    }

    /*----------------------------------------------图片加载--------------------------------------------*/

    private class PhotoLoadTask extends AsyncTask<String, Integer, ArrayList<PhotoInfo>> {

        /** 是否是全部图片，还是单独某个相册下的图片 */
        private boolean allAlbum;

        @Override
        protected ArrayList<PhotoInfo> doInBackground(String... params) {
            String name = params[0];
            if (context.getString(R.string.all_pic).equals(name)) {
                allAlbum = true;
                return albumMgr.loadPhotos();
            } else {
                allAlbum = false;
                return albumMgr.loadPhotosInAlbum(name);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoInfo> photoInfos) {
            allPhotos.clear();
            allPhotos.addAll(photoInfos);
            // The camera tile is offered only in the all-pictures view, not inside a single album.
            photoAdapter.setShowCamera(allAlbum);
        }
    }
}
