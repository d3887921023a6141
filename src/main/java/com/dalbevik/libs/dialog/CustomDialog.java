/*
 * Builds a general dialog whose title, message, input box and buttons all start hidden and appear
 * only when their setters are called. The constructor finds the views and attaches a
 * TextInputHelper to the input for its clear icon. It also points all three buttons at onClick.
 * The button setters store a text and a ButtonClickListener, and onCreate uses the listeners that
 * exist to decide which buttons show, so buttons must be set before the first show. A tap calls
 * the listener's canDismiss and closes the dialog unless it returns false.
 */
package com.dalbevik.libs.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.utils.TextInputHelper;

import app.res.Layouts;
import app.res.ViewIdResources;

/**
 * @describe : 通用对话框，可显示标题、内容、输入框和按钮
 */
public class CustomDialog extends BaseDialog implements View.OnClickListener {

    private TextView titleView, contentView, singleButton, leftButton, rightButton;
    private View contentLayout, buttonsLayout;
    private EditText editText;
    private ImageView dividerView;
    /**
     * A null listener means the button was never set: onCreate reads these to choose the button
     * layout, and onClick treats null as "just dismiss".
     */
    private ButtonClickListener singleListener, leftListener, rightListener;

    public CustomDialog(Context context) {
        super(context);
        setContentView(Layouts.dialog_custom);
        titleView = (TextView) getView(ViewIdResources.tv_dialog_title);
        contentView = (TextView) getView(ViewIdResources.tv_dialog_content);
        contentLayout = getView(ViewIdResources.layout_dialog_content);
        editText = (EditText) getView(ViewIdResources.et_dialog_content);
        TextInputHelper helper = new TextInputHelper(editText);
        // The clear icon is handed to the helper, and the helper is also registered as the text
        // watcher, so it sees each edit.
        helper.setClearViewWithFocus(getView(ViewIdResources.iv_dialog_clear), true);
        editText.addTextChangedListener(helper);

        singleButton = (TextView) getView(ViewIdResources.btn_dialog_single);
        buttonsLayout = getView(ViewIdResources.layout_dialog_buttons);
        leftButton = (TextView) getView(ViewIdResources.btn_dialog_left);
        dividerView = (ImageView) getView(ViewIdResources.iv_dialog_divider);
        rightButton = (TextView) getView(ViewIdResources.btn_dialog_right);

        // Every section starts as GONE and takes no space; each setter makes only its own section
        // visible.
        titleView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        singleButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    public CustomDialog setContent(String content) {
        contentView.setVisibility(View.VISIBLE);
        contentView.setText(content);
        return this;
    }

    public CustomDialog setHint(String hint) {
        contentLayout.setVisibility(View.VISIBLE);
        editText.setHint(hint);
        return this;
    }

    public CustomDialog setInputText(String text) {
        contentLayout.setVisibility(View.VISIBLE);
        editText.setText(text);
        // Moves the cursor past the last character, so "abc" gives selection 3 and typing
        // continues at the end.
        editText.setSelection(editText.length());
        return this;
    }

    public CustomDialog setTitleText(String s) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(s);
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == singleButton) {
            // canDismiss doubles as the click callback: returning false leaves the dialog up, for
            // example so the listener can reject the input. With no listener, the tap just closes
            // the dialog.
            if (singleListener == null || singleListener.canDismiss()) {
                dismiss();
            }
        } else if (v == rightButton) {
            if (rightListener == null || rightListener.canDismiss()) {
                dismiss();
            }
        } else if (v == leftButton) {
            if (leftListener == null || leftListener.canDismiss()) {
                dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog.onCreate runs once, on the first show, so this choice uses the listeners set by
        // then. Setting a button later changes its text and listener but not which buttons are
        // visible.
        if (singleListener == null && leftListener == null && rightListener == null) {
            buttonsLayout.setVisibility(View.GONE);
        } else {
            buttonsLayout.setVisibility(View.VISIBLE);
            // With a single listener, only the single button shows, even if left or right are also
            // set, and the divider is hidden. With left or right only, the single button is hidden
            // and left, right and the divider keep their layout visibility.
            if (singleListener == null) {
                singleButton.setVisibility(View.GONE);
            } else {
                singleButton.setVisibility(View.VISIBLE);
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
        }
    }

    public void setFilters(InputFilter[] filters) {
        contentLayout.setVisibility(View.VISIBLE);
        // EditText.setFilters replaces any filters already on the field, so a length limit and a
        // character filter must be passed together in one array.
        editText.setFilters(filters);
    }

    public CustomDialog setRightButton(ButtonClickListener cl) {
        // Keeps whatever text the button already has, such as the layout default, and only sets
        // the listener.
        return setRightButton(rightButton.getText().toString(), cl);
    }

    public CustomDialog setRightButton(String right, ButtonClickListener cl) {
        rightButton.setText(right);
        this.rightListener = cl;
        return this;
    }

    public CustomDialog setSingleButton(ButtonClickListener cl) {
        return setSingleButton(singleButton.getText().toString(), cl);
    }

    public String getInputText() {
        // Leading and trailing spaces are removed, so "  ab " returns "ab" and blank input returns
        // an empty string.
        return editText.getText().toString().trim();
    }

    public CustomDialog setSingleButton(String right, ButtonClickListener cl) {
        singleButton.setText(right);
        this.singleListener = cl;
        return this;
    }

    public CustomDialog setLeftButton(ButtonClickListener leftListener) {
        return setLeftButton(leftButton.getText().toString(), leftListener);
    }

    public CustomDialog setLeftButton(String left, ButtonClickListener leftListener) {
        leftButton.setText(left);
        this.leftListener = leftListener;
        return this;
    }

    /**
     * Dialog's own title is not part of this layout, so a title set the Dialog way goes to the
     * title view.
     */
    @Override
    public void setTitle(CharSequence title) {
        // toString is called on the argument, so a null title throws NullPointerException.
        setTitleText(title.toString());
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the string resource through the dialog's context and shows it in the title
        // view.
        setTitleText(getContext().getString(titleId));
    }

    // The names callers use for the setters above.
    public CustomDialog setMessage(String content) { return setContent(content); }
    public CustomDialog setMessageText(String content) { return setContent(content); }
    public CustomDialog setContentText(String content) { return setContent(content); }
    public CustomDialog setInputHint(String hint) { return setHint(hint); }
    public void setInputFilters(InputFilter[] filters) { setFilters(filters); }
    public CustomDialog setText(String text) { return setInputText(text); }
    /**
     * Returns the trimmed input, the same as getInputText.
     */
    public String getText() { return getInputText(); }

    // Confirm (right) button.
    public CustomDialog setPositiveButton(String text, ButtonClickListener cl) { return setRightButton(text, cl); }
    public CustomDialog setConfirmButton(String text, ButtonClickListener cl) { return setRightButton(text, cl); }
    public CustomDialog setConfirm(String text, ButtonClickListener cl) { return setRightButton(text, cl); }
    public CustomDialog setOnConfirmListener(ButtonClickListener cl) { return setRightButton(cl); }
    public CustomDialog setConfirmListener(ButtonClickListener cl) { return setRightButton(cl); }
    public CustomDialog setOnConfirm(ButtonClickListener cl) { return setRightButton(cl); }
    public CustomDialog setOnPositiveListener(ButtonClickListener cl) { return setRightButton(cl); }
    public CustomDialog setPositiveListener(ButtonClickListener cl) { return setRightButton(cl); }
    public CustomDialog setPositiveAction(ButtonClickListener cl) { return setRightButton(cl); }
    public CustomDialog setConfirmCallback(ButtonClickListener cl) { return setRightButton(cl); }

    // Cancel (left) button.
    public CustomDialog setNegativeButton(String text, ButtonClickListener cl) { return setLeftButton(text, cl); }
    public CustomDialog setOnNegativeListener(ButtonClickListener cl) { return setLeftButton(cl); }
    public CustomDialog setNegativeListener(ButtonClickListener cl) { return setLeftButton(cl); }
    public CustomDialog setCancelClickListener(ButtonClickListener cl) { return setLeftButton(cl); }

    // Single button.
    public CustomDialog setNeutralButton(String text, ButtonClickListener cl) { return setSingleButton(text, cl); }
    public CustomDialog setSingleListener(ButtonClickListener cl) { return setSingleButton(cl); }
    public CustomDialog setDismissListener(ButtonClickListener cl) { return setSingleButton(cl); }

    public interface ButtonClickListener {
        /**
         * Called on every tap of the button it is attached to; its return value alone decides
         * whether the dialog closes.
         */
        boolean canDismiss();
    }
}
