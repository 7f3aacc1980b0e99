// Stand-in for a BMS on BLE (a JK BMS or the Tellelio ECU; a device, not rebuilt), on Robolectric's
// Bluetooth shadows: it advertises the protocol's service, serves it on the GATT that the app opens,
// records what the app writes to it and notifies JK02 frames in 20-byte chunks. It extends the stock
// BluetoothGatt shadow to record the writes: load it with @Config(shadows = [BleBms::class]).
package com.tellelio.dash.devices

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.BmsProtocol
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@Implements(BluetoothGatt::class)
class BleBms : ShadowBluetoothGatt() {

    /**
     * Only the three-argument write from API 33 is recorded. Writes through the older one-argument
     * form do not reach [written].
     */
    @Implementation(minSdk = 33)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        written += value.copyOf()
        return super.writeCharacteristic(characteristic, value, writeType)
    }

    companion object {
        /** Every value the app wrote to the characteristic, in order. */
        val written = CopyOnWriteArrayList<ByteArray>()
        private lateinit var device: BluetoothDevice
        private lateinit var gatt: BluetoothGatt
        private lateinit var characteristic: BluetoothGattCharacteristic

        /** Advertises [protocol]'s service; the GATT the app opens serves it and connects. */
        fun advertise(context: Context, protocol: BmsProtocol) {
            written.clear()
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            shadowOf(adapter).setEnabled(true)
            device = adapter.getRemoteDevice("C8:47:8C:00:00:01")
            characteristic = BluetoothGattCharacteristic(UUID.fromString(protocol.charUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE)
            characteristic.addDescriptor(BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
            val service = BluetoothGattService(UUID.fromString(protocol.serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(characteristic)
            shadowOf(device).setGattConnectionInterceptor { opened ->
                gatt = opened
                shadowOf(opened).addDiscoverableService(service)
                shadowOf(opened).allowCharacteristicNotification(characteristic)
                Handler(Looper.getMainLooper()).post {
                    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
                }
            }
            // Advertising data: flags, and the service in the complete list of 16-bit service UUIDs.
            val uuid16 = (UUID.fromString(protocol.serviceUuid).mostSignificantBits shr 32).toInt()
            // shr 32 keeps the first eight hex digits, 0000xxxx for a 16-bit UUID. The low byte is
            // sent first.
            val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 3, 3, uuid16.toByte(), (uuid16 shr 8).toByte()))
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -60, 0L))
        }

        fun notify(value: ByteArray) = shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)

        /** Notifies a JK02 cell-info frame of [values] in 20-byte chunks. */
        fun notifyFrame(values: BmsData) = Jk02.cellInfo(values).toList().chunked(20).forEach { notify(it.toByteArray()) }

        fun disconnect() = shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    }
}
