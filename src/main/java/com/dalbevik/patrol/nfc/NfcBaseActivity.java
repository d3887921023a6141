/*
 * Base activity that passes tag serial numbers to subclasses through onTagRead, from one of two
 * sources chosen by whether the device has an NFC adapter. With an adapter, onResume enables
 * foreground dispatch so tag intents return to this activity through onNewIntent, where the tag ID
 * is hex-encoded; onPause disables it again. Without one, onResume registers a local broadcast
 * receiver for serial numbers and goes through the record-audio permission flow, and onPause
 * unregisters the receiver and stops AudioNfcService if startReceiverService started it.
 */
package com.dalbevik.patrol.nfc;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.test.R;

public abstract class NfcBaseActivity extends BaseActivity {

    protected abstract void onTagRead(String sn);

    /**
     * onConfirm is handed to PermissionDialogs together with the recording label.
     */
    void showRecordPermissionDialog(final permissions.dispatcher.PermissionRequest onConfirm) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.recording), onConfirm);
    }

    void suppressRecordPermissionPrompt() {
        // Clears the flag that onResume reads, so from then on the request there happens only if
        // RECORD_AUDIO is already granted.
        SharedPrefs.putBoolean("key_can_request_record_voice_for_nfc", false);
    }

    void disableRecordPermissionRequest() {
        // Writes the same key and value as suppressRecordPermissionPrompt.
        SharedPrefs.putBoolean("key_can_request_record_voice_for_nfc", false);
    }

    void startReceiverService() {
        startService(new Intent(context, AudioNfcService.class));
        // Tells onPause that it must stop the service.
        serviceStarted = true;
    }

    private boolean serviceStarted = false;
    private NfcAdapter nfcAdapter;
    /**
     * Registered only while resumed on devices without an NFC adapter; the nfc_tag_sn extra, which
     * is null if absent, goes straight to onTagRead.
     */
    private BroadcastReceiver tagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalbevik.nfc.tag.sn".equals(action)) {
                String sn = intent.getStringExtra("nfc_tag_sn");
                onTagRead(sn);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the device has no NFC hardware, which selects the broadcast path in onResume
        // and onPause.
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tag intents arrive here because the dispatch PendingIntent targets this activity with
        // FLAG_ACTIVITY_SINGLE_TOP.
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case NfcAdapter.ACTION_NDEF_DISCOVERED:
            case NfcAdapter.ACTION_TECH_DISCOVERED:
            case NfcAdapter.ACTION_TAG_DISCOVERED:
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                byte[] tagId = tag.getId();
                // The serial is the tag ID bytes as a hex string; an empty result is ignored.
                String sn = HexUtils.toHex(tagId);
                if (TextUtils.isEmpty(sn)) {
                    return;
                }
                onTagRead(sn);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the receiver and service are torn down only on the no-adapter path.
        // With an adapter, foreground dispatch is turned off while NFC is enabled, since Android
        // requires it to be disabled before the activity pauses.
        if (nfcAdapter == null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(tagReceiver);
            if (serviceStarted) {
                Intent intent = new Intent(context, AudioNfcService.class);
                stopService(intent);
                serviceStarted = false;
            }
        } else if (nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to RecordAudioPermissions after the base class has handled it.
        RecordAudioPermissions.onRecordAudioResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter == null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(tagReceiver,
                    new IntentFilter("com.dalbevik.nfc.tag.sn"));
            // 判断录音权限
            boolean alreadyGrantPermission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // The request is made when the stored flag still has its default of true, or when the
            // permission is already granted.
            if (SharedPrefs.getBoolean("key_can_request_record_voice_for_nfc", true) || alreadyGrantPermission) {
                RecordAudioPermissions.requestRecordAudio(this);
            }
            return;
        }
        if (!nfcAdapter.isEnabled()) {
            return;
        }
        // Dispatches to this activity's own class with SINGLE_TOP, so a tag is delivered to the
        // running instance through onNewIntent.
        Intent intent = new Intent(context, this.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        // Each tech list below holds a single entry. Android matches a tag that supports all techs
        // of any one list, so a tag with any listed tech is dispatched.
        IntentFilter[] intentFilters = new IntentFilter[]{
                intentFilter, tech, tag
        };

        // 新建TECH LISTS，表示要监视的TECH是哪些，构建意图的时候要用到！
        String[][] techList = new String[][]{
                new String[]{IsoDep.class.getName()},
                new String[]{NfcA.class.getName()},
                new String[]{NfcB.class.getName()},
                new String[]{NfcF.class.getName()},
                new String[]{NfcV.class.getName()},
                new String[]{Ndef.class.getName()},
                new String[]{NdefFormatable.class.getName()},
                new String[]{MifareUltralight.class.getName()},
                new String[]{MifareClassic.class.getName()}
        };
        // 启用检查NFC
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techList);
    }

}
