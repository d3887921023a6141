package com.dalbevik.patrol.ui.options;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.zxing.ScanLauncher;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

/**
 * 该Activity有以下功能：<br>
 * <ol>
 * <li>开启或关闭网络请求的调试模式</li>
 * <li>扫描的结果原文显示</li>
 * <li>下载最新apk客户端</li>
 * <li>设置网络请求链接</li>
 * </ol>
 */
public class OptionsActivity extends SwipeBackActivity {
    /**
     * These are fields because the confirm callbacks and the reset button rewrite these labels
     * long after onCreate has run.
     */
    private TextView scanResultView;
    private TextView domainView;
    private TextView moduleView;
    private TextView versionView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the returning activity sets no result intent, data is null and the scan view keeps
        // its old text.
        if (data == null) return;

        // Only results with request code 1818 are handled as scan results; any other request code
        // is ignored here.
        if (requestCode == 1818) {
            String stringExtra = data.getStringExtra("SCAN_RESULT");
            scanResultView.setText(stringExtra);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_debug);
        // ------------------------------------------------------------------------------------------
        findCachedView(R.id.iv_top_back).setOnClickListener($ -> finish());
        // ------------------------------------------------------------------------------------------
        final CompoundButton debugCheckBox = findCachedView(R.id.cb_debug);

