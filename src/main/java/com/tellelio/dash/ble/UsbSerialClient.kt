package com.tellelio.dash.ble

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * USB CDC-ACM serial reader.
 *
 * Reads the bulk-IN stream and extracts two kinds of frames:
 *   - BMS pack frames: [0x55 0xAA 0xEB 0x90] ... [sum], 300 B per frame
 *   - Votol frames:    [0xC0 0x14] ... [0x0D], 24 B per frame
 *
 * BMS frames are passed to [onFrame], Votol frames to [onVotolFrame].
 */
class UsbSerialClient(
    private val ctx: Context,
    private val device: UsbDevice,
    private val onStatus: (String) -> Unit,
    private val onFrame: (ByteArray) -> Unit,
    private val onVotolFrame: ((ByteArray) -> Unit)? = null,
) {
    private val mgr by lazy { ctx.getSystemService(Context.USB_SERVICE) as UsbManager }
    @Volatile private var running = false
    private var bulkIn: UsbEndpoint? = null
    private var bulkOut: UsbEndpoint? = null
    private var connection: UsbDeviceConnection? = null
    private var iface: UsbInterface? = null
    private var readerThread: Thread? = null
    private val handler = Handler(Looper.getMainLooper())

    /** Writes [command] followed by a newline to the bulk OUT endpoint.
     *  Returns true if the transfer did not report an error.
     */
    fun writeCommand(command: String): Boolean {
        val c = connection ?: return false
        val out = bulkOut ?: return false
        val payload = (command + "\n").toByteArray(Charsets.UTF_8)
        return try {
            val n = c.bulkTransfer(out, payload, payload.size, 500)
            if (n < 0) Log.w(TAG, "writeCommand bulkTransfer returned $n")
            n >= 0
        } catch (e: Throwable) {
            Log.w(TAG, "writeCommand failed: ${e.message}")
            false
        }
    }

    /**
     * Handles the single permission broadcast and unregisters itself either way, so a later
     * request must register it again.
     */
    private val permReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (intent.action == ACTION_USB_PERMISSION) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.i(TAG, "USB permission granted")
                    openAndRead()
                } else {
                    Log.w(TAG, "USB permission denied")
                    handler.post { onStatus("USB perm denied") }
                }
                // Unregistering twice throws, which is swallowed here.
                try { ctx.unregisterReceiver(this) } catch (_: Exception) {}
            }
        }
    }

    fun start() {
        if (mgr.hasPermission(device)) {
            openAndRead()
            return
        }
        // Ask for permission only once; the flag is stored in prefs, so later
        // starts skip the system dialog.
        val prefs = ctx.getSharedPreferences("tellelio_dash", Context.MODE_PRIVATE)
        // Once the flag is set, a missing permission is never requested again; the user has to
        // replug so the system grants it on attach.
        if (prefs.getBoolean("asked_usb_perm_once", false)) {
            Log.i(TAG, "USB permission not granted — already asked once, skipping popup")
            handler.post { onStatus("USB: replug to grant") }
            return
        }
        prefs.edit().putBoolean("asked_usb_perm_once", true).apply()
        Log.i(TAG, "Requesting USB permission for ${device.deviceName}")
        handler.post { onStatus("USB: request perm") }
        // API 31 and above require an explicit mutability flag on a PendingIntent. It must be
        // mutable, since the system fills in the granted extra; a mutable one must be explicit, so
        // the intent names this package.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(
            ctx, 0, Intent(ACTION_USB_PERMISSION).setPackage(ctx.packageName),
            flags
        )
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // API 33 and above require an export flag; not exported keeps other apps from sending this
        // action.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(permReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(permReceiver, filter)
        }
        mgr.requestPermission(device, pi)
    }

    fun stop() {
        running = false
        // A permission answer still pending must not open the device on a stopped client.
        try { ctx.unregisterReceiver(permReceiver) } catch (_: Exception) {}
        // Clear the shared reference so nobody writes to a closed connection.
        if (current === this) current = null
        // Release the USB-active flag in the renderer.
        com.tellelio.dash.render.DashboardRenderer.setUsbModeActive(false)
        // Interrupting does not stop a blocked bulkTransfer; the loop also ends on the running
        // flag or on an error once the connection closes.
        try { readerThread?.interrupt() } catch (_: Exception) {}
        readerThread = null
        try { iface?.let { connection?.releaseInterface(it) } } catch (_: Exception) {}
        try { connection?.close() } catch (_: Exception) {}
        connection = null
        iface = null
        bulkIn = null
        bulkOut = null
        handler.post { onStatus("USB: stopped") }
    }

    @Suppress("LongMethod")
    private fun openAndRead() {
        // Prefer a CDC data (0x0A) or vendor-specific (0xFF) interface.
        var iface: UsbInterface? = null
        for (i in 0 until device.interfaceCount) {
            val candidate = device.getInterface(i)
            val cls = candidate.interfaceClass
            if (cls == UsbConstants.USB_CLASS_CDC_DATA ||
                cls == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                iface = candidate
                Log.i(TAG, "Using interface $i class=0x${cls.toString(16)} endpoints=${iface.endpointCount}")
                break
            }
        }
        // Only a device with at least two interfaces gets the index-1 fallback; a single non-data
        // interface is rejected.
        if (iface == null && device.interfaceCount >= 2) {
            // Last resort : just take interface #1 (typical CDC-ACM layout
            // is iface 0 = comm + iface 1 = data).
            iface = device.getInterface(1)
            Log.w(TAG, "No CDC_DATA interface found — falling back to interface 1")
        }
        if (iface == null) {
            Log.e(TAG, "No usable interface on device")
            handler.post { onStatus("USB: no iface") }
            return
        }
        for (i in 0 until iface.endpointCount) {
            val ep = iface.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // If several bulk endpoints share a direction, the last one found wins.
                if (ep.direction == UsbConstants.USB_DIR_IN) bulkIn = ep
                else if (ep.direction == UsbConstants.USB_DIR_OUT) bulkOut = ep
            }
        }
        if (bulkIn == null) {
            Log.e(TAG, "No bulk IN endpoint")
            handler.post { onStatus("USB: no IN ep") }
            return
        }
        val conn = mgr.openDevice(device)
        if (conn == null) {
            Log.e(TAG, "openDevice returned null")
            handler.post { onStatus("USB: open fail") }
            return
        }
        // The second argument forces a kernel driver off the interface so it can be claimed.
        if (!conn.claimInterface(iface, true)) {
            Log.e(TAG, "claimInterface failed")
            handler.post { onStatus("USB: claim fail") }
            conn.close()
            return
        }
        connection = conn
        this.iface = iface
        // Set baud / 8N1 via CDC ACM SET_LINE_CODING + SET_CONTROL_LINE_STATE
        // (best-effort).
        try {
            // Line coding is 7 bytes: 4-byte little-endian rate (0x0001C200 = 115200), 1 stop bit,
            // no parity, 8 data bits.
            val baud = byteArrayOf(
                0x00, 0xC2.toByte(), 0x01, 0x00, // 115200 LSB-first
                0x00, 0x00, 0x08
            )
            // Request type 0x21 is class request to interface; 0x20 is SET_LINE_CODING, 0x22
            // SET_CONTROL_LINE_STATE with value 3 raising DTR and RTS.
            conn.controlTransfer(0x21, 0x20, 0x0000, 0, baud, baud.size, 200)
            conn.controlTransfer(0x21, 0x22, 0x0003, 0, null, 0, 200) // DTR+RTS
        } catch (e: Exception) {
            Log.w(TAG, "CDC control transfer failed (non-fatal)", e)
        }
        Log.i(TAG, "USB Serial connected. Starting reader thread.")
        // Tell the renderer that USB is the active source.
        com.tellelio.dash.render.DashboardRenderer.setUsbModeActive(true)
        // current is set only after the interface is claimed, so writeCommand via current never
        // sees a half-open client.
        current = this
        handler.post { onStatus("USB: connected") }
        // running is set before the thread starts so readLoop does not exit on its first check.
        running = true
        readerThread = kotlin.concurrent.thread(name = "UsbSerialReader") { readLoop() }
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun readLoop() {
        // Two parallel detectors over a ring buffer:
        //   - BMS pack frame   : [0x55 0xAA 0xEB 0x90] + payload + 1B sum
        //                       = 300 B total. The last byte must equal the
        //                       low byte of the sum of the first 299 bytes.
        //   - Votol CAN frame  : [0xC0 0x14] ... [0x0D] = 24 B.
        //                       Detect via start bytes + 0x0D end marker.
        //
        // Bytes that don't start a valid frame are skipped one at a time.
        val ep = bulkIn ?: return
        val conn = connection ?: return
        val READ_BUF = 2048
        val buf = ByteArray(READ_BUF)
        val RING_SIZE = 4096
        val ring = ByteArray(RING_SIZE)
        var fill = 0
        var bmsFrames = 0
        var votolFrames = 0
        var lastReport = System.currentTimeMillis()
        var consecutiveErrors = 0
        try {
            while (running) {
                val asked = System.currentTimeMillis()
                val n = conn.bulkTransfer(ep, buf, READ_BUF, 1000)
                // A read timeout with no data also returns -1, but only after the 1 s timeout; a
                // failure sooner than half of it is a link error (device gone, transfer failed).
                if (n < 0 && System.currentTimeMillis() - asked < 500) {
                    consecutiveErrors++
                    Log.w(TAG, "bulkTransfer error n=$n (consecutive=$consecutiveErrors)")
                    // Three consecutive failures with 50 ms pauses end the reader; the connection
                    // itself stays open until stop().
                    if (consecutiveErrors >= 3) {
                        // Give up after repeated errors instead of retrying forever.
                        Log.e(TAG, "bulkTransfer keeps failing — closing USB reader")
                        running = false
                        com.tellelio.dash.render.DashboardRenderer.setUsbModeActive(false)
                        handler.post { try { onStatus("USB: link lost (err $n)") } catch (_: Throwable) {} }
                        break
                    }
                    Thread.sleep(50)
                    continue
                }
                consecutiveErrors = 0
                if (n > 0) {
                    // Copy incoming chunk into ring buffer (drop oldest if full)
                    if (n >= RING_SIZE) {
                        val tail = n - RING_SIZE
                        System.arraycopy(buf, tail, ring, 0, RING_SIZE)
                        fill = RING_SIZE
                    } else if (fill + n > RING_SIZE) {
                        // Example: fill 3000, n 2000 drops the oldest 904 bytes, keeps 2096, and
                        // fill becomes 4096.
                        val drop = (fill + n - RING_SIZE)
                        val keep = fill - drop
                        System.arraycopy(ring, drop, ring, 0, keep)
                        System.arraycopy(buf, 0, ring, keep, n)
                        fill = keep + n
                    } else {
                        System.arraycopy(buf, 0, ring, fill, n)
                        fill += n
                    }
                    // Sliding window : look for valid frames
                    var i = 0
                    // Frames are consumed greedily from the front; a frame found at offset i skips
                    // its bytes, so overlapping matches are never reported twice.
                    while (i < fill) {
                        // Try BMS pack frame : PREAMBLE at i, then payload, then sum
                        if (ring[i] == PREAMBLE[0] &&
                            fill - i >= FRAME_SIZE &&
                            ring[i+1] == PREAMBLE[1] &&
                            ring[i+2] == PREAMBLE[2] &&
                            ring[i+3] == PREAMBLE[3]) {
                            // checksum: sum of the first 299 bytes mod 256 == last byte
                            var sum = 0
                            for (k in 0 until FRAME_SIZE - 1) {
                                sum += ring[i + k].toInt() and 0xFF
                            }
                            val expSum = ring[i + FRAME_SIZE - 1].toInt() and 0xFF
                            // A checksum mismatch falls through to the Votol test and then
                            // advances one byte, so a false preamble cannot swallow 300 bytes.
                            if ((sum and 0xFF) == expSum) {
                                val frame = ByteArray(FRAME_SIZE)
                                System.arraycopy(ring, i, frame, 0, FRAME_SIZE)
                                try {
                                    onFrame(frame)
                                } catch (t: Throwable) {
                                    Log.e(TAG, "onFrame BMS callback threw", t)
                                }
                                bmsFrames++
                                i += FRAME_SIZE
                                continue
                            }
                        }
                        // Try Votol CAN frame : 0xC0 0x14 ... 0x0D at offset 23
                        if (ring[i] == 0xC0.toByte() &&
                            fill - i >= 24 &&
                            ring[i+1] == 0x14.toByte() &&
                            ring[i+23] == 0x0D.toByte()) {
                            val frame = ByteArray(24)
                            System.arraycopy(ring, i, frame, 0, 24)
                            try {
                                onVotolFrame?.invoke(frame)
                            } catch (t: Throwable) {
                                Log.e(TAG, "onVotolFrame callback threw", t)
                            }
                            votolFrames++
                            i += 24
                            continue
                        }
                        // No frame at this offset — slide by 1 byte
                        i++
                        if (i > fill - FRAME_SIZE) {
                            // Not enough bytes left for a full BMS frame: keep the
                            // tail from the next possible frame start.
                            for (k in i until fill) {
                                // The tail is cut back to the first byte that could begin either
                                // frame; if none is found, i stays put and everything before it is
                                // dropped.
                                val b1 = ring[k]
                                if (b1 == PREAMBLE[0] || b1 == 0xC0.toByte()) {
                                    i = k
                                    break
                                }
                            }
                            break
                        }
                    }
                    // Drop the bytes we've already inspected (keep enough tail for partial frames)
                    if (i > 0) {
                        System.arraycopy(ring, i, ring, 0, fill - i)
                        fill -= i
                    }
                }
                val now = System.currentTimeMillis()
                // The report is checked once per loop, so with 1 s read timeouts it fires at most
                // about once a second after 5 s have passed.
                if (now - lastReport > 5000) {
                    // Periodic frame counters for the status line.
                    handler.post {
                        // The counters are captured when the lambda runs on the main thread, not
                        // when it is posted.
                        try { onStatus("USB: BMS=$bmsFrames Votol=$votolFrames") } catch (_: Throwable) {}
                    }
                    lastReport = now
                }
            }
        } catch (t: Throwable) {
            // Any throwable, including the interruption of Thread.sleep, ends the reader and
            // clears the USB mode flag.
            Log.e(TAG, "Reader thread CRASH — restart needed", t)
            running = false
            com.tellelio.dash.render.DashboardRenderer.setUsbModeActive(false)
            handler.post { try { onStatus("USB: crashed") } catch (_: Throwable) {} }
        }
        Log.i(TAG, "Reader thread exiting (bmsFrames=$bmsFrames votolFrames=$votolFrames)")
    }

    companion object {
        private const val TAG = "UsbSerialClient"
        private const val ACTION_USB_PERMISSION = "com.tellelio.dash.USB_PERMISSION"
        // Total BMS pack frame on the wire (preamble + payload + sum).
        private const val FRAME_SIZE = 300
        /**
         * Written 0x55 0xAA 0xEB 0x90, this is the byte-swapped form of the AA 55 90 EB command
         * header.
         */
        private val PREAMBLE = byteArrayOf(0x55.toByte(), 0xAA.toByte(), 0xEB.toByte(), 0x90.toByte())
        const val ESPRESSIF_VENDOR = 0x303A

        /** Currently connected client, if any. */
        @Volatile var current: UsbSerialClient? = null
            /**
             * Only this class assigns current; callers read it to reach the active connection.
             */
            private set
    }
}
