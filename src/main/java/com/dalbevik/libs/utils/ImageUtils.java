/*
 * Loads images into ImageViews through Glide with placeholder and error drawables, and offers
 * small screen and bitmap helpers. A relative path becomes a URL by prefixing the domain stored in
 * SharedPrefs under url_domain, or DEFAULT_DOMAIN if none is stored. loadAvatar, load and
 * loadImageOrDefault all take that route, while loadImage takes a full URL. The shorter forms
 * default the icons to DrawableIds.avatar_default and reuse the placeholder as the error icon.
 */
package com.dalbevik.libs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.DrawableRes;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.res.DrawableIds;

public class ImageUtils {
    private static final String PREF_URL_DOMAIN = "url_domain";
    private static final String DEFAULT_DOMAIN = "https://service.example/";

    public static void loadRelativeImage(ImageView imageView, String url){
        loadRelativeImage(imageView, url, DrawableIds.avatar_default);
    }
    public static void loadRelativeImage(ImageView imageView, String url, @DrawableRes int placeIcon){
        loadRelativeImage(imageView, url, placeIcon, placeIcon);
    }
    public static void loadRelativeImage(ImageView imageView, String url, @DrawableRes int placeIcon, @DrawableRes int errorIcon){
        String domain = SharedPrefs.getString(PREF_URL_DOMAIN, DEFAULT_DOMAIN);
        // Plain concatenation, so url must not repeat the domain, and the domain supplies any
        // joining slash.
        url = domain + url;
        loadImage(imageView, url, placeIcon, errorIcon);
    }

    public static void loadImage(ImageView imageView, String url){
        loadImage(imageView, url, DrawableIds.avatar_default);
    }
    public static void loadImage(ImageView imageView, String url, @DrawableRes int placeIcon){
        loadImage(imageView, url, placeIcon, placeIcon);
    }
    public static void loadImage(ImageView imageView, String url, @DrawableRes int placeIcon, @DrawableRes int errorIcon){
        Context context = imageView.getContext();
        // Skips the load when the view belongs to an Activity that is finishing or destroyed,
        // because Glide.with binds the request to that Activity.
        if(context instanceof Activity){
            Activity activity = ((Activity)context);
            if(activity.isFinishing() || activity.isDestroyed()) return;
        }
        String domain = SharedPrefs.getString(PREF_URL_DOMAIN, DEFAULT_DOMAIN);
        // An empty relative path leaves a URL equal to the bare domain. In that case the error
        // icon is loaded directly instead of requesting the domain.
        if(domain.equals(url)){
            Glide.with(context)
                    .load(Integer.valueOf(errorIcon))
                    .apply(new RequestOptions().placeholder(placeIcon).error(errorIcon).dontAnimate())
                    .into(imageView);
        } else {
            Glide.with(context)
                    .load(url)
                    .apply(new RequestOptions().placeholder(placeIcon).error(errorIcon).dontAnimate())
                    .into(imageView);
        }
    }

    /**
     * Avatars are stored as paths relative to the server domain.
     */
    public static void loadAvatar(ImageView imageView, String url){
        loadRelativeImage(imageView, url);
    }

    public static void load(ImageView imageView, String url){
        loadRelativeImage(imageView, url);
    }

    public static void loadImageOrDefault(ImageView imageView, String url, @DrawableRes int defaultIcon){
        loadRelativeImage(imageView, url, defaultIcon);
    }

    public static int getScreenWidth(){
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int dpToPx(int dp){
        // Uses system display metrics, not the view's context. At density 2.0, 16 dp gives 32 px,
        // and the int cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int dp2px(int dp){
        return dpToPx(dp);
    }

    public static Bitmap viewToBitmap(View view){
        return captureView(view);
    }

    public static Bitmap captureView(View view){
        // The view must already be laid out, since a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
