package com.tellelio.dash.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.os.Build

/** BLE link to the Votol controller: frames go to [characteristic] of an open [gatt]. */
class VotolBLE(
    private val gatt: BluetoothGatt,
    private val characteristic: BluetoothGattCharacteristic,
) {
    /** Writes one frame; true when the stack accepted the write. */
    @Suppress("DEPRECATION")
    fun writeBytes(frame: ByteArray): Boolean =
        if (Build.VERSION.SDK_INT >= 33) {
            // Uses the characteristic's own write type; success here means the stack accepted the
            // write.
            gatt.writeCharacteristic(characteristic, frame, characteristic.writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            // Below API 33 the value is set on the shared characteristic object before writing.
            characteristic.value = frame
            gatt.writeCharacteristic(characteristic)
        }
}
