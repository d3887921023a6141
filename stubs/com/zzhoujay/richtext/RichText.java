// Stand-in for RichText's RichText (com.zzhoujay.richtext), written from the app's callers: shows Markdown in a
// TextView. The Markdown is turned into HTML by the served org.commonmark library, then into styled text by
// android.text.Html; links can be tapped. Images are not fetched: Html shows its placeholder for them.
package com.zzhoujay.richtext;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.io.File;

public final class RichText {

    private RichText() {
    }

    /** Makes the rich-text folder under the app's cache (kept for images, which this stand-in does not fetch). */
    public static void initCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "richText");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
    }

    /** Starts showing Markdown source; finish with into(textView). */
    public static RichTextConfig fromMarkdown(String source) {
        return new RichTextConfig(source == null ? "" : source);
    }

    /** Markdown source waiting for its TextView. */
    public static final class RichTextConfig {
        private final String source;

        RichTextConfig(String source) {
            this.source = source;
        }

        /** Renders the Markdown and sets it on the view; the RichText returned stands for that showing. */
        public RichText into(TextView textView) {
            Node document = Parser.builder().build().parse(source);
            String html = HtmlRenderer.builder().build().render(document);
            Spanned spanned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = fromHtmlLegacy(html);
            }
            textView.setText(trimEnd(spanned));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            return new RichText();
        }

        @SuppressWarnings("deprecation")
        private static Spanned fromHtmlLegacy(String html) {
            return Html.fromHtml(html);
        }

        /** Html ends paragraphs with blank lines; the last ones are dropped. */
        private static CharSequence trimEnd(Spanned spanned) {
            int end = spanned.length();
            while (end > 0 && Character.isWhitespace(spanned.charAt(end - 1))) {
                end--;
            }
            return spanned.subSequence(0, end);
        }
    }
}
