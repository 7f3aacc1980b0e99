/*
 * Runs one BLE session with a BMS from scan to disconnect, turning GATT callbacks into ordered
 * writes and decoded snapshots. start scans for the protocol's service, and the first result stops
 * the scan and opens GATT. Service discovery then loads the init commands into a queue, and each
 * descriptor or characteristic write completion sends the next one. Notifications are either
 * passed to VotolTransport, when a Tellelio link carries a Votol reply, or fed through the
 * protocol's decoder into the shared parser state. Status and data are posted to the main looper,
 * because GATT callbacks arrive on other threads.
 */
package com.tellelio.dash.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.tellelio.dash.votol.VotolTransport
import java.util.UUID

/**
 * BLE link to a BMS that speaks [protocol]: scans for its service, connects to the first device
 * found, enables notifications on its characteristic and writes its init commands in order; every
 * notification goes through the protocol's decoder. The Tellelio ECU also bridges the Votol
 * controller on the same characteristic.
 */
class BleBmsClient(
    private val ctx: Context,
    private val protocol: BmsProtocol,
    private val onStatus: (String) -> Unit,
    private val onData: (BmsData) -> Unit,
) {
    private val state = BmsParserState()
    /**
     * Every outgoing callback goes through this main-looper handler, so callers can update the UI
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Looked up on each use, because Android gives no scanner while Bluetooth is off.
     */
    private val scanner get() = ctx.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
    /**
     * Once this is non-null, later scan results are ignored.
     */
    private var gatt: BluetoothGatt? = null
    /** Writes to the characteristic; init commands still to be written wait in [pending]. */
    private var link: VotolBLE? = null
    /**
     * Init commands go out one at a time; the next is written only after the previous write
     * completes.
     */
    private val pending = ArrayDeque<ByteArray>()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (gatt != null) return
            scanner?.stopScan(this)
            status("BLE: connecting")
            gatt = result.device.connectGatt(ctx, false, gattCallback)
        }
    }

    fun start() {
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(protocol.serviceUuid)).build()
        // With Bluetooth off, this reports "BLE: off" and does not scan.
        val s = scanner ?: return status("BLE: off")
        status("BLE: scanning")
        s.startScan(listOf(filter), ScanSettings.Builder().build(), scanCallback)
    }

    fun stop() {
        scanner?.stopScan(scanCallback)
        gatt?.close()
        gatt = null
        VotolTransport.setBleClient(null)
    }

    private fun status(text: String) {
        handler.post { onStatus(text) }
    }

    private fun writeNext() {
        // Does nothing once the queue is empty, so later write completions, such as those from
        // Votol writes, send nothing.
        pending.removeFirstOrNull()?.let { link?.writeBytes(it) }
    }

    private fun onNotification(value: ByteArray) {
        // Only the length, the C0 14 start and the trailing 0x0D are checked here, not the XOR.
        val votolReply = value.size == 24 && value[0] == 0xC0.toByte() && value[1] == 0x14.toByte() && value[23] == 0x0D.toByte()
        // This bridge applies only to the Tellelio ECU; for a JK BMS, the same bytes go to the
        // decoder.
        if (protocol == TellelioProtocol && votolReply) VotolTransport.dispatchFrame(value)
        else if (protocol.feedData(value, state)) state.toBmsData().let { handler.post { onData(it) } }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                status("BLE: connected")
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                VotolTransport.setBleClient(null)
                // Keeps the last decoded values but marks them disconnected, so the dashboard
                // shows the final reading as offline.
                val last = state.toBmsData().copy(connected = false)
                handler.post {
                    onStatus("BLE: disconnected")
                    onData(last)
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val characteristic = g.getService(UUID.fromString(protocol.serviceUuid))
                ?.getCharacteristic(UUID.fromString(protocol.charUuid)) ?: return status("BLE: no service")
            link = VotolBLE(g, characteristic)
            // Only the Tellelio ECU bridges the Votol controller, so only its link is offered to
            // VotolTransport.
            if (protocol == TellelioProtocol) VotolTransport.setBleClient(link)
            pending.clear()
            // The queue is refilled on every discovery, so a rediscovery resends the whole init
            // sequence.
            pending.addAll(protocol.initCommands)
            // This enables delivery on the phone only; the CCCD write below makes the BMS actually
            // send notifications.
            g.setCharacteristicNotification(characteristic, true)
            val cccd = characteristic.getDescriptor(CCCD)
            val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            when {
                // Without a CCCD, no descriptor write will complete, so the first init command is
                // sent directly.
                cccd == null -> writeNext()
                Build.VERSION.SDK_INT >= 33 -> g.writeDescriptor(cccd, value)
                else -> g.writeDescriptor(cccd.also { it.value = value })
            }
        }

        // The CCCD write completing starts the init sequence. The status is not checked here or in
        // onCharacteristicWrite.
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = writeNext()

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = writeNext()

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            onNotification(value)

        // Android calls only one of these two overloads, depending on the API level, so both feed
        // the same handler.
        @Deprecated("Called below API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) =
            onNotification(c.value)
    }

    private companion object {
        /** The Client Characteristic Configuration descriptor that turns notifications on. */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
