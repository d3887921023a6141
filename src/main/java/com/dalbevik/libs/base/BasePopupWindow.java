/*
 * PopupWindow that inflates a layout as its content, caches findViewById lookups, and dismisses
 * itself when a view registered through setClickableIds is clicked, unless the DismissInterceptor
 * returns false. Built with an anchor it also works as a bubble: show() measures the content,
 * places it above or below the anchor, clamps it to the screen width and paints a BubbleDrawable
 * whose arrow points at the anchor's centre. The bubble setters take effect on the next show(),
 * which reads them each time.
 */
package com.dalbevik.libs.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 *  组合使用findCachedView 与 setClickableIds （点击时校验是否消失）
 *  DismissInterceptor 中的shouldDismiss() 方法判断是否需要关闭弹窗
 */

public class BasePopupWindow extends PopupWindow {
    private SparseArray<View> viewCache;
    private DismissInterceptor interceptor;

    /**
     * Bubble mode (anchor constructor): gravity's low bits are the horizontal Gravity, plus
     * GRAVITY_ABOVE or GRAVITY_BELOW; the sizes are in dp.
     */
    public static final int GRAVITY_ABOVE = 128, GRAVITY_BELOW = 256;
    /**
     * Set only by the anchor constructor, and show() dereferences it, so show() needs that
     * constructor.
     */
    private View anchor;
    /**
     * Default: below the anchor, centred on it. Only the GRAVITY_ABOVE bit is tested in show();
     * without it the bubble goes below.
     */
    private int gravity = GRAVITY_BELOW | Gravity.CENTER_HORIZONTAL;
    /**
     * Sizes in dp, converted with the display density in show(); all default to 0, giving square
     * corners and no arrow. backgroundAlpha 255 means opaque black.
     */
    private int offsetY, cornerRadius, arrowWidth, arrowHeight, backgroundAlpha = 255;
    /**
     * Captured on the first show() so later shows add arrow padding to the original padding
     * instead of stacking it.
     */
    private Rect basePadding;

    public BasePopupWindow(Context context, int layoutId) {
        viewCache = new SparseArray<>();
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A ColorDrawable with its default color 0 is transparent; the visible bubble comes from
        // the content's background set in show().
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
        // Inflated with a null root, so the layout root's own layout params are not applied; size
        // comes from the WRAP_CONTENT settings above.
        View content = View.inflate(context, layoutId, null);
        setContentView(content);
    }

    /**
     * A bubble popup pointing at anchor; subclasses fill the content in initContentView.
     */
    public BasePopupWindow(View anchor, int layoutId) {
        // initContentView is called from this constructor, so a subclass's field initializers have
        // not run yet when it executes.
        this(anchor.getContext(), layoutId);
        this.anchor = anchor;
        initContentView(getContentView());
    }

    protected void initContentView(View rootView) {
    }

    /**
     * Combine a horizontal Gravity with GRAVITY_ABOVE, e.g. GRAVITY_ABOVE | Gravity.LEFT puts the
     * bubble above the anchor, aligned to its left edge.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setArrowWidth(int arrowWidth) {
        this.arrowWidth = arrowWidth;
    }

    public void setArrowHeight(int arrowHeight) {
        this.arrowHeight = arrowHeight;
    }

    /**
     * Alpha (0-255) of the bubble's black background.
     */
    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    /**
     * Shows the bubble above or below the anchor, with its arrow pointing at the anchor's centre.
     */
    public void show() {
        View content = getContentView();
        float density = content.getResources().getDisplayMetrics().density;
        int screenWidth = content.getResources().getDisplayMetrics().widthPixels;
        boolean above = (gravity & GRAVITY_ABOVE) != 0;
        // Example: arrowHeight 8 dp at density 2.0 gives 16 px; the cast truncates any fraction.
        int arrowH = (int) (arrowHeight * density);
        if (basePadding == null) {
            basePadding = new Rect(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom());
        }
        // The arrow height goes into top padding when below and bottom padding when above, so the
        // content stays inside the body and off the arrow strip.
        content.setPadding(basePadding.left, basePadding.top + (above ? 0 : arrowH), basePadding.right, basePadding.bottom + (above ? arrowH : 0));
        // MATCH_PARENT measures exactly at screen width, anything else up to the screen width;
        // height is unconstrained.
        int widthSpec = getWidth() == ViewGroup.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        content.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = content.getMeasuredWidth(), popupHeight = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT) {
            x = location[0];
        } else if (horizontal == Gravity.RIGHT) {
            x = location[0] + anchor.getWidth() - popupWidth;
        } else {
            // Centred example: anchor at x 100, width 200, popup 300 wide gives 100 + (200 − 300)
            // / 2 = 50.
            x = location[0] + (anchor.getWidth() - popupWidth) / 2;
        }
        // Keeps the popup on screen horizontally; a popup wider than the screen ends at 0, since
        // max wins over a negative min.
        x = Math.max(0, Math.min(x, screenWidth - popupWidth));
        // Above: the popup's bottom meets the anchor's top; below: its top meets the anchor's
        // bottom. offsetY (dp) is added either way, positive moving down.
        int y = (above ? location[1] - popupHeight : location[1] + anchor.getHeight()) + (int) (offsetY * density);
        // Arrow centre relative to the popup's left: with the example above, 100 + 100 − 50 = 150
        // px.
        float arrowX = location[0] + anchor.getWidth() / 2f - x;
        // Radius and arrow width are converted to px here; arrowH already is.
        content.setBackground(new BubbleDrawable(Color.argb(backgroundAlpha, 0, 0, 0), cornerRadius * density,
                arrowWidth * density, arrowH, arrowX, above));
        // With NO_GRAVITY, x and y are offsets from the top-left.
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Rounded rectangle with a triangular arrow on its top (or bottom) edge.
     */
    private static class BubbleDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reused across draws and reset at the start of each.
         */
        private final Path path = new Path();
        private final float radius, arrowWidth, arrowHeight, arrowX;
        private final boolean arrowAtBottom;

