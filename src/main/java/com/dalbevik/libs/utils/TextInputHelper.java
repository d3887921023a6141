/*
 * Adds debounced change callbacks, a clear button and optional grouping of characters to an
 * EditText. The helper is itself the TextWatcher. Each before, on and after callback posts a
 * Handler message (what 1, 2 and 3) delayed by debounceDelay, after first removing any pending
 * message of the same kind, so a burst of edits delivers only its last change. handleMessage
 * unpacks the stored arguments and calls the matching listener. onTextChanged also keeps the clear
 * view's visibility in step with the text length.
 */
package com.dalbevik.libs.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class TextInputHelper implements TextWatcher, Handler.Callback, View.OnClickListener {
    private EditText editText;
    private BeforeTextChangedListener beforeListener;
    private OnTextChangedListener textChangedListener;
    private AfterTextChangedListener afterListener;
    private boolean visibleOnlyWhenFocused;
    private View clearView;
    /**
     * Created without a Looper argument, so messages run on the looper of the thread that
     * constructs the helper.
     */
    private Handler handler;
    /**
     * The delay in milliseconds for all three callback kinds. It stays 0 until setDebounce or
     * setDelay is called; messages are still posted then, but without waiting.
     */
    private long debounceDelay;
    private String formatPattern;

    private void init(EditText editText) {
        this.editText = editText;
        handler = new Handler(this);
    }

    public TextInputHelper(EditText editText, OnTextChangedListener listener) {
        init(editText);
        textChangedListener = listener;
    }

    public TextInputHelper(EditText editText) {
        init(editText);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (afterListener != null) {
            // The message carries no arguments; handleMessage reads the EditText's text as it is
            // when the message is delivered.
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(3, debounceDelay);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (beforeListener != null) {
            handler.removeMessages(1);
            Message message = Message.obtain();
            message.what = 1;
            Bundle bundle = new Bundle();
            bundle.putCharSequence("text", s);
            bundle.putInt("start", start);
            bundle.putInt("count", count);
            bundle.putInt("after", after);
            message.setData(bundle);
            // The arguments travel in the Bundle because the listener runs later from
            // handleMessage, not inside this callback.
            handler.sendMessageDelayed(message, debounceDelay);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        final int what = message.what;
        if (what == 1) {
            final Bundle data = message.getData();
            final CharSequence text = data.getCharSequence("text");
            final int start = data.getInt("start");
            final int count = data.getInt("count");
            final int after = data.getInt("after");
            // A message of each kind is posted only while its listener is set, and this dispatch
            // relies on that.
            beforeListener.onBeforeTextChanged(editText, text, start, count, after);
            return true;
        }
        if (what == 2) {
            final Bundle data = message.getData();
            final CharSequence text = data.getCharSequence("text");
            final int start = data.getInt("start");
            final int before = data.getInt("before");
            final int count = data.getInt("count");
            textChangedListener.onTextChanged(editText, text, start, before, count);
            return true;
        }
        if (what == 3) {
            afterListener.onAfterTextChanged(editText, editText.getText());
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Setting empty text fires the watcher callbacks again, so with this helper attached the
        // clear view hides and the listeners are notified.
        editText.setText("");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!TextUtils.isEmpty(formatPattern)) {
            // The formatter detaches this watcher while it rewrites the text, so its setText does
            // not re-enter onTextChanged; the cursor is then moved to the end of the rewritten
            // text.
            formatGroupedText(editText, formatPattern, this);
            editText.setSelection(editText.length());
        }

        if (clearView != null) {
            if (visibleOnlyWhenFocused) {
                // INVISIBLE rather than GONE keeps the clear view's layout space, so the field
                // does not shift when it appears.
                clearView.setVisibility(editText.length() > 0 && editText.hasFocus() ? View.VISIBLE : View.INVISIBLE);
            } else {
                clearView.setVisibility(editText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        if (textChangedListener != null) {
            handler.removeMessages(2);
            Message message = Message.obtain();
            message.what = 2;
            Bundle bundle = new Bundle();
            bundle.putCharSequence("text", s);
            bundle.putInt("start", start);
            bundle.putInt("before", before);
            bundle.putInt("count", count);
            message.setData(bundle);
            // The listener gets the start, before and count of the edit itself, taken before any
            // grouping rewrite above.
            handler.sendMessageDelayed(message, debounceDelay);

        }
    }

    public interface BeforeTextChangedListener {
        void onBeforeTextChanged(EditText editText, CharSequence text, int start, int count, int after);
    }

    public interface AfterTextChangedListener {
        void onAfterTextChanged(EditText editText, Editable editable);
    }

    public interface OnTextChangedListener {
        void onTextChanged(EditText editText, CharSequence text, int start, int before, int count);
    }

    public TextInputHelper setClearView(View clearView) {
        setClearViewWithFocus(clearView, false);
        return this;
    }

    public TextInputHelper bindClearView(View clearView) {
        return setClearView(clearView);
    }

    public TextInputHelper bindClearButton(View clearView) {
        return setClearView(clearView);
    }

    public TextInputHelper attachClearView(View clearView) {
        return setClearView(clearView);
    }

    /**
     * Clearing works once a clear view is bound; this only keeps the chain readable.
     */
    public TextInputHelper enableClear() {
        return this;
    }

    /**
     * Sets the initial visibility at once. With visibleOnlyWhenFocused true, it installs its own
     * focus listener, which replaces any listener already on the EditText.
     */
    public TextInputHelper setClearViewWithFocus(View clearView, boolean visibleOnlyWhenFocused) {
        this.clearView = clearView;
        this.visibleOnlyWhenFocused = visibleOnlyWhenFocused;
        if (visibleOnlyWhenFocused) {
            clearView.setVisibility(editText.length() > 0 && editText.hasFocus() ? View.VISIBLE : View.INVISIBLE);
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                this.clearView.setVisibility(editText.length() > 0 && editText.hasFocus() ? View.VISIBLE : View.INVISIBLE);
            });
        } else {
            clearView.setVisibility(editText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        this.clearView.setOnClickListener(this);
        return this;
    }

    /**
     * Works like setClearViewWithFocus but keeps the caller's focus listener: in focus-only mode
     * it runs after the visibility update, and otherwise it is installed directly.
     */
    public TextInputHelper setClearViewWithFocusListener(View clearView, boolean visibleOnlyWhenFocused, View.OnFocusChangeListener listener) {
        this.clearView = clearView;
        this.visibleOnlyWhenFocused = visibleOnlyWhenFocused;
        if (visibleOnlyWhenFocused) {
            clearView.setVisibility(editText.length() > 0 && editText.hasFocus() ? View.VISIBLE : View.INVISIBLE);
            this.editText.setOnFocusChangeListener((v, hasFocus) -> {
                this.clearView.setVisibility(editText.length() > 0 && editText.hasFocus() ? View.VISIBLE : View.INVISIBLE);
                listener.onFocusChange(v, hasFocus);
            });
        } else {
            clearView.setVisibility(editText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            this.editText.setOnFocusChangeListener(listener);
        }
        this.clearView.setOnClickListener(this);
        return this;
    }


    public TextInputHelper setDebounce() {
        this.debounceDelay = 500;
        return this;
    }

    /**
     * Delivers text changes only after the text has stayed unchanged for delayMillis.
     */
    public TextInputHelper setDelay(int delayMillis) {
        this.debounceDelay = delayMillis;
        return this;
    }

    public TextInputHelper build() {
        return this;
    }

    // Strips the separator and re-inserts it after every group of four characters
    private static void formatGroupedText(TextView textView, String regex, TextWatcher watcher) {
        if (TextUtils.isEmpty(regex)) {
            return;
        }
        textView.removeTextChangedListener(watcher);
        final String str = textView.getText().toString().trim().replaceAll(regex, "");
        if (str.length() > 4) {
            final StringBuilder sb = new StringBuilder(str.substring(0, 4));
            // count is the number of groups, rounded up. For 11 characters, 11 / 4 = 2 plus 1 for
            // the remainder gives 3, so "12345678901" with separator " " becomes "1234 5678 901".
            final int count = str.length() / 4 + (str.length() % 4 == 0 ? 0 : 1);
            for (int index = 1; index < count; index++) {
                final int start = index * 4;
                final int end = start + 4;
                // The last group can be shorter than four, so it takes the rest of the string
                // instead of a fixed end.
                if (end > str.length()) {
                    sb.append(regex);
                    sb.append(str.substring(start));
                } else {
                    sb.append(regex);
                    sb.append(str.substring(start, end));
                }
            }
            textView.setText(sb.toString());
        } else {
            textView.setText(str);
        }
        textView.addTextChangedListener(watcher);
    }

}
