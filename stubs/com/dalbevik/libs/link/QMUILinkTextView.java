// Stand-in for QMUILinkTextView (a QMUI text view the app's lib copied into com.dalbevik.libs.link; the class itself
// is not in the tree), written from the app's callers: a TextView that finds web addresses, e-mail addresses and
// phone numbers in the text it is given, shows them as links and tells its OnLinkClickListener which one was tapped.
package com.dalbevik.libs.link;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QMUILinkTextView extends TextView {

    /** Told which link was tapped; each gets the link's text. */
    public interface OnLinkClickListener {
        void onTelLinkClick(String phoneNumber);

        void onMailLinkClick(String mailAddress);

        void onWebUrlLinkClick(String url);
    }

    private static final int TEL = 0;
    private static final int MAIL = 1;
    private static final int WEB = 2;
    /** Phone numbers: 7 or more digits, optionally led by + and broken by spaces or dashes. */
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d\\- ]{5,}\\d");

    private OnLinkClickListener onLinkClickListener;

    public QMUILinkTextView(Context context) {
        this(context, null);
    }

    public QMUILinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(0x00000000);
        // Text set from the layout is scanned too.
        setText(getText());
    }

    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        this.onLinkClickListener = onLinkClickListener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Mail first (its domain is not a web address of its own), then web addresses, then phones, so a number
        // inside an address is not taken apart.
        addLinks(builder, Patterns.EMAIL_ADDRESS, MAIL);
        addLinks(builder, Patterns.WEB_URL, WEB);
        addLinks(builder, PHONE, TEL);
        super.setText(builder, BufferType.SPANNABLE);
    }

    private void addLinks(SpannableStringBuilder text, Pattern pattern, int kind) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            if (text.getSpans(start, end, LinkSpan.class).length > 0) {
                continue;
            }
            if (kind == WEB && !matcher.group().contains(".")) {
                continue;
            }
            text.setSpan(new LinkSpan(kind, matcher.group()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private class LinkSpan extends ClickableSpan {
        private final int kind;
        private final String link;

        LinkSpan(int kind, String link) {
            this.kind = kind;
            this.link = link;
        }

        @Override
        public void onClick(View widget) {
            if (onLinkClickListener == null) {
                return;
            }
            switch (kind) {
                case TEL:
                    onLinkClickListener.onTelLinkClick(link);
                    break;
                case MAIL:
                    onLinkClickListener.onMailLinkClick(link);
                    break;
                default:
                    onLinkClickListener.onWebUrlLinkClick(link);
                    break;
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getLinkTextColors() != null ? getLinkTextColors().getDefaultColor() : 0xFF3F9CF5);
            ds.setUnderlineText(false);
        }
    }
}
