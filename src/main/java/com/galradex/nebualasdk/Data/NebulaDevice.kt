/*
 * Wraps a Bluetooth device together with a non-empty display name and makes the pair Parcelable so
 * it can be passed between Android components. The device is written to the parcel first and the
 * name second, and the parcel constructor reads them back in that same order. uuid is not written
 * to the parcel, so it is null after unparcelling.
 */
package com.galradex.nebualasdk.Data

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

class NebulaDevice : Parcelable {

    /**
     * Stays null only with the no-argument constructor, and then the device getter throws a
     * NullPointerException.
     */
    private var _device: BluetoothDevice? = null;
    private var _deviceName: String = "";
    var uuid: UUID? = null;
    constructor()
    {

    }

    constructor(device: BluetoothDevice)
    {
        if (device.name == "") throw Exception("Device name cannot be empty.");
        _deviceName = device.name;
        _device = device;
    }

    constructor(device: BluetoothDevice, altName: String)
    {
        // Throws only when both names are empty; for example, a device reporting "" with altName
        // "Tool" gets the name "Tool".
        if (altName == "" && device.name.isNullOrEmpty()) throw Exception("Device name cannot be empty.");
        // The alternative name is used only when the device reports no name or an empty name.
        if (device.name.isNullOrEmpty())
            _deviceName = altName
        else _deviceName = device.name;

        _device = device;
    }

    constructor(parcel: Parcel) : this() {
        _device = parcel.readParcelable(BluetoothDevice::class.java.classLoader);
        // The non-null assertion holds because writeToParcel always writes _deviceName, which is
        // never null.
        _deviceName = parcel.readString()!!
    }

    companion object CREATOR : Parcelable.Creator<NebulaDevice> {
        override fun createFromParcel(parcel: Parcel): NebulaDevice {
            return NebulaDevice(parcel)
        }

        override fun newArray(size: Int): Array<NebulaDevice?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(_device, flags)
        parcel.writeString(_deviceName)
    }

    override fun describeContents(): Int {
        return 0;
    }

    val device : BluetoothDevice
    get()
    {
        return _device!!;
    }

    val deviceName : String
    get()
    {
        return _deviceName;
    }

    /**
     * Returns only the name, so the device shows as its name wherever it is turned into text.
     */
    override fun toString(): String {
        return _deviceName;
    }
}
