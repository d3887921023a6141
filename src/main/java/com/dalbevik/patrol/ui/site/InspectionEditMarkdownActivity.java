/*
 * Lets the user create or edit an inspection item: a name, a kind chosen by three radio buttons,
 * an option list for the choice kind, and a tutorial written in a bundled HTML editor inside a
 * WebView. The "info" extra selects edit mode, and the "tutorial" extra seeds the editor once the
 * page finishes loading. Commit does not read the editor directly: it calls the page's
 * getResultStr(), the page answers through JsBridge.getResultString, and submit then validates the
 * form and posts either addInspection or editInspection. A picked photo is compressed and
 * uploaded, and its URL is pushed into the editor through the page's uploadImage function.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionOption;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import photo.picker.http.ErrorToastSubscriber;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class InspectionEditMarkdownActivity extends SwipeBackActivity implements View.OnClickListener {

    private EditText etName;
    private View addButton;
    private RecyclerView recyclerView;
    private InspectionOptionAdapter adapter;
    /**
     * Backing list handed to the adapter; tv_add appends here and submit validates and serializes
     * from here.
     */
    private ArrayList<InspectionOption> options = new ArrayList<>();

    /**
     * These map to the type codes sent by submit: rbJudge to 1, rbMultiChoice to 3, and anything
     * else, including rbEditValue, to 4.
     */
    private RadioButton rbJudge, rbMultiChoice, rbEditValue;
    private WebView webView;
    /**
     * Text from the "tutorial" extra; onCreate makes it non-null, so the page-load handler can
     * escape it without a null check.
     */
    private String tutorial = "";
    /**
     * Null means a new inspection; otherwise it is the item being edited, and its kind decides
     * which radio button stays visible.
     */
    private InspectionInfo inspection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_edit_markdown);

        Intent intent = getIntent();
        inspection = (InspectionInfo) intent.getSerializableExtra("info");
        tutorial = intent.getStringExtra("tutorial");
        if (tutorial == null) {
            tutorial = "";
        }

        initViews();

        // The option list and add button start hidden; the rbMultiChoice listener shows them once
        // that button becomes checked.
        recyclerView.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);

        adapter = new InspectionOptionAdapter(context, options);
        recyclerView.setAdapter(adapter);

        // A new inspection starts with two options, one normal (1) and one exception (0), matching
        // the two-row minimum enforced by the delete icon and by submit.
        if (inspection == null) {
            InspectionOption option = new InspectionOption();
            option.normal = 1;
            options.add(option);

            option = new InspectionOption();
            option.normal = 0;
            options.add(option);

            adapter.notifyDataSetChanged();
        } else {
            etName.setText(inspection.name);
            etName.setSelection(etName.length());
            // In edit mode the kind is locked, because only the radio button of the current kind
            // stays visible.
            if (inspection.isJudge()) {
                rbJudge.setChecked(true);
                rbMultiChoice.setVisibility(View.GONE);
                rbEditValue.setVisibility(View.GONE);
            } else if (inspection.isSingleChoice() || inspection.isMultiChoice()) {
                // Single-choice and multi-choice items are both shown under rbMultiChoice;
                // checking it here also fires its listener, which reveals the option list.
                adapter.setData(inspection.options);
                rbMultiChoice.setChecked(true);
                rbJudge.setVisibility(View.GONE);
                rbEditValue.setVisibility(View.GONE);
            } else if (inspection.isEditValue()) {
                rbEditValue.setChecked(true);
                rbJudge.setVisibility(View.GONE);
                rbMultiChoice.setVisibility(View.GONE);
            } else if (inspection.isDevice()) {
                //当前APP版本不支持此类别的巡检项
                ToastUtils.showToast(context.getString(R.string.taost_type_not_supported));
                // Device-type items cannot be edited on this screen, so it closes right after the
                // toast.
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without result data there is no file path to read, so nothing happens.
        if (data == null) {
            return;
        }

        // Request code 1 is the photo picker opened from tv_photo, so key_selected holds the
        // chosen file path.
        if (requestCode == 1) {
            String filePath = data.getStringExtra("key_selected");
            File file = new File(filePath);
            if (!file.exists()) {
                ToastUtils.showToast(context.getString(R.string.photo_not_exist));
                return;
            }

            loadingDialog.show(context.getString(R.string.uploading_image));
            // The file is compressed and uploaded inside flatMap. observeOn moves the result to
            // the main thread because onNext touches the WebView, and the loading dialog shown
            // just before is handed to ErrorToastSubscriber.
            io.reactivex.Observable.just(file)
                    .compose(PatrolRepository.applySchedulers())
                    .compose(bindLifecycle())
                    .flatMap((Function<File, ObservableSource<String>>) file2 -> {
                        file2 = PatrolUtils.compressImage(file2);
                        return PatrolApiClient.getInstance()
                                .uploadImage(file2)
                                .compose(bindLifecycle());
                    })
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new ErrorToastSubscriber<String>(loadingDialog) {
                        @Override
                        public void onNext(String response) {
                            // The upload returns a path, which is appended to the stored
                            // url_domain prefix (or the built-in default) to form the image URL
                            // given to the editor.
                            String url = SharedPrefs.getString("url_domain", "https://server.example/");
                            url += response;
                            // Passes the image URL to the editor page's uploadImage function as a
                            // double-quoted JavaScript string literal.
                            webView.loadUrl("javascript:uploadImage(\"" + url + "\")");
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }

        int id = v.getId();
        if (id == R.id.tv_add) {
            // New options default to normal (1); the row's status dialog can switch them to
            // exception.
            InspectionOption option = new InspectionOption();
            option.normal = 1;
            options.add(option);
            adapter.notifyDataSetChanged();
        } else if (id == R.id.tv_top_commit) {
            // Only asks the page for its content; the page answers through the mdeditor bridge,
            // and submit runs from there.
            webView.loadUrl("javascript:getResultStr()");
        }
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);

        etName = (EditText) findCachedView(R.id.et_name);

        addButton = findCachedView(R.id.tv_add);
        addButton.setOnClickListener(this);

        rbJudge = (RadioButton) findCachedView(R.id.rb_1);
        rbMultiChoice = (RadioButton) findCachedView(R.id.rb_2);
        rbEditValue = (RadioButton) findCachedView(R.id.rb_3);

        // This listener reads recyclerView, which is assigned further down. It still works because
        // the listener fires only after initViews returns, when onCreate checks the button or the
        // user taps it.
        rbMultiChoice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                recyclerView.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
            }
        });

        recyclerView = (RecyclerView) findCachedView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        RVDivider divider = new RVDivider(context, R.color.divider, 1.0F);
        divider.setDrawLast(true);
        recyclerView.addItemDecoration(divider);
        recyclerView.setNestedScrollingEnabled(false);

        webView = (WebView) findCachedView(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        // JavaScript must be on, since loading the content, submitting and inserting images all go
        // through javascript: URLs and the mdeditor bridge.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The handler waits for the page to finish loading so that the page's setContent
                // function exists before it is called.
                String content = tutorial;
                // escape for the JavaScript string literal
                content = content.replace("\\", "\\\\").replace("\"", "\\\"");
                // Line breaks become <br/> so the literal stays on one line. The \r\n and \n\r
                // pairs are replaced first so each pair yields one <br/> rather than two; for
                // example "a\r\nb" becomes "a<br/>b".
                content = content.replaceAll("\r\n", "<br/>");
                content = content.replaceAll("\n\r", "<br/>");
                content = content.replaceAll("\r", "<br/>");
                content = content.replaceAll("\n", "<br/>");
                webView.loadUrl("javascript:setContent(\"" + content + "\")");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("file:///android_asset/")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // Exposes JsBridge to page scripts as mdeditor; the commit flow depends on the page
        // answering getResultStr() by calling mdeditor.getResultString.
        webView.addJavascriptInterface(new JsBridge(), "mdeditor");
        webView.loadUrl("file:///android_asset/editor/index.html");

        findCachedView(R.id.tv_photo).setOnClickListener(v -> {
            // Request code 1 is what onActivityResult checks to treat the result as a picked
            // photo.
            Intent intent = new Intent(context, PhotoPickActivity.class);
            intent.putExtra("key_single", true);
            startActivityForResult(intent, 1);
        });
    }

    //This class is called from JS
    class JsBridge {
        @JavascriptInterface
        public void getResultString(String content) {
            // JavaScript interface methods run on a WebView background thread, so submit is posted
            // to the UI thread before it reads views and shows dialogs.
            runOnUiThread(() -> submit(content));
        }
    }

    /**
     * Validates the form and builds the request. The name is required; judge sends type 1; the
     * choice kind sends type 3 with at least two options whose descriptions are non-empty and
     * distinct; anything else sends type 4. The editor content becomes tutorial. A failed check
     * shows a toast and returns before the loading dialog opens, so nothing is sent.
     */
    private void submit(final String content) {
        SafeJsonObject params = SafeJsonObject.create();

        final String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(context.getString(R.string.toast_input_content));
            return;
        }
        params.put("name", name);

        // name, options, type, tutorial
        // option: description, normal

        JSONArray optionsArr = new JSONArray();
        // For the judge and edit-value kinds, no option is ever added to optionsArr.
        params.put("options", optionsArr);

        if (rbJudge.isChecked()) {
            params.put("type", "1");
        } else if (rbMultiChoice.isChecked()) {
            params.put("type", "3");
            if (options.size() < 2) {
                ToastUtils.showToast(context.getString(R.string.toast_multiple_choice));
                return;
            }

            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < options.size(); i++) {
                InspectionOption option = options.get(i);
                if (TextUtils.isEmpty(option.description)) {
                    // Positions are reported one-based, so an empty first option gives i + 1 = 1
                    // in the message.
                    ToastUtils.showToast(String.format(context.getString
                            (R.string.toast_input_item_content), i + 1));
                    return;
                }

                // Descriptions are compared with String.equals, so entries that differ only in
                // case, such as "Ok" and "ok", both pass.
                if (names.contains(option.description)) {
                    ToastUtils.showToast(context.getString(R.string.toast_repeat_submit));
                    return;
                }
                names.add(option.description);

                SafeJsonObject jsonOption = SafeJsonObject.create();
                jsonOption.put("description", option.description);
                // normal is sent as its decimal string form, such as "1" or "0".
                jsonOption.put("normal", "" + option.normal);
                optionsArr.put(jsonOption);
            }
        } else {
            // Reached whenever neither rbJudge nor rbMultiChoice is checked, which includes
            // rbEditValue and no selection at all.
            params.put("type", "4");
        }

        params.put("tutorial", content);

        loadingDialog.show(context.getString(R.string.submitting));

        // For a new inspection, success returns an Intent with no extras, so the caller gets
        // RESULT_OK and nothing else.
        if (inspection == null) {
            PatrolApiClient.getInstance()
                    .addInspection(params)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<String> response) {
                            ToastUtils.showToast(context.getString(R.string.toast_submit_success));

                            setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    });
        } else {
            // Editing also sends inspection_id and puts type again, this time from the stored
            // inspection's own type.
            params.put("inspection_id", "" + inspection.id);
            params.put("type", "" + inspection.type);
            PatrolApiClient.getInstance()
                    .editInspection(params)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<String> response) {
                            ToastUtils.showToast(context.getString(R.string.toast_submit_success));

                            // The edit result carries the new name, the options list and the
                            // tutorial back to the caller.
                            Intent data = new Intent();
                            data.putExtra("name", name);
                            data.putExtra("options", options);
                            data.putExtra("tutorial", content);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
        }
    }

    /**
     * Each row edits one InspectionOption in place: typing updates description, the status label
     * switches normal, and the delete icon removes the row.
     */
    private class InspectionOptionAdapter extends RVAdapter<InspectionOption> {

        public InspectionOptionAdapter(Context context, ArrayList<InspectionOption> items) {
            super(context, items);
        }

        @NonNull
        @Override
        public RVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = inflater.inflate(R.layout.rv_item_inspection_option_edit, parent, false);
            return new OptionHolder(rootView);
        }

        class OptionHolder extends RVHolder<InspectionOption> implements View.OnClickListener {

            private EditText etName;
            private TextInputHelper textWatcher;
            private ImageView ivDelete;
            private TextView tvStatus;

            public OptionHolder(View itemView) {
                super(itemView);

                etName = (EditText) getView(R.id.et_name);
                ivDelete = (ImageView) getView(R.id.iv_delete);
                ivDelete.setOnClickListener(this);
                tvStatus = (TextView) getView(R.id.tv_status);
                tvStatus.setOnClickListener(this);

                // The watcher writes the trimmed text into info on every change. info is read when
                // the callback runs, so the write goes to whichever option the holder is bound to
                // at that moment.
                textWatcher = new TextInputHelper(etName, (input, s, start, before, count) -> info.description = etName.getText().toString().trim());
            }

            @Override
            public void bind() {
                // The watcher is detached while the text is replaced, so the programmatic setText
                // does not run the callback.
                etName.removeTextChangedListener(textWatcher);
                etName.setText(info.description);
                etName.setSelection(etName.length());
                etName.addTextChangedListener(textWatcher);

                // Only normal == 1 shows the normal label; any other value, including 0, shows
                // exception.
                if (info.normal == 1) {
                    tvStatus.setText(context.getString(R.string.state_normal));
                } else {
                    tvStatus.setText(context.getString(R.string.exception));
                }
            }

            @Override
            public void onClick(View v) {
                if (v == ivDelete) {
                    // Deletion is refused at exactly two rows, which keeps the two-option minimum
                    // that submit also checks.
                    if (data.size() == 2) {
                        ToastUtils.showToast(context.getString(R.string.toast_at_least));
                        return;
                    }

                    int index = getAdapterPosition();
                    data.remove(index);
                    adapter.notifyDataSetChanged();
                } else if (v == tvStatus) {
                    if (RepeatCallFilter.isRepeatedCall(v)) {
                        return;
                    }

                    // The dialog preselects whichever label tvStatus shows now. Choice 0 sets
                    // normal = 1 and any other choice sets normal = 0, the same mapping that bind
                    // uses.
                    MultiChoiceDialog<String> dialog = new MultiChoiceDialog<>(context);
                    dialog.setSingleChoice();
                    dialog.setItems(new String[]{context.getString(R.string.state_normal), context.getString(R.string.exception)});
                    dialog.setSelectedItems(new String[]{tvStatus.getText().toString().trim()});
                    dialog.setOnChoiceListener((dialog1, which) -> {
                        if (which == 0) {
                            info.normal = 1;
                            tvStatus.setText(context.getString(R.string.state_normal));
                        } else {
                            info.normal = 0;
                            tvStatus.setText(context.getString(R.string.exception));
                        }
                        return true;
                    });
                    dialog.show();
                }
            }
        }
    }
}
