package common.text.markdown;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Shows markdown text in a TextView: commonmark turns it into HTML, which the TextView shows as
 * styled text with clickable links. Pictures in the text are loaded with Glide and put in place,
 * scaled to the TextView's width, once they arrive.
 */
public class MarkdownRenderer {

    private static Parser parser;
    private static HtmlRenderer renderer;
    private static Context appContext;

    private final String markdown;

    private MarkdownRenderer(String markdown) {
        this.markdown = markdown;
    }

    /**
     * Builds the parser and renderer once; called before the first from().
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        if (parser == null) {
            parser = Parser.builder().build();
            renderer = HtmlRenderer.builder().build();
        }
    }

    public static void initCacheDir(Context context) {
        init(context);
    }

    public static MarkdownRenderer from(String markdown) {
        return new MarkdownRenderer(markdown);
    }

    public static MarkdownRenderer fromMarkdown(String markdown) {
        return from(markdown);
    }

    public void into(TextView textView) {
        if (parser == null) {
            init(textView.getContext());
        }
        String html = renderer.render(parser.parse(markdown == null ? "" : markdown));
        textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, source -> loadImage(textView, source), null));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static Drawable loadImage(TextView textView, String source) {
        PictureDrawable picture = new PictureDrawable();
        Glide.with(appContext).asBitmap().load(source).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (maxWidth > 0 && width > maxWidth) {
                    height = height * maxWidth / width;
                    width = maxWidth;
                }
                Drawable drawable = new BitmapDrawable(textView.getResources(), bitmap);
                drawable.setBounds(0, 0, width, height);
                picture.drawable = drawable;
                picture.setBounds(0, 0, width, height);
                // Lays the text out again so the line gets the picture's height.
                textView.setText(textView.getText());
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // The bitmap may be reused by Glide now, so it is no longer drawn.
                picture.drawable = null;
            }
        });
        return picture;
    }

    /**
     * Stands in for a picture until it is loaded; empty (0 x 0) until then.
     */
    private static class PictureDrawable extends BitmapDrawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
