package com.pelvelio.zingmsg.domain;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * A Bluetooth device found by a printer search: its name, address and the device itself.
 */
public class BluetoothBean {
    public String mBluetoothName;
    public String mBluetoothAddress;
    public BluetoothDevice mBluetoothDevice;

    /**
     * Name and address as the page and the connection code read them: btName, btAddress.
     */
    public Map<String, String> getBTInfo() {
        // Builds a new map on each call; a field that is unset gives a null value.
        Map<String, String> info = new HashMap<>();
        info.put("btName", mBluetoothName);
        info.put("btAddress", mBluetoothAddress);
        return info;
    }
}
