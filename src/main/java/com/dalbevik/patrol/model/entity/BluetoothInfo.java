/*
 * Record of one Bluetooth device keyed by its mac string, with a last patrol time in milliseconds,
 * a battery value and a signal strength. Equality depends on mac alone.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class BluetoothInfo implements Serializable {
    public String mac;
    public long lastPatrolMillis;
    public int battery;
    public int rssi;

    public BluetoothInfo() {
        // mac starts as an empty string so a new record has a non-null key.
        mac = "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof BluetoothInfo)) return false;
        final BluetoothInfo other = (BluetoothInfo) obj;
        // Returns true only when this mac is non-null and equal to the other's mac; battery, rssi
        // and the patrol time are ignored.
        return !(mac == null || !mac.equals(other.mac));
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
