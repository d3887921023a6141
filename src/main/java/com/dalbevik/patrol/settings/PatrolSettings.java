package com.dalbevik.patrol.settings;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dalbevik.libs.utils.AppInitializer;
import com.dalbevik.patrol.model.entity.OrgConfigInfo;
import com.dalbevik.patrol.store.OrganizationDao;

import java.util.ArrayList;

/**
 * Patrol options of one organization, cached as the org's configurations (key/value pairs under
 * the server's setting names) in the organization table. Switches are "1" for on; a key the org
 * does not have yet reads as off or as the default number.
 */
public class PatrolSettings {

    private static String getSetting(long orgId, String key) {
        for (OrgConfigInfo config : OrganizationDao.getConfigurations(orgId)) {
            if (key.equals(config.key)) {
                return config.value;
            }
        }
        return "";
    }

    /**
     * Replaces the value of key, or adds the key when the org does not have it yet.
     */
    public static void putSetting(long orgId, String key, String value) {
        ArrayList<OrgConfigInfo> configurations = OrganizationDao.getConfigurations(orgId);
        OrgConfigInfo found = null;
        for (OrgConfigInfo config : configurations) {
            if (key.equals(config.key)) {
                found = config;
                break;
            }
        }
        if (found == null) {
            found = new OrgConfigInfo();
            found.key = key;
            configurations.add(found);
        }
        found.value = value;
        OrganizationDao.saveConfigurations(orgId, configurations);
    }

    private static boolean getSwitch(long orgId, String key) {
        return "1".equals(getSetting(orgId, key));
    }

    private static void putSwitch(long orgId, String key, boolean on) {
        putSetting(orgId, key, on ? "1" : "0");
    }

    private static int getNumber(long orgId, String key, int defaultValue) {
        String value = getSetting(orgId, key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isPatrolScene(long orgId) {
        return getSwitch(orgId, "patrol_scene");
    }

    public static boolean isSelectFromAlbum(long orgId) {
        return getSwitch(orgId, "patrol_choose_photo");
    }

    public static void setSelectFromAlbum(long orgId, boolean on) {
        putSwitch(orgId, "patrol_choose_photo", on);
    }

    public static boolean isPatrolPosition(long orgId) {
        return getSwitch(orgId, "patrol_position");
    }

    public static void setPatrolPosition(long orgId, boolean on) {
        putSwitch(orgId, "patrol_position", on);
    }

    public static boolean isPublicData(long orgId) {
        return getSwitch(orgId, "public_data");
    }

    public static void setPublicData(long orgId, boolean on) {
        putSwitch(orgId, "public_data", on);
    }

    public static boolean isProblemCloseByAdmin(long orgId) {
        return getSwitch(orgId, "problem_close_by_administrator");
    }

    public static void setProblemCloseByAdmin(long orgId, boolean on) {
        putSwitch(orgId, "problem_close_by_administrator", on);
    }

    public static boolean isPatrolDefault(long orgId) {
        return getSwitch(orgId, "patrol_default");
    }

    public static void setPatrolDefault(long orgId, boolean on) {
        putSwitch(orgId, "patrol_default", on);
    }

    /**
     * Check-in radius in metres; 100 when the org has none.
     */
    public static int getPositionTolerance(long orgId) {
        return getNumber(orgId, "patrol_position_tolerance", 100);
    }

    public static void setPositionTolerance(long orgId, int metres) {
        putSetting(orgId, "patrol_position_tolerance", "" + metres);
    }

    /**
     * Least time between two patrols in minutes; 0 (no limit) when the org has none.
     */
    public static int getPatrolInterval(long orgId) {
        return getNumber(orgId, "patrol_interval", 0);
    }

    /**
     * Bluetooth signal needed to check in; -30 (about 10 cm) when the org has none.
     */
    public static int getBluetoothRssi(long orgId) {
        return getNumber(orgId, "patrol_bluetooth_rssi", -30);
    }

    public static void setBluetoothRssi(long orgId, int rssi) {
        putSetting(orgId, "patrol_bluetooth_rssi", "" + rssi);
    }

    /**
     * Bluetooth check-in needs Bluetooth LE on this device.
     */
    public static boolean supportsBluetooth() {
        return AppInitializer.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
