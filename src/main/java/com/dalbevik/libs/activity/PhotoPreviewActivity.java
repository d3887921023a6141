/*
 * Shows photos full screen in a swipeable pager so the user can tick them into a selection capped
 * at maxCount, and lets the user save a shown remote image to the disk cache folder. onCreate
 * reads the extras and fills photoList in one of two ways. With an album name, it loads that album
 * on an IO thread. Without one, it pages through the incoming selection itself. The checkbox
 * handler and onPageSelected keep selectedPhotos and the checkbox in step, and that list is
 * returned under "key_selected" on back or commit. The pager adapter loads each page as a File
 * through Glide and also handles save requests made by long press.
 */
package com.dalbevik.libs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.BottomOptionDialog;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.AlbumMgr;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.ToastUtils;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.res.DrawableIds;
import app.res.Layouts;
import app.res.StringResources;
import app.res.ViewIdResources;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoPreviewActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Pages shown by the pager. It is a separate list from selectedPhotos, so unticking a photo in
     * preview mode removes it from the selection but leaves its page in place.
     */
    private ArrayList<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
    /**
     * Never null after onCreate: it falls back to an empty list when the "key_selected" extra is
     * absent.
     */
    private ArrayList<PhotoInfo> selectedPhotos;
    private TextView tvPhotoNum;
    private TextView tvCheck;
    private ViewPager viewPager;
    private CheckBox cbSelect;
    private View topBar;
    private View bottomBar;
    Context ctx;
    private RequestManager glideRequestManager;
    /**
     * Upper bound on selections. onCreate may lower it to the number of available photos.
     */
    private int maxCount = 9;// default
    /**
     * When false, the confirm label and bottom bar are hidden and onPageSelected stops syncing the
     * checkbox.
     */
    private boolean canEdit = true;

    @Override
    public void onBackPressed() {
        // Hands the current selection back with RESULT_OK whenever the system back key is used.
        Intent intent = new Intent();
        intent.putExtra("key_selected", selectedPhotos);

        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setChecked calls from onPageSelected and from the limit rollback also reach this
        // listener; only a real tap is pressed, so only taps change the selection.
        if (!buttonView.isPressed())
            return;

        PhotoInfo info = photoList.get(viewPager.getCurrentItem());

        if (buttonView == cbSelect) {
            if (isChecked) {

                // Example: with maxCount 9 and 9 already selected, ticking a tenth photo shows the
                // limit toast and unticks the box, leaving the list unchanged.
                if (selectedPhotos.size() >= maxCount) {
                    ToastUtils.showToast(String.format(ctx.getString(StringResources.tips_max_pic_s), maxCount));
                    cbSelect.setChecked(false);
                    return;
                } else {
                    selectedPhotos.add(info);
                }
            } else {
                // List.remove(Object) matches by equals, so this works even when the PhotoInfo is
                // a different instance equal to the stored one.
                selectedPhotos.remove(info);
            }
            // Label reads like "(3/9)": selected count over the limit.
            tvCheck.setText(ctx.getString(StringResources.pic_confirm) + "(" + selectedPhotos.size() + "/" + maxCount + ")");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIdResources.iv_top_back) {
            // Calls the superclass back handling directly, skipping the override above, so no
            // "key_selected" result is set on this path.
            super.onBackPressed();
        } else if (id == ViewIdResources.tv_top_commit) {
            Intent intent = new Intent();
            intent.putExtra("key_selected", selectedPhotos);

            // Result code 1 here, whereas the back key returns RESULT_OK (-1); callers see the two
            // exits as different codes.
            setResult(1, intent);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this line comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Layouts.activity_pic_preview);

        ctx = this;

        glideRequestManager = com.bumptech.glide.Glide.with(this);

        // Views are bound before the extras are read because both branches below write to tvCheck,
        // bottomBar and viewPager.
        initViews();

        Intent intent = getIntent();
        maxCount = intent.getIntExtra("key_max_count", maxCount);
        canEdit = intent.getBooleanExtra("key_can_edit", canEdit);
        selectedPhotos = (ArrayList<PhotoInfo>) intent.getSerializableExtra("key_selected");
        if (selectedPhotos == null) {
            selectedPhotos = new ArrayList<PhotoInfo>();
        }

        String album = intent.getStringExtra("key_album");
        // A non-null album means the user came from the local photo grid; otherwise the pages are
        // the already selected photos.
        if (album != null) {
            // 从本地图片列表进来
            Observable
                    .just(album)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .unsubscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(albumName -> {
                        // Runs on an IO thread. The localized "all pictures" label selects every
                        // photo; any other name loads that single album.
                        AlbumMgr albumMgr = new AlbumMgr(ctx);
                        if (ctx.getString(StringResources.all_pic).equals(albumName)) {
                            return albumMgr.loadPhotos();
                        } else {
                            return albumMgr.loadPhotosInAlbum(albumName);
                        }
                    }).compose(this.bindLifecycle())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<ArrayList<PhotoInfo>>() {
                @Override
                public void onNext(ArrayList<PhotoInfo> infos) {
                    photoList.clear();
                    photoList.addAll(infos);

                    int listCount = photoList.size();
                    // Only small albums lower the limit. Example: 5 photos with maxCount 9 gives
                    // "0/5"; 20 photos keeps 9.
                    if (listCount < 9 && maxCount > listCount) {
                        maxCount = listCount;
                    }

                    if (canEdit) {
                        tvCheck.setText(ctx.getString(StringResources.pic_confirm) + "(" + selectedPhotos.size() + "/" + maxCount + ")");
                    } else {
                        tvCheck.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                    }

                    // The adapter is attached only once data arrives, so the pager stays empty
                    // until the load finishes.
                    viewPager.setAdapter(new PhotoPagerAdapter());
                    int position = getIntent().getIntExtra("key_position", 0);

                    viewPager.setCurrentItem(position);
                    // Invoked directly so the counter and checkbox reflect the start page
                    // immediately instead of waiting for a swipe.
                    onPageSelected(position);
                }
            });
        } else {
            // Preview mode: the pages are the incoming selection, so every page starts ticked.
            photoList.addAll(selectedPhotos);

            int listCount = photoList.size();
            // Here the limit always drops to the list size. Example: 3 selected with maxCount 9
            // shows "(3/3)".
            if (maxCount > listCount) {
                maxCount = listCount;
            }

            if (canEdit) {
                tvCheck.setText(ctx.getString(StringResources.pic_confirm) + "(" + selectedPhotos.size() + "/" + maxCount + ")");
            } else {
                tvCheck.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            }

            // 从多选页进来
            int position = intent.getIntExtra("key_position", 0);

            viewPager.setAdapter(new PhotoPagerAdapter());
            viewPager.setCurrentItem(position);
            onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // One-based counter. Example: position 0 of 12 photos shows "1/12".
        tvPhotoNum.setText(position + 1 + "/" + photoList.size());

        if (!canEdit) {
            return;
        }

        PhotoInfo info = photoList.get(position);
        // contains relies on PhotoInfo equality, the same as remove in onCheckedChanged.
        if (selectedPhotos.contains(info)) {
            cbSelect.setChecked(true);
        } else {
            cbSelect.setChecked(false);
        }
    }

    private void initViews() {
        // 初始化顶部view
        View ivBack = findCachedView(ViewIdResources.iv_top_back);
        ivBack.setOnClickListener(this);
        tvPhotoNum = (TextView) findCachedView(ViewIdResources.tv_top_title);
        tvCheck = (TextView) findCachedView(ViewIdResources.tv_top_commit);
        // 初始化中间view
        viewPager = (ViewPager) findCachedView(ViewIdResources.vp);
        viewPager.addOnPageChangeListener(this);
        // 初始化底部view
        cbSelect = (CheckBox) findCachedView(ViewIdResources.cb_select);
        cbSelect.setOnCheckedChangeListener(this);

        tvCheck.setOnClickListener(this);

        // The bars are taken as the parents of the title and checkbox so a tap on the image can
        // hide or show them as a whole.
        topBar = (View) tvPhotoNum.getParent();
        bottomBar = (View) cbSelect.getParent();
    }

    /**
     * Pager adapter. It is also registered as the listener on every image load, so the two
     * callbacks below (onLoadFailed, onResourceReady) see each load's failure or success.
     */
    class PhotoPagerAdapter extends PagerAdapter implements RequestListener<File> {
        final PhotoPreviewActivity activity = PhotoPreviewActivity.this;
        /**
         * Pool of pages removed by destroyItem. instantiateItem reuses them before creating new
         * views, so listeners are attached once per view.
         */
        private ArrayList<SubsamplingScaleImageView> recycledViews = new ArrayList<SubsamplingScaleImageView>();

        /**
         * Maps the path passed to Glide to the canonical path of the file Glide produced. It is
         * filled on every successful load and lets a long press save without reloading.
         */
        private Map<String, String> savedPaths = new HashMap<String, String>();
        /**
         * Empty means no save is waiting. Only one is tracked at a time, so a second request
         * replaces the first.
         */
        private String pendingSavePath = "";

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the view itself, as returned by instantiateItem, so it can be
            // pooled directly.
            SubsamplingScaleImageView view = (SubsamplingScaleImageView) object;
            recycledViews.add(view);
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return photoList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoInfo info = photoList.get(position);

            SubsamplingScaleImageView view;
            if (recycledViews.isEmpty()) {
                view = new SubsamplingScaleImageView(ctx);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A single tap toggles both bars; the bottom bar only reappears when
                        // editing is allowed.
                        if (topBar.getVisibility() == View.VISIBLE) {
                            topBar.setVisibility(View.GONE);
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            topBar.setVisibility(View.VISIBLE);
                            if (canEdit) {
                                bottomBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Reads the pager's current item at press time rather than a captured
                        // position, which keeps recycled views correct.
                        int currentItemPosition = viewPager.getCurrentItem();
                        final PhotoInfo longPressedInfo = photoList.get(currentItemPosition);

                        File tmpFile = new File(longPressedInfo.path);
                        // Paths that exist as local files get no dialog, and returning false
                        // leaves the long press unconsumed.
                        if (tmpFile.exists()) {
                            return false;
                        }

                        final BottomOptionDialog dialog = new BottomOptionDialog<String>(ctx);
                        dialog.setOptions(new String[]{ctx.getString(StringResources.pic_save_lib)});
                        dialog.setOnOptionClickListener((optionDialog, which) -> {
                            optionDialog.dismiss();

                            // Non-null only if this path has already loaded successfully through
                            // this adapter.
                            String path = savedPaths.get(longPressedInfo.path);

                            // If the file is not loaded yet, the request is recorded and the load
                            // is requested again. The success callback performs the save, and the
                            // failure callback shows the error.
                            if (path == null) { // 非本地,先登记,再执行异步保存
                                // Records the request, then preloads with the adapter as listener;
                                // onResourceReady performs the copy once the load succeeds, or
                                // onLoadFailed reports the failure.
                                pendingSavePath = longPressedInfo.path;
                                glideRequestManager.asFile().load(longPressedInfo.path).listener(PhotoPagerAdapter.this).preload();
                            } else {
                                // 执行保存动作
                                final String targetDir = FileUtils.getDiskCachePath(ctx);
                                // The name is "P" plus a timestamp to the second plus ".jpg",
                                // placed in the disk cache folder.
                                final File targetPath = new File(targetDir, "P" + DateUtils2.formatNow("yyMMddHHmmss") + ".jpg");

                                // The copy runs on an IO thread and the outcome is delivered on
                                // the main thread to SaveImageObserver.
                                Observable
                                        .just(targetDir)
                                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .unsubscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io())
                                        .doOnNext((io.reactivex.functions.Consumer<String>) name -> {
                                            FileUtils.copyFile(path, targetPath.getCanonicalPath());
                                        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).compose(bindLifecycle())
                                        .subscribe(new SaveImageObserver(PhotoPagerAdapter.this, loadingDialog, targetPath));
                            }
                        });
                        dialog.show();

                        return true;
                    }
                });
            } else {
                view = recycledViews.remove(0);
            }

            // Each page is requested as a File, not a bitmap, and with this adapter as listener so
            // every load populates savedPaths.
            RequestBuilder<File> requestBuilder = glideRequestManager.asFile();

            requestBuilder = requestBuilder.load(info.path);

            requestBuilder = requestBuilder.listener(this);

            requestBuilder.into(new com.bumptech.glide.request.target.ViewTarget<SubsamplingScaleImageView, File>(view) {
                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    super.onLoadStarted(placeholder);

                    // Shows a bundled loading image until the file is ready.
                    view.setImage(ImageSource.resource(DrawableIds.photo_default_loading));
                }

                @Override
                public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> transition) {
                    // Displayed from a file URI so the view can decode the image itself.
                    view.setImage(ImageSource.uri(Uri.fromFile(resource)));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    view.setImage(ImageSource.resource(DrawableIds.photo_default_loadfailed));
                }
            });

            container.addView(view);
            return view;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
            // The model is the path string passed to load, so it can be compared with
            // pendingSavePath.
            String path = model.toString();

            // Failures of ordinary page loads are ignored here; only a failure of the pending save
            // shows a toast and clears it.
            if (!TextUtils.isEmpty(pendingSavePath) && pendingSavePath.equals(path)) {
                pendingSavePath = "";

                ToastUtils.showToast(ctx.getString(StringResources.save_failed_lib));
            }
            // Returning false lets Glide go on to call the target's onLoadFailed, which shows the
            // failure image.
            return false;
        }

        @Override
        public boolean onResourceReady(File resource, Object model, Target<File> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            String path = model.toString();

            String canonicalPath = null;
            try {
                // If the canonical path cannot be resolved, nothing is recorded and any pending
                // save stays pending.
                canonicalPath = resource.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            savedPaths.put(path, canonicalPath);

            // The pending marker is cleared before the copy starts, so a later callback for the
            // same path does not copy it again.
            if (!TextUtils.isEmpty(pendingSavePath) && pendingSavePath.equals(path)) {
                pendingSavePath = "";

                final String targetPath = canonicalPath;

                final String targetDir = FileUtils.getDiskCachePath(ctx);
                final File targetFile = new File(targetDir, "P" + DateUtils2.formatNow("yyMMddHHmmss") + ".jpg");
                Observable
                        .just(targetDir)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .unsubscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io())
                        .doOnNext((io.reactivex.functions.Consumer<String>) name -> {
                            FileUtils.copyFile(targetPath, targetFile.getCanonicalPath());
                        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<String>(loadingDialog) {
                            @Override
                            public void onError(Throwable t) {
                                super.onError(t);

                                ToastUtils.showToast(ctx.getString(StringResources.save_failed_lib));
                            }

                            @Override
                            public void onNext(String s) {
                                // Asks the media scanner to index the new file so gallery apps can
                                // see it.
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(targetFile));

                                sendBroadcast(intent);

                                // The toast names the destination folder.
                                ToastUtils.showToast(String.format(ctx.getString(StringResources.save_folder_s), FileUtils.getDiskCachePath(ctx)));
                            }
                        });
            }

            // Returning false lets the target also receive the file and display it.
            return false;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem uses the view itself as the page key, so identity comparison is
            // enough.
            return view == o;
        }
    }
}
