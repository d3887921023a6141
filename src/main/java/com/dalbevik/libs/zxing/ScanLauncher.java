/*
 * Chooses and starts one of four scan screens, keyed by the integer stored under
 * qr_code_scan_ui_type in SharedPrefs. The start methods read that value and start the matching
 * activity for result with request code 1818, passing the pick-file flag through KEY_PICK_FILE.
 * showScanUiChooser lets the user change the stored value. One shared instance is reached through
 * getInstance.
 */
package com.dalbevik.libs.zxing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.SharedPrefs;

import app.res.StringResources;

import java.util.ArrayList;

public class ScanLauncher {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile ScanLauncher sInstance;
    private static final Object sLock = new Object();
    /**
     * Refreshed from prefs at the start of each launch and read only by the start methods;
     * getScanUiType does not consult it.
     */
    private int scanUiType = 0;

    private ScanLauncher() {
    }

    public static ScanLauncher getInstance() {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new ScanLauncher();
                }
            }
        }
        return sInstance;
    }

    // 1: CaptureImplActivity, 2: CaptureActivity, 3: DecodeImageActivity, otherwise ScanKitImplActivity
    public void startScanFromActivity(Activity activity, boolean pickFile) {
        // Read afresh on every call, so a choice made in the chooser applies to the next launch;
        // an unset pref gives 0.
        this.scanUiType = SharedPrefs.getInt("qr_code_scan_ui_type", 0);
        if (scanUiType == 1) {
            Intent intent = new Intent(activity, CaptureImplActivity.class);
            intent.putExtra(DecodeImageActivity.KEY_PICK_FILE, pickFile);
            activity.startActivityForResult(intent, 1818);
        } else if (scanUiType == 2) {
            Intent intent = new Intent(activity, CaptureActivity.class);
            intent.putExtra(DecodeImageActivity.KEY_PICK_FILE, pickFile);
            activity.startActivityForResult(intent, 1818);
        } else if (scanUiType == 3) {
            Intent intent = new Intent(activity, DecodeImageActivity.class);
            intent.putExtra(DecodeImageActivity.KEY_PICK_FILE, pickFile);
            activity.startActivityForResult(intent, 1818);
        } else {
            Intent intent = new Intent(activity, ScanKitImplActivity.class);
            intent.putExtra(DecodeImageActivity.KEY_PICK_FILE, pickFile);
            activity.startActivityForResult(intent, 1818);
        }
    }

    /**
     * Starts through the fragment so the result reaches the fragment's onActivityResult; a
     * detached fragment with no activity returns without starting anything.
     */
    public void startScanFromFragment(Fragment fragment, boolean pickFile) {
        this.scanUiType = SharedPrefs.getInt("qr_code_scan_ui_type", 0);
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        if (scanUiType == 1) {
            Intent intent = new Intent(activity, CaptureImplActivity.class);
            intent.putExtra(DecodeImageActivity.KEY_PICK_FILE, pickFile);
            fragment.startActivityForResult(intent, 1818);
        } else if (scanUiType == 2) {
            Intent intent = new Intent(activity, CaptureActivity.class);
            intent.putExtra(DecodeImageActivity.KEY_PICK_FILE, pickFile);
            fragment.startActivityForResult(intent, 1818);
        } else if (scanUiType == 3) {
            Intent intent = new Intent(activity, DecodeImageActivity.class);
            intent.putExtra(DecodeImageActivity.KEY_PICK_FILE, pickFile);
            fragment.startActivityForResult(intent, 1818);
        } else {
            Intent intent = new Intent(activity, ScanKitImplActivity.class);
            intent.putExtra(DecodeImageActivity.KEY_PICK_FILE, pickFile);
            fragment.startActivityForResult(intent, 1818);
        }
    }

    public void showScanUiChooser(Context context) {
        ArrayList<String> items = new ArrayList();
        items.add(context.getString(StringResources.scan_ui_default));
        items.add(context.getString(StringResources.scan_ui_first));
        items.add(context.getString(StringResources.scan_ui_second));
        items.add(context.getString(StringResources.scan_ui_third));
        ArrayList<String> selectItems = new ArrayList();
        // getScanUiType defaults to -1, which falls into the != 3 branch and preselects item 0,
        // matching the ScanKitImplActivity choice the start methods make for an unset value; a
        // stored 2, for example, preselects items.get(2).
        int scanUiType = ScanLauncher.getInstance().getScanUiType();
        if (scanUiType == 0) {
            selectItems.add(items.get(0));
        } else if (scanUiType == 1) {
            selectItems.add(items.get(1));
        } else if (scanUiType == 2) {
            selectItems.add(items.get(2));
        } else if (scanUiType != 3) {
            selectItems.add(items.get(0));
        } else {
            selectItems.add(items.get(3));
        }
        MultiChoiceDialog<String> dialog = new MultiChoiceDialog<String>(context);
        dialog.setSingleChoice();
        dialog.setTitleText(context.getString(StringResources.please_select_one_way_to_scan));
        dialog.setItems(items);
        dialog.setSelectedItems(selectItems);
        dialog.setOnSelectedChangedListener(new MultiChoiceDialog.ItemSelectListener<String>(){

            // The tapped position is stored directly as the type, so item order must match the
            // start methods: 0 ScanKitImplActivity, 1 CaptureImplActivity, 2 CaptureActivity, 3
            // DecodeImageActivity. Returning true always allows the choice.
            @Override
            public boolean canSelect(MultiChoiceDialog<String> dialog, int position){
                ScanLauncher.getInstance().setScanUiType(position);
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Reads the stored value with a default of -1, unlike the start methods' default of 0.
     */
    public int getScanUiType() {
        return SharedPrefs.getInt("qr_code_scan_ui_type", -1);
    }

    public void setScanUiType(int type) {
        SharedPrefs.putInt("qr_code_scan_ui_type", type);
    }
}
