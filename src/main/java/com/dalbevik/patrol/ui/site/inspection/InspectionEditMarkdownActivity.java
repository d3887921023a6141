/*
 * Edits one inspection item: it creates a new one, or changes an existing one passed in the "info"
 * extra, and it holds a markdown tutorial written in a bundled web editor page. The form offers
 * four types: judge, single choice, multi choice and value. The checked radio button decides which
 * sections are visible and which fields submit sends. OptionAdapter edits the shared options list
 * and, for single choice, the activity-wide selectedIndex. Pressing commit asks the page for its
 * text, and the page answers through the mdeditor bridge. The bridge runs submit on the UI thread,
 * which validates the form, builds the params, calls add or edit on ApiService and finishes with
 * RESULT_OK.
 */
package com.dalbevik.patrol.ui.site.inspection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.ClearableTextWatcher;
import com.dalbevik.libs.utils.ParamsBuilder;
import com.dalbevik.libs.utils.ClickUtils;
import com.dalbevik.libs.utils.CoordUtils;
import com.dalbevik.libs.widget.RadioGroupFlexboxLayout;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.utils.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionGroup;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionOption;
import com.dalbevik.patrol.model.entity.InspectionRule;
import com.dalbevik.patrol.model.http.HttpTransformer;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;

import common.http.rx.observer.ProgressObserver;

import io.reactivex.ObservableSource;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the add, category and commit views; the back and photo buttons
 * use their own lambdas instead.
 */
