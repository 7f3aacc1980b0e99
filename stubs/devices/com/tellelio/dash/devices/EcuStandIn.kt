// Stand-in for the Tellelio ECU on USB (a device, not rebuilt): a Robolectric shadow of
// UsbDeviceConnection. Bulk IN serves the JK02 frames of the values it is given and the replies of
// the Votol controller it bridges; bulk OUT takes `VOTOL:BYTES:<hex>` commands for that controller.
// Load it with @Config(shadows = [EcuStandIn::class]); attach() plugs the device in, unplug() pulls it.
package com.tellelio.dash.devices

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.UsbSerialClient
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@Implements(UsbDeviceConnection::class)
class EcuStandIn {
    private val inbound = LinkedBlockingQueue<ByteArray>()
    @Volatile private var plugged = true

    /**
     * Always succeeds, unlike the real call, which can return false.
     */
    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        open = this
        return true
    }

    @Implementation
    fun releaseInterface(intf: UsbInterface) = true

    /**
     * Ignores its arguments and reports length sent, even after unplug(); the real call can return
     * a negative on failure.
     */
    @Implementation
    fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) = length

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // A pulled device fails every transfer at once.
        if (!plugged) return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            val line = String(buffer, 0, length).trim()
            commands += line
            if (line.startsWith(VOTOL)) {
                val frame = line.removePrefix(VOTOL).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                controller?.answer(frame)?.forEach(inbound::put)
            }
            return length
        }
        // A timeout of 0 gives -1 at once here, where UsbDeviceConnection waits without limit.
        val chunk = inbound.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        chunk.copyInto(buffer)
        return chunk.size
    }

    companion object {
        private const val VOTOL = "VOTOL:BYTES:"
        @Volatile private var open: EcuStandIn? = null

        /** The controller behind the ECU; null when none is wired. */
        @Volatile var controller: VotolController? = VotolController(0x14)
        /** Every command line the app wrote to bulk OUT. */
        val commands = CopyOnWriteArrayList<String>()

        /** Serves a JK02 cell-info frame of [values] with [lamps] on the open connection. */
        fun serve(values: BmsData, lamps: Int = 0) = serveBytes(Jk02.cellInfo(values, lamps))

        fun serveBytes(bytes: ByteArray) = open!!.inbound.put(bytes)

        /** Plugs the ECU in (USB permission [granted] or not yet) and returns it. */
        fun attach(context: Context, granted: Boolean = true): UsbDevice {
            open = null
            commands.clear()
            val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            data.setEndpoints(arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            val config = UsbConfiguration(1, "ECU", 0, 50)
            config.setInterfaces(arrayOf(data))
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", UsbSerialClient.ESPRESSIF_VENDOR, 0x1001,
                0, 0, 0, "Espressif", "Tellelio ECU", "1.0", arrayOf(config), "ECU1", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String) = "ECU1"
                })
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, granted)
            return device
        }

        /** Pulls the ECU's cable: it leaves the device list and the open connection fails. */
        fun unplug(context: Context, device: UsbDevice) {
            shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
            open!!.plugged = false
        }
    }
}