        BubbleDrawable(int color, float radius, float arrowWidth, float arrowHeight, float arrowX, boolean arrowAtBottom) {
            paint.setColor(color);
            this.radius = radius;
            this.arrowWidth = arrowWidth;
            this.arrowHeight = arrowHeight;
            this.arrowX = arrowX;
            this.arrowAtBottom = arrowAtBottom;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // body is the bounds minus the arrow strip on the arrow's side; the strip matches the
            // padding show() added.
            RectF body = new RectF(b.left, b.top + (arrowAtBottom ? 0 : arrowHeight), b.right, b.bottom - (arrowAtBottom ? arrowHeight : 0));
            path.reset();
            path.addRoundRect(body, radius, radius, Path.Direction.CW);
            // Clamps the arrow centre so its base stays clear of the rounded corners. Example:
            // body 0–300, radius 16, width 20 gives a range of 26 to 274, so arrowX 150 stays 150.
            // If the body is narrower than 2 × radius + width the range inverts and the left bound
            // wins.
            float ax = Math.max(body.left + radius + arrowWidth / 2, Math.min(arrowX, body.right - radius - arrowWidth / 2));
            // With either size 0 only the rounded body is drawn.
            if (arrowHeight > 0 && arrowWidth > 0) {
                float edge = arrowAtBottom ? body.bottom : body.top;
                float tip = arrowAtBottom ? b.bottom : b.top;
                // Triangle with its base on the body edge and its tip on the drawable's outer
                // bound.
                path.moveTo(ax - arrowWidth / 2, edge);
                path.lineTo(ax, tip);
                path.lineTo(ax + arrowWidth / 2, edge);
                path.close();
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Replaces the alpha that came from backgroundAlpha.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the corners and the area beside the arrow are left transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Same caching as the activity base: null results are searched again, found views stay cached
     * for the popup's life.
     */
    public <T extends View> T findCachedView(int resId) {
        View view = viewCache.get(resId);
        if (view == null) {
            view = getContentView().findViewById(resId);
            viewCache.put(resId, view);
        }
        return (T) view;
    }

    public void setInterceptor(DismissInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Each id must exist in the content view; otherwise findCachedView returns null and
     * setOnClickListener throws NullPointerException. Registering an id twice just sets the same
     * listener again.
     */
    public void setClickableIds(int... ids) {
        for (int id : ids) {
            findCachedView(id).setOnClickListener(clickListener);
        }
    }

    /**
     * Shared by all registered views; with no interceptor every click dismisses.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interceptor == null || interceptor.shouldDismiss(v.getId())) {
                dismiss();
            }
        }
    };

    /**
     * 拦截消失事件,判断是需要隐藏还是处理
     */
    public interface DismissInterceptor {
        /**
         * Return true to dismiss after a click on the view with this id, false to keep the popup
         * open.
         */
        boolean shouldDismiss(int id);
    }
}