public class InspectionEditMarkdownActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Item being edited, or null when creating; submit uses this null check to choose between
     * addInspection and editInspection.
     */
    private InspectionInfo inspectionInfo;

    /**
     * Category sent as category_id. It starts as an empty object so a new item can take the
     * default category name, and the category picker result replaces it.
     */
    private InspectionGroup group = new InspectionGroup();

    private RecyclerView recyclerView;

    private View tvAdd;

    private OptionAdapter adapter;
    /**
     * Options for the two choice types, handed to OptionAdapter; both the activity and the row
     * holders change this list.
     */
    private ArrayList<InspectionOption> options = new ArrayList<>();
    private RadioGroupFlexboxLayout radioGroup;
    private RadioLayout rbJudge;
    private RadioLayout rbSingle;
    private RadioLayout rbMulti;
    private RadioLayout rbValue;
    private View layoutValue;
    private View layoutMin;
    private View layoutMax;
    private EditText etDefaultValue;
    private EditText etNormalMin;
    private EditText etNormalMax;
    private CheckBox cbNumeric;
    private WebView webView;
    private EditText etName;
    private TextView tvCategory;
    /**
     * Markdown pushed into the editor page once the page finishes loading; onCreate turns a
     * missing extra into an empty string, so it is never null afterwards.
     */
    private String tutorial = "";
    /**
     * Position in options of the single-choice default option, or -1 when there is none. bind and
     * submit read it, and row deletion keeps it in step.
     */
    private int selectedIndex = -1;

    /**
     * Shows the options as editable rows, each with a name field, a normal/exception status and a
     * default-selected marker.
     */
    private class OptionAdapter extends RVAdapter<InspectionOption> {

        class OptionViewHolder extends RVHolder<InspectionOption> implements View.OnClickListener {

            private EditText etName;

            private TextView tvDefault;

            private RoundTextView tvStatus;

            /**
             * Writes typed text back into the bound option; bind detaches it while it sets the
             * text itself.
             */
            private ClearableTextWatcher nameWatcher;

            private ImageView ivDelete;

            public OptionViewHolder(View view) {
                super(view);
                this.etName = (EditText) getView(R.id.et_name);
                TextView textView = (TextView) getView(R.id.tv_default);
                this.tvDefault = textView;
                textView.setOnClickListener(this);
                ImageView imageView = (ImageView) getView(R.id.iv_delete);
                this.ivDelete = imageView;
                imageView.setOnClickListener(this);
                RoundTextView roundTextView = (RoundTextView) getView(R.id.tv_status);
                this.tvStatus = roundTextView;
                roundTextView.setOnClickListener(this);
                this.nameWatcher = new ClearableTextWatcher(this.etName,
                        (text, sequence, i, i1, i2) -> onNameChanged(text, sequence, i, i1, i2));
            }

            /**
             * Keeps the option's description equal to the trimmed field text after each change, so
             * submit reads descriptions from the options without touching any view.
             */
            private void onNameChanged(EditText editText, CharSequence charSequence, int i, int i2, int i3) {
                ((InspectionOption) this.info).description = this.etName.getText().toString().trim();
            }

            /**
             * Index 0 of the dialog is the normal entry and sets normal to 1. Any other index sets
             * normal to 0 and gives the exception label, color and red arrow.
             */
            private boolean onStatusSelected(MultiChoiceDialog multiChoiceDialog, int i) {
                RoundViewDelegate delegate = this.tvStatus.getDelegate();
                if (i == 0) {
                    ((InspectionOption) this.info).normal = 1;
                    this.tvStatus.setText(OptionAdapter.this.context.getString(R.string.site_log_normal));
                    this.tvStatus.setTextColor(ContextCompat.getColor(OptionAdapter.this.context, R.color.site_status_normal));
                    this.tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                    delegate.j(ContextCompat.getColor(OptionAdapter.this.context, R.color.site_status_normal));
                } else {
                    ((InspectionOption) this.info).normal = 0;
                    this.tvStatus.setText(OptionAdapter.this.context.getString(R.string.site_log_exception));
                    this.tvStatus.setTextColor(ContextCompat.getColor(OptionAdapter.this.context, R.color.site_status_exception));
                    this.tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_red_fill, 0);
                    delegate.j(ContextCompat.getColor(OptionAdapter.this.context, R.color.site_status_exception));
                }
                return true;
            }

            @Override
            public void bind() {
                // The watcher is removed first so the programmatic setText does not fire
                // onNameChanged and rewrite the description.
                this.etName.removeTextChangedListener(this.nameWatcher);
                this.etName.setText(((InspectionOption) this.info).description);
                EditText editText = this.etName;
                // Puts the cursor at the end of the restored text.
                editText.setSelection(editText.length());
                this.etName.addTextChangedListener(this.nameWatcher);
                RoundViewDelegate delegate = this.tvStatus.getDelegate();
                // normal 1 gets the normal style and any other value gets the exception style,
                // matching what onStatusSelected draws.
                if (((InspectionOption) this.info).normal == 1) {
                    this.tvStatus.setText(OptionAdapter.this.context.getString(R.string.site_log_normal));
                    this.tvStatus.setTextColor(ContextCompat.getColor(OptionAdapter.this.context, R.color.site_status_normal));
                    this.tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                    delegate.j(ContextCompat.getColor(OptionAdapter.this.context, R.color.site_status_normal));
                } else {
                    this.tvStatus.setText(OptionAdapter.this.context.getString(R.string.site_log_exception));
                    this.tvStatus.setTextColor(ContextCompat.getColor(OptionAdapter.this.context, R.color.site_status_exception));
                    this.tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_red_fill, 0);
                    delegate.j(ContextCompat.getColor(OptionAdapter.this.context, R.color.site_status_exception));
                }
                // In multi choice each option's own flag drives the marker, and in single choice
                // only the row at selectedIndex is marked. For judge and value the marker is not
                // touched, and the list is hidden in those types.
                if (InspectionEditMarkdownActivity.this.rbMulti.isChecked()) {
                    if (((InspectionOption) this.info).default_selected == 1) {
                        this.tvDefault.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cb_multi_choice_on, 0, 0, 0);
                    } else {
                        this.tvDefault.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cb_multi_choice_off, 0, 0, 0);
                    }
                } else if (InspectionEditMarkdownActivity.this.rbSingle.isChecked()) {
                    if (InspectionEditMarkdownActivity.this.selectedIndex == getAdapterPosition()) {
                        this.tvDefault.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cb_multi_choice_on, 0, 0, 0);
                    } else {
                        this.tvDefault.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cb_multi_choice_off, 0, 0, 0);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                if (v == this.ivDelete) {
                    // Deletion is refused when exactly two options remain, which keeps the two
                    // options that submit requires for the choice types.
                    if (OptionAdapter.this.list.size() == 2) {
                        ToastUtils.show(OptionAdapter.this.context.getString(R.string.toast_at_least));
                        return;
                    }
                    // Removing an option shifts selectedIndex so the single-choice default stays
                    // on the same option; removing the default itself clears it.
                    int bindingAdapterPosition = getAdapterPosition();
                    OptionAdapter.this.list.remove(bindingAdapterPosition);
                    if (bindingAdapterPosition < InspectionEditMarkdownActivity.this.selectedIndex) {
                        InspectionEditMarkdownActivity.this.selectedIndex--;
                    } else if (bindingAdapterPosition == InspectionEditMarkdownActivity.this.selectedIndex) {
                        InspectionEditMarkdownActivity.this.selectedIndex = -1;
                    }
                    InspectionEditMarkdownActivity.this.adapter.notifyDataSetChanged();
                } else if (v == this.tvStatus) {
                    // Taps that ClickUtils.isFastClick flags are ignored here, so they open no
                    // second dialog.
                    if (ClickUtils.isFastClick(v)) {
                        return;
                    }
                    // The status label currently shown is passed as the preselected dialog item.
                    new MultiChoiceDialog<>(OptionAdapter.this.context).singleChoice()
                            .setItems(new String[]{OptionAdapter.this.context.getString(R.string.site_log_normal),
                            OptionAdapter.this.context.getString(R.string.site_log_exception)})
                            .setSelectedItems(new String[]{this.tvStatus.getText().toString().trim()})
                            .setOnItemSelectedListener((dialog, i1) -> onStatusSelected(dialog, i1)).show();
                } else if (v == this.tvDefault) {
                    // In single choice, tapping the marked row clears the default and tapping any
                    // other row moves it there. For example, with selectedIndex 2, tapping row 0
                    // sets it to 0, and tapping row 0 again sets it to -1.
                    if (InspectionEditMarkdownActivity.this.rbSingle.isChecked()) {
                        if (InspectionEditMarkdownActivity.this.selectedIndex == getAdapterPosition()) {
                            InspectionEditMarkdownActivity.this.selectedIndex = -1;
                        } else {
                            InspectionEditMarkdownActivity.this.selectedIndex = getAdapterPosition();
                        }
                    } else if (InspectionEditMarkdownActivity.this.rbMulti.isChecked()) {
                        ((InspectionOption) this.info).reverseDefault();
                    }
                    // Every row is rebound because a single-choice change also clears the marker
                    // on the previously selected row.
                    OptionAdapter.this.notifyDataSetChanged();
                }
            }
        }

        public OptionAdapter(Context context, ArrayList<InspectionOption> arrayList) {
            super(context, arrayList);
        }

        @Override
        public RVHolder<InspectionOption> createHolder(ViewGroup parent, int viewType) {
            return new OptionViewHolder(this.inflater.inflate(R.layout.rv_item_inspection_option_edit, parent, false));
        }
    }

    /**
     * Receives the markdown text produced by the editor page.
     */
    class MarkdownJsBridge {

        /**
         * Runs on the UI thread, posted there by getResultString.
         */
        private void onResult(String string) {
            InspectionEditMarkdownActivity.this.submit(string);
        }

        /**
         * The page calls this in reply to getResultStr(). Bridge calls arrive off the UI thread,
         * so submit, which reads views and shows toasts, is posted with runOnUiThread.
         */
        @JavascriptInterface
        public void getResultString(String string) {
            InspectionEditMarkdownActivity.this.runOnUiThread(() -> onResult(string));
        }
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(view -> onBackClick(view));
        findView(R.id.tv_top_commit).setOnClickListener(this);
        TextView textView = (TextView) findView(R.id.tv_category);
        this.tvCategory = textView;
        textView.setOnClickListener(this);
        this.etName = (EditText) findView(R.id.et_name);
        View addView = findView(R.id.tv_add);
        this.tvAdd = addView;
        addView.setOnClickListener(this);
        RadioGroupFlexboxLayout radioGroupFlexboxLayout = (RadioGroupFlexboxLayout) findView(R.id.radioGroup);
        this.radioGroup = radioGroupFlexboxLayout;
        this.rbJudge = (RadioLayout) findView(R.id.rb_1);
        this.rbSingle = (RadioLayout) findView(R.id.rb_2);
        this.rbMulti = (RadioLayout) findView(R.id.rb_3);
        this.rbValue = (RadioLayout) findView(R.id.rb_4);
        // Type changes go to onTypeChanged, which swaps the visible sections.
        radioGroupFlexboxLayout.setOnCheckedChangeListener((layout, checkedId) -> onTypeChanged(layout, checkedId));
        this.layoutValue = findView(R.id.layout_value);
        this.layoutMin = findView(R.id.layout_min);
        this.layoutMax = findView(R.id.layout_max);
        this.etDefaultValue = (EditText) findView(R.id.et_default_value);
        CheckBox checkBox = (CheckBox) findView(R.id.cb_numeric);
        this.cbNumeric = checkBox;
        // The numeric checkbox shows or hides the min and max rows.
        checkBox.setOnCheckedChangeListener((button, isChecked) -> onNumericChanged(button, isChecked));
        this.etNormalMin = (EditText) findView(R.id.et_normal_min);
        this.etNormalMax = (EditText) findView(R.id.et_normal_max);
        this.recyclerView = (RecyclerView) findView(R.id.rv);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        RVDivider divider = new RVDivider(this.context, R.color.divider, 1.0f);
        // The divider is also drawn below the last option row.
        divider.setShowLast(true);
        this.recyclerView.addItemDecoration(divider);
        this.recyclerView.setNestedScrollingEnabled(false);
        this.webView = (WebView) findView(R.id.webView);
        WebSettings settings = this.webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        // JavaScript must be on for the setContent, getResultStr and uploadImage calls made
        // through loadUrl, and for the page to reach the bridge.
        settings.setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The editor expects line breaks as <br/>
                String replaceAll = InspectionEditMarkdownActivity.this.tutorial.replaceAll("\r\n", "<br/>").replaceAll("\n\r", "<br/>").replaceAll("\r", "<br/>").replaceAll("\n", "<br/>");
                // JSONObject.quote turns the text into a quoted, escaped JavaScript string
                // literal, so quotes or backslashes in the tutorial do not break the call.
                InspectionEditMarkdownActivity.this.webView.loadUrl("javascript:setContent(" + JSONObject.quote(replaceAll) + ")");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Only URLs under the bundled asset folder are loaded in place; returning true
                // drops every other navigation.
                if (url != null && url.startsWith("file:///android_asset/")) {
                    webView.loadUrl(url);
                }
                return true;
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }
        });
        // The page reaches MarkdownJsBridge under the name mdeditor; it is registered before the
        // page is loaded.
        this.webView.addJavascriptInterface(new MarkdownJsBridge(), "mdeditor");
        this.webView.loadUrl("file:///android_asset/editor/index.html");
        findView(R.id.tv_photo).setOnClickListener(view -> onPickPhoto(view));
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * The values 0 and 8 are View.VISIBLE and View.GONE.
     */
    private void onNumericChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            this.layoutMin.setVisibility(0);
            this.layoutMax.setVisibility(0);
            return;
        }
        this.layoutMin.setVisibility(8);
        this.layoutMax.setVisibility(8);
    }

    /**
     * Uses request code 1, which onActivityResult handles; key_single is set to true for the
     * picker.
     */
    private void onPickPhoto(View v) {
        Intent intent = new Intent(this.context, PhotoPickActivity.class);
        intent.putExtra("key_single", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Judge and value hide the option list and the add button, while single and multi show them;
     * only value shows the value section. The adapter is refreshed because bind draws the default
     * marker differently for each type.
     */
    private void onTypeChanged(RadioGroupFlexboxLayout radioGroupFlexboxLayout, int i) {
        if (this.rbJudge.isChecked()) {
            this.recyclerView.setVisibility(8);
            this.tvAdd.setVisibility(8);
            this.layoutValue.setVisibility(8);
        } else if (this.rbSingle.isChecked()) {
            this.recyclerView.setVisibility(0);
            this.tvAdd.setVisibility(0);
            this.layoutValue.setVisibility(8);
        } else if (this.rbMulti.isChecked()) {
            this.recyclerView.setVisibility(0);
            this.tvAdd.setVisibility(0);
            this.layoutValue.setVisibility(8);
        } else if (this.rbValue.isChecked()) {
            this.recyclerView.setVisibility(8);
            this.tvAdd.setVisibility(8);
            this.layoutValue.setVisibility(0);
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Compresses the image and uploads it under "tutorial", bound to the activity lifecycle; the
     * flatMap below calls it for the picked file.
     */
    private ObservableSource uploadTutorialImage(File file) throws Exception {
        return ApiService.getInstance().uploadFile("tutorial", PatrolUtils.compressImage(file)).compose(bindToLifecycle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an intent changes nothing.
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            String stringExtra = data.getStringExtra("key_selected");
            // key_selected holds the path of the picked file.
            File file = new File(stringExtra);
            if (!file.exists()) {
                ToastUtils.show(this.context.getString(R.string.photo_not_exist));
                return;
            }
            this.loadingDialog.show(this.context.getString(R.string.uploading_image));
            // The observable is subscribed on HttpTransformer.subscribeOnIo() and the result is
            // observed on the main thread. ProgressObserver receives the loading dialog shown just
            // before.
            io.reactivex.Observable.just(file).compose(HttpTransformer.subscribeOnIo()).compose(bindToLifecycle()).flatMap(file1 -> uploadTutorialImage(file1)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new ProgressObserver<String>(this.loadingDialog) {
                @Override
                public void onNext(String result) {
                    // The upload result string goes to the page's uploadImage function, quoted as
                    // a JavaScript literal.
                    InspectionEditMarkdownActivity.this.webView.loadUrl("javascript:uploadImage(" + JSONObject.quote(result) + ")");
                }
            });
        } else if (requestCode == 2) {
            // The picked category and its label replace the current ones only when non-null.
            InspectionGroup inspectionGroup = (InspectionGroup) data.getSerializableExtra("info");
            if (inspectionGroup != null) {
                this.group = inspectionGroup;
                this.tvCategory.setText(inspectionGroup.name);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils.isFastClick flags are ignored for all three views.
        if (ClickUtils.isFastClick(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_add) {
            // A new option starts as normal with no description, and submit rejects it until a
            // name is typed.
            InspectionOption inspectionOption = new InspectionOption();
            inspectionOption.normal = 1;
            this.options.add(inspectionOption);
            this.adapter.notifyDataSetChanged();
        } else if (id == R.id.tv_category) {
            Intent intent = new Intent(this.context, CategoryPickActivity.class);
            // Opens the category picker with request code 2, passing the current group as "info"
            // when it is non-null.
            intent.putExtra("key_include_system", false);
            InspectionGroup inspectionGroup = this.group;
            if (inspectionGroup != null) {
                intent.putExtra("info", inspectionGroup);
            }
            startActivityForResult(intent, 2);
        } else if (id == R.id.tv_top_commit) {
            // The editor page answers through MarkdownJsBridge.getResultString
            this.webView.loadUrl("javascript:getResultStr()");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_edit_markdown);
        Intent intent = getIntent();
        // A null "info" extra means a new item is being created.
        this.inspectionInfo = (InspectionInfo) intent.getSerializableExtra("info");
        this.tutorial = intent.getStringExtra("tutorial");
        if (this.tutorial == null) {
            this.tutorial = "";
        }
        initViews();
        // All type-dependent sections start hidden; checking a radio button later shows the ones
        // that type needs.
        this.recyclerView.setVisibility(8);
        this.tvAdd.setVisibility(8);
        this.layoutValue.setVisibility(8);
        OptionAdapter optionAdapter = new OptionAdapter(this.context, this.options);
        this.adapter = optionAdapter;
        this.recyclerView.setAdapter(optionAdapter);
        // A new item starts with two options, one normal and one exception, which is the minimum
        // that deletion and submit allow. Its category shows the default name.
        if (this.inspectionInfo == null) {
            InspectionOption inspectionOption = new InspectionOption();
            inspectionOption.normal = 1;
            this.options.add(inspectionOption);
            InspectionOption inspectionOption2 = new InspectionOption();
            inspectionOption2.normal = 0;
            this.options.add(inspectionOption2);
            this.adapter.notifyDataSetChanged();
            this.group.name = getString(R.string.default_category);
            this.cbNumeric.setChecked(false);
        } else {
            this.etName.setText(this.inspectionInfo.name);
            EditText editText = this.etName;
            editText.setSelection(editText.length());
            // The type of an existing item is fixed: its radio button is checked and the other
            // three are hidden, so onTypeChanged shows only the matching sections.
            if (this.inspectionInfo.isJudge()) {
                this.rbJudge.setChecked(true);
                this.rbSingle.setVisibility(8);
                this.rbMulti.setVisibility(8);
                this.rbValue.setVisibility(8);
            } else if (this.inspectionInfo.isSingleChoice()) {
                this.adapter.setData(this.inspectionInfo.options);
                // Remember which option is selected by default
                for (int i = 0; i < this.options.size(); i++) {
                    // The first option flagged 1 wins; if none is flagged, selectedIndex stays -1.
                    if (this.options.get(i).default_selected == 1) {
                        this.selectedIndex = i;
                        break;
                    }
                }
                this.rbSingle.setChecked(true);
                this.rbJudge.setVisibility(8);
                this.rbMulti.setVisibility(8);
                this.rbValue.setVisibility(8);
            } else if (this.inspectionInfo.isMultiChoice()) {
                this.adapter.setData(this.inspectionInfo.options);
                this.rbMulti.setChecked(true);
                this.rbJudge.setVisibility(8);
                this.rbSingle.setVisibility(8);
                this.rbValue.setVisibility(8);
            } else if (this.inspectionInfo.isEditValue()) {
                this.rbValue.setChecked(true);
                this.rbJudge.setVisibility(8);
                this.rbSingle.setVisibility(8);
                this.rbMulti.setVisibility(8);
                this.etDefaultValue.setText(this.inspectionInfo.default_value);
                // A missing rule is created so the numeric check below, and the rule updates in
                // the edit success callback, work on an object.
                if (this.inspectionInfo.rule == null) {
                    this.inspectionInfo.rule = new InspectionRule();
                }
                if (this.inspectionInfo.rule.numeric == 1) {
                    this.cbNumeric.setChecked(true);
                    this.layoutMin.setVisibility(0);
                    this.layoutMax.setVisibility(0);
                    this.etNormalMin.setText(this.inspectionInfo.rule.normal_min);
                    this.etNormalMax.setText(this.inspectionInfo.rule.normal_max);
                } else {
                    this.cbNumeric.setChecked(false);
                }
            } else if (this.inspectionInfo.isDevice()) {
                ToastUtils.show(this.context.getString(R.string.taost_type_not_supported));
                finish();
            }
            // The category shown and submitted comes from the stored item.
            InspectionGroup inspectionGroup = this.group;
            InspectionInfo info = this.inspectionInfo;
            inspectionGroup.id = info.category_id;
            inspectionGroup.name = info.category_name;
        }
        this.tvCategory.setText(this.group.name);
    }

    /**
     * Validation stops at the first failure with a toast and returns without sending anything.
     * tutorial is the text the editor page returned.
     */
    private void submit(String tutorial) {
        ParamsBuilder params = ParamsBuilder.create();
        params.put("category_id", this.group.id);
        String name = this.etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(this.context.getString(R.string.toast_input_content));
            return;
        }
        params.put("name", name);
        JSONArray optionArray = new JSONArray();
        // The options array is put for every type and stays empty for judge and value.
        params.put("options", optionArray);
        // Type codes are 1 judge, 2 single, 3 multi and 4 value. The value branch runs whenever
        // neither choice button is checked.
        if (this.rbJudge.isChecked()) {
            params.put("type", "1");
        } else if (!this.rbSingle.isChecked() && !this.rbMulti.isChecked()) {
            params.put("type", "4");
            ParamsBuilder rule = ParamsBuilder.create();
            params.put("rule", rule);
            String defaultValue = this.etDefaultValue.getText().toString();
            // With numeric on, the default, min and max fields may each be empty, but any
            // non-empty one must pass CoordUtils.isNumeric.
            if (this.cbNumeric.isChecked()) {
                if (!TextUtils.isEmpty(defaultValue) && !CoordUtils.isNumeric(defaultValue)) {
                    ToastUtils.show("请输入正确的默认值");
                    return;
                }
                rule.put("numeric", 1);
                String normalMin = this.etNormalMin.getText().toString();
                if (!TextUtils.isEmpty(normalMin) && !CoordUtils.isNumeric(normalMin)) {
                    ToastUtils.show("请输入正确的最小值");
                    return;
                }
                rule.put("normal_min", normalMin);
                String normalMax = this.etNormalMax.getText().toString();
                if (!TextUtils.isEmpty(normalMax) && !CoordUtils.isNumeric(normalMax)) {
                    ToastUtils.show("请输入正确的最大值");
                    return;
                }
                // The order check runs only when CoordUtils.isNumeric accepts both values. For
                // example, min "10" and max "5" are rejected because 10 > 5; min "" and max "5"
                // skip the check.
                if (CoordUtils.isNumeric(normalMin, normalMax) && CoordUtils.parseDouble(normalMin) > CoordUtils.parseDouble(normalMax)) {
                    ToastUtils.show("最大值不能小于最小值");
                    return;
                }
                rule.put("normal_max", normalMax);
            } else {
                // With numeric off, normal_min and normal_max are not put into the rule.
                rule.put("numeric", 0);
            }
            params.put("default_value", defaultValue);
        } else {
            if (this.rbSingle.isChecked()) {
                params.put("type", "2");
            } else if (this.rbMulti.isChecked()) {
                params.put("type", "3");
            }
            // Both choice types need at least two options.
            if (this.options.size() < 2) {
                ToastUtils.show(this.context.getString(R.string.toast_multiple_choice));
                return;
            }
            // Holds the descriptions seen so far, so a repeated name stops submission at its
            // second occurrence.
            ArrayList descriptions = new ArrayList<>();
            for (int i = 0; i < this.options.size(); i++) {
                InspectionOption inspectionOption = this.options.get(i);
                if (TextUtils.isEmpty(inspectionOption.description)) {
                    // The position in the toast is 1-based: the third option, i = 2, is shown as
                    // 3.
                    ToastUtils.show(String.format(this.context.getString(R.string.toast_input_item_content), Integer.valueOf(i + 1)));
                    return;
                } else if (descriptions.contains(inspectionOption.description)) {
                    ToastUtils.show(this.context.getString(R.string.toast_repeat_submit));
                    return;
                } else {
                    descriptions.add(inspectionOption.description);
                    ParamsBuilder item = ParamsBuilder.create();
                    item.put("id", inspectionOption.id);
                    item.put("description", inspectionOption.description);
                    item.put("normal", "" + inspectionOption.normal);
                    // In single choice, default_selected is derived from selectedIndex and also
                    // written back into the option, so the options returned after an edit carry
                    // it. In multi choice, each option sends its own flag.
                    if (this.rbSingle.isChecked()) {
                        if (this.selectedIndex == i) {
                            item.put("default_selected", "1");
                            inspectionOption.default_selected = 1;
                        } else {
                            item.put("default_selected", "0");
                            inspectionOption.default_selected = 0;
                        }
                    } else {
                        item.put("default_selected", "" + inspectionOption.default_selected);
                    }
                    optionArray.put(item);
                }
            }
        }
        params.put("tutorial", tutorial);
        this.loadingDialog.show(this.context.getString(R.string.submitting));
        // A new item goes to addInspection, and on success the activity returns RESULT_OK with an
        // empty intent.
        if (this.inspectionInfo == null) {
            ApiService.getInstance().addInspection(params).compose(bindToLifecycle()).subscribe(new ProgressObserver<HttpResult<String>>(this.loadingDialog) {
                @Override
                public void onNext(HttpResult<String> result) {
                    ToastUtils.show(InspectionEditMarkdownActivity.this.context.getString(R.string.toast_submit_success));
                    InspectionEditMarkdownActivity.this.setResult(-1, new Intent());
                    InspectionEditMarkdownActivity.this.finish();
                }
            });
            return;
        }
        // Editing also sends the stored id and puts the stored type.
        params.put("id", "" + this.inspectionInfo.id);
        params.put("type", "" + this.inspectionInfo.type);
        ApiService.getInstance().editInspection(params).compose(bindToLifecycle()).subscribe(new ProgressObserver<HttpResult<String>>(this.loadingDialog) {
            @Override
            public void onNext(HttpResult<String> result) {
                ToastUtils.show(InspectionEditMarkdownActivity.this.context.getString(R.string.toast_submit_success));
                Intent intent = new Intent();
                // On success the stored item is updated from the form, so the caller receives the
                // edited version in "info".
                InspectionInfo info = InspectionEditMarkdownActivity.this.inspectionInfo;
                info.category_id = InspectionEditMarkdownActivity.this.group.id;
                info.category_name = InspectionEditMarkdownActivity.this.group.name;
                info.name = name;
                info.options = InspectionEditMarkdownActivity.this.options;
                if (InspectionEditMarkdownActivity.this.inspectionInfo.isEditValue()) {
                    // params holds a "rule" object only when the value branch ran in submit.
                    JSONObject ruleObject = params.optJSONObject("rule");
                    if (ruleObject != null) {
                        InspectionEditMarkdownActivity.this.inspectionInfo.default_value = params.optString("default_value");
                        InspectionEditMarkdownActivity.this.inspectionInfo.rule.numeric = ruleObject.optInt("numeric");
                        InspectionEditMarkdownActivity.this.inspectionInfo.rule.normal_min = ruleObject.optString("normal_min");
                        InspectionEditMarkdownActivity.this.inspectionInfo.rule.normal_max = ruleObject.optString("normal_max");
                    }
                }
                intent.putExtra("info", InspectionEditMarkdownActivity.this.inspectionInfo);
                // The submitted tutorial text is returned alongside the item.
                intent.putExtra("tutorial", tutorial);
                InspectionEditMarkdownActivity.this.setResult(-1, intent);
                InspectionEditMarkdownActivity.this.finish();
            }
        });
    }
}