        // The checkbox is seeded before the listener is attached, so this initial setChecked
        // cannot trigger the listener or its toast.
        debugCheckBox.setChecked(DebugSwitch.isDebugEnabled());
        debugCheckBox.setOnCheckedChangeListener((button, isChecked) -> {
            DebugSwitch.setDebugEnabled(isChecked);
            if (isChecked) {
                ToastUtils.showToast("调试已开启，有效期1小时");
            } else {
                ToastUtils.showToast("调试已关闭");
            }
        });
        // ------------------------------------------------------------------------------------------
        scanResultView = findCachedView(R.id.tv_scan);
        // Tapping starts a scan; its text arrives later through onActivityResult above.
        scanResultView.setOnClickListener($ -> ScanLauncher.getInstance().startScanFromActivity(this, true));
        scanResultView.setOnLongClickListener($ -> {
            ClipboardManager cm = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE));
            if (cm == null) return false;
            // The long-press copies whatever the view currently shows, trimmed: the last scan
            // result, or the layout's initial text if no scan has run.
            String text = scanResultView.getText().toString().trim();
            ClipData clipData = ClipData.newPlainText("qrcode_str", text);
            cm.setPrimaryClip(clipData);
            ToastUtils.showToast("已复制到剪贴板");
            return true;
        });

        // ------------------------------------------------------------------------------------------
        findCachedView(R.id.tv_app_list).setOnClickListener($ -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/?s=download"));
            startActivity(intent);
        });
        // ------------------------------------------------------------------------------------------
        domainView = findCachedView(R.id.tv_url_domain);
        domainView.setText("域名：" + SharedPrefs.getString("url_domain", "https://server.example/"));
        domainView.setOnClickListener($ -> {
            final CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText("输入域名");
            dialog.setInputText(SharedPrefs.getString("url_domain", "https://server.example/"));
            // Each failed check shows a toast and returns false before anything is stored, so only
            // input that passes all three checks reaches SharedPrefs.
            dialog.setOnConfirmListener(() -> {
                String url = dialog.getInputText();
                if (TextUtils.isEmpty(url)) {
                    ToastUtils.showToast("不能为空");
                    return false;
                }
                if (!url.startsWith("http")) {
                    ToastUtils.showToast("必须以http开头");
                    return false;
                }
                if (!url.endsWith("/")) {
                    ToastUtils.showToast("必须以/结尾");
                    return false;
                }

                // The value is stored before the client is rebuilt, and module and version are
                // read from prefs rather than from the labels.
                SharedPrefs.putString("url_domain", url);
                // 重新初始化一下配置
                String urlModule = SharedPrefs.getString("url_module", "app/");
                String urlVersion = SharedPrefs.getString("url_version", "v11/");
                PatrolApiClient.getInstance().initService(url, urlModule, urlVersion);

                domainView.setText("域名：" + url);
                return true;
            });
            dialog.show();
        });
        // ------------------------------------------------------
        domainView.setOnLongClickListener($ -> {
            // These are preset hosts for quick switching. Unlike the tap editor, a picked item is
            // stored and applied without the http or slash checks.
            ArrayList<String> items = new ArrayList<>();
            items.add("https://server.example/");
            items.add("http://test-server.example/");
            items.add("http://172.16.2.32:8011/");

            MultiChoiceDialog<String> dialog = new MultiChoiceDialog<>(context);
            dialog.setSingleChoice();
            dialog.setTitleText("选择域名");
            dialog.setItems(items);
            // The currently stored domain is passed as the preselected item.
            dialog.setSelectedItems(new String[]{SharedPrefs.getString("url_domain", "https://server.example/")});
            dialog.setOnItemSelectListener((selectDialog, position) -> {
                String url = selectDialog.getItem(position);
                SharedPrefs.putString("url_domain", url);
                // 重新初始化一下配置
                String urlModule = SharedPrefs.getString("url_module", "app/");
                String urlVersion = SharedPrefs.getString("url_version", "v11/");
                PatrolApiClient.getInstance().initService(url, urlModule, urlVersion);

                domainView.setText("域名：" + url);
                return true;
            });
            dialog.show();
            return true;
        });
        // ------------------------------------------------------------------------------------------
        moduleView = findCachedView(R.id.tv_url_module);
        moduleView.setText("模块：" + SharedPrefs.getString("url_module", "app/"));
        moduleView.setOnClickListener($ -> {
            final CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText("输入模块名");
            dialog.setInputText(SharedPrefs.getString("url_module", "app/"));
            dialog.setOnConfirmListener(() -> {
                String moduleName = dialog.getInputText();
                if (TextUtils.isEmpty(moduleName)) {
                    ToastUtils.showToast("不能为空");
                    return false;
                }

                // The module gets only the non-empty and trailing-slash checks, with no http
                // prefix test.
                if (!moduleName.endsWith("/")) {
                    ToastUtils.showToast("必须以/结尾");
                    return false;
                }

                SharedPrefs.putString("url_module", moduleName);
                // 重新初始化一下配置
                String url = SharedPrefs.getString("url_domain", "https://server.example/");
                String urlVersion = SharedPrefs.getString("url_version", "v11/");
                // moduleName is used directly because it was just stored, and the other two parts
                // are read back from prefs.
                PatrolApiClient.getInstance().initService(url, moduleName, urlVersion);

                moduleView.setText("模块：" + moduleName);
                return true;
            });
            dialog.show();
        });
        // ------------------------------------------------------------------------------------------
        versionView = findCachedView(R.id.tv_url_version);
        versionView.setText("接口：" + SharedPrefs.getString("url_version", "v11/"));
        versionView.setOnClickListener($ -> {
            final CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText("输入接口版本");
            dialog.setInputText(SharedPrefs.getString("url_version", "v11/"));
            dialog.setOnConfirmListener(() -> {
                String versionValue = dialog.getInputText();
                if (TextUtils.isEmpty(versionValue)) {
                    ToastUtils.showToast("不能为空");
                    return false;
                }

                if (!versionValue.endsWith("/")) {
                    ToastUtils.showToast("必须以/结尾");
                    return false;
                }

                // Same sequence as the module editor: store the value, read domain and module from
                // prefs, then rebuild the client with all three.
                SharedPrefs.putString("url_version", versionValue);
                // 重新初始化一下配置
                String url = SharedPrefs.getString("url_domain", "https://server.example/");
                String moduleName = SharedPrefs.getString("url_module", "app/");
                PatrolApiClient.getInstance().initService(url, moduleName, versionValue);

                versionView.setText("接口：" + versionValue);
                return true;
            });
            dialog.show();
        });
        // ------------------------------------------------------------------------------------------
        findCachedView(R.id.tv_url_default).setOnClickListener($ -> {
            // Writes the same defaults the getString calls fall back to, then rebuilds the client
            // and all three labels so they match storage.
            SharedPrefs.putString("url_domain", "https://server.example/");
            SharedPrefs.putString("url_module", "app/");
            SharedPrefs.putString("url_version", "v11/");

            PatrolApiClient.getInstance().initService("https://server.example/", "app/", "v11/");

            domainView.setText("域名：" + "https://server.example/");
            moduleView.setText("模块：" + "app/");
            versionView.setText("接口：" + "v11/");
        });
        // ------------------------------------------------------------------------------------------
    }
}
