package com.tellelio.dash.votol

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tellelio.dash.ble.UsbSerialClient
import com.tellelio.dash.ble.VotolBLE

/**
 * Transport abstraction for Votol controller communication.
 *
 * Wraps over either BLE ([VotolBLE]) or USB-serial ([UsbSerialClient]) so
 * VotolProfile callers don't care which is attached:
 *   - write(bytes) to the controller
 *   - addFrameListener{} for incoming frames
 *   - helpers to fire LDGET and collect the 7 baseline packets
 *   - helpers to write 7 PARAW frames sequentially
 */
object VotolTransport {

    private const val TAG = "VotolTransport"

    /** Listeners fed every Votol frame from whichever transport is active. */
    private val listeners = mutableListOf<(ByteArray) -> Unit>()
    private val listenerLock = Any()

    /**
     * Active BLE client. Both clients can be null when no Votol is
     * connected. Volatile because it may be set from another thread.
     */
    @Volatile private var bleClient: VotolBLE? = null

    /**
     * Active USB client. Frames are sent over it as `VOTOL:BYTES:` commands
     * (see [write]).
     */
    @Volatile private var usbClient: UsbSerialClient? = null

    fun addFrameListener(l: (ByteArray) -> Unit) {
        synchronized(listenerLock) { listeners += l }
    }

    fun removeFrameListener(l: (ByteArray) -> Unit) {
        synchronized(listenerLock) { listeners -= l }
    }

    fun dispatchFrame(frame: ByteArray) {
        // Snapshot under the lock so listeners can add or remove themselves while being called
        // without a concurrent-modification error.
        val snap: List<(ByteArray) -> Unit> = synchronized(listenerLock) {
            listeners.toList()
        }
        for (l in snap) {
            // One failing listener must not stop the others from receiving the frame.
            try { l(frame) } catch (t: Throwable) { Log.w(TAG, "listener threw", t) }
        }
    }

    /** True if any transport is currently available. */
    fun isAvailable(): Boolean = bleClient != null || usbClient != null

    /**
     * Write a single raw frame. Routes through the active transport:
     * - USB → `VOTOL:BYTES:` followed by the frame as uppercase hex
     * - BLE → `writeBytes`
     */
    fun write(frame: ByteArray): Boolean {
        // USB wins when both clients are set; BLE is used only when no USB client is attached.
        usbClient?.let {
            // Masks to 0..255 so negative bytes format as two hex digits, e.g. -1 becomes "FF"
            // rather than a sign-extended value.
            val hex = frame.joinToString("") { b -> "%02X".format(b.toInt() and 0xFF) }
            val ok = it.writeCommand("VOTOL:BYTES:$hex")
            if (!ok) Log.w(TAG, "USB VOTOL:BYTES write failed (${frame.size}B)")
            return ok
        }
        bleClient?.let {
            val ok = it.writeBytes(frame)
            if (!ok) Log.w(TAG, "BLE Votol write failed (${frame.size}B)")
            return ok
        }
        Log.w(TAG, "no transport — dropping ${frame.size}B write")
        return false
    }

    // ── LDGET baseline capture ────────────────────────────────────────

    /**
     * Fire LDGET() and collect the 7 response packets within [timeoutMs].
     * Calls [onDone] with the packets in idx order, or null on timeout or
     * when no transport is available.
     *
     * Each call registers its own listener filtering on
     * `isLdgetResponse(frame) && isValidResponse(frame)`; it is
     * deregistered when the timeout fires.
     */
    fun readBaseline(timeoutMs: Long = 3000, onDone: (Array<ByteArray>?) -> Unit) {
        if (!isAvailable()) {
            // Posted rather than called directly so onDone always runs on the main thread, as the
            // normal paths do.
            Handler(Looper.getMainLooper()).post { onDone(null) }
            return
        }
        val main = Handler(Looper.getMainLooper())
        val collected = arrayOfNulls<ByteArray>(7)
        val fired = java.util.concurrent.atomic.AtomicBoolean(false)
        // Listener may run on the transport's thread while the timeout runs on main; after
        // completion, frames are ignored but the listener stays registered until the timeout runs.
        val fr = { frame: ByteArray ->
            if (!fired.get()
                && VotolProtocol.isLdgetResponse(frame)
                && VotolProtocol.isValidResponse(frame)) {
                val i = VotolProtocol.ldgetIndex(frame)
                // Duplicate packets for an index keep the first copy, so the LDGET resend at 400ms
                // never overwrites data already collected.
                if (i in 1..7 && collected[i - 1] == null) {
                    // Copied because the caller of dispatchFrame may reuse the buffer.
                    collected[i - 1] = frame.copyOf()
                    // Only one of this and the timeout may win the flag.
                    if (collected.all { it != null } && fired.compareAndSet(false, true)) {
                        @Suppress("UNCHECKED_CAST")
                        main.post { onDone((collected.toList() as List<ByteArray>).toTypedArray()) }
                    }
                }
            }
            Unit
        }
        addFrameListener(fr)
        // The timeout always runs, even after success, because it is the only place the listener
        // gets removed.
        main.postDelayed({
            if (fired.compareAndSet(false, true)) {
                removeFrameListener(fr)
                val got = collected.count { it != null }
                Log.w(TAG, "LDGET timeout — got $got/7 packets")
                onDone(null)
            } else {
                removeFrameListener(fr)
            }
        }, timeoutMs)

        // Sent after the listener is registered so a fast reply is not missed.
        write(VotolProtocol.buildLdget())
        // Resend LDGET after 400ms if the baseline isn't complete yet.
        main.postDelayed({
            if (!fired.get()) write(VotolProtocol.buildLdget())
        }, 400)
    }

    // ── PARAW write burst ─────────────────────────────────────────────

    /**
     * Write 7 PARAW packets sequentially, 120ms apart. Each gets its own
     * packet position (idx 1..7); the payload is bytes 5..21 of the
     * corresponding 24-byte LDGET packet.
     *
     * Calls [onDone] with true if all 7 writes succeeded; false on first failure.
     * No retry — caller should re-read baseline and reapply if needed.
     */
    fun writeParawPackets(packets: Array<ByteArray>, onDone: (Boolean) -> Unit) {
        require(packets.size == 7) { "writeParawPackets needs 7 packets" }
        val main = Handler(Looper.getMainLooper())
        var i = 0
        val step = object : Runnable {
            override fun run() {
                // Reached only after all seven writes returned true.
                if (i >= 7) { onDone(true); return }
                val pkt = packets[i]
                if (pkt.size != VotolProtocol.FRAME_SIZE) {
                    Log.w(TAG, "packet ${i + 1} wrong size ${pkt.size}"); onDone(false); return
                }
                // Extract the payload from the LDGET packet body (idx 5..21).
                val payload = pkt.copyOfRange(VotolProtocol.PAYLOAD_OFFSET, VotolProtocol.PAYLOAD_OFFSET + VotolProtocol.PAYLOAD_SIZE)
                // Index is 1-based, matching the LDGET packet position.
                val out = VotolProtocol.buildParaw(i + 1, payload)
                if (!write(out)) { onDone(false); return }
                i++
                main.postDelayed(this, 120)
            }
        }
        main.post(step)
    }

    // ── Driver-style preset apply ───────────────────────────────────

    /**
     * Convenience entry: read baseline → apply preset → write 7 PARAW →
     * wait 1.5s for the commit ACK. The action-sheet caller can show
     * progress and display the result message.
     *
     * Per-controller safety: looks up the controller's model byte
     * (byte 5 of the first LDGET packet) in [MODEL_MAX_PHASE_A] and clamps
     * the preset's phase-current target to the model's maximum.
     * Refuses entirely if the model byte is unknown.
     */
    fun applyPreset(
        style: DriveStyle,
        regenOn: Boolean,
        onDone: (success: Boolean, message: String) -> Unit
    ) {
        // Runs on the main thread via readBaseline's posted callback, so the later handler posts
        // and the ACK listener's setup all start from the main looper.
        readBaseline { packets ->
            if (packets == null) {
                onDone(false, "Could not read controller baseline (LDGET timed out)")
                return@readBaseline
            }
            // Masked so model bytes 0x80 and above look up as positive keys.
            val modelByte = packets[0][5].toInt() and 0xFF
            val modelMax = MODEL_MAX_PHASE_A[modelByte]
            if (modelMax == null) {
                // Unknown model. Refuse rather than write potentially-unsafe values.
                onDone(false, "Unknown controller model 0x%02X — refusing to write".format(modelByte))
                return@readBaseline
            }
            // Phase-current cap to pass on, only when the preset exceeds the model's maximum.
            val phaseCap: Int? = if (style.phaseCurrentA > modelMax) {
                Log.w(TAG, "Clamping ${style.label} phase current ${style.phaseCurrentA}A → ${modelMax}A (model 0x%02X limit)".format(modelByte))
                modelMax
            } else null

            // Calls the overload taking baseline packets; the model's maximum is passed only when
            // the preset exceeds it, so a null cap leaves the preset's phase current as is.
            val out = applyPreset(packets, style, regenOn, phaseCap)
            var ackSeen = false
            val main = Handler(Looper.getMainLooper())
            // Commit ACK: 24-byte frame starting 0xC0 with 0x0D, 'P', 'N' at bytes 2..4.
            val ackListener: (ByteArray) -> Unit = { frame ->
                if (!ackSeen && frame.size == VotolProtocol.FRAME_SIZE
                    && (frame[0].toInt() and 0xFF) == 0xC0
                    && (frame[2].toInt() and 0xFF) == 0x0D
                    && (frame[3].toInt() and 0xFF) == 0x50
                    && (frame[4].toInt() and 0xFF) == 0x4E) {
                    ackSeen = true
                }
            }
            addFrameListener(ackListener)
            // The ACK listener is registered before the first PARAW goes out so an ACK arriving
            // during the burst is still seen.
            writeParawPackets(out) { ok ->
                if (!ok) {
                    removeFrameListener(ackListener)
                    onDone(false, "PARAW write failed")
                    return@writeParawPackets
                }
                // The listener stays attached 1.5s after the last write, so an ACK arriving later
                // than that is ignored.
                main.postDelayed({
                    removeFrameListener(ackListener)
                    val capNote = if (phaseCap != null) " (phase capped ${phaseCap}A for model)" else ""
                    if (ackSeen) {
                        onDone(true, "${style.label} committed (regen ${if (regenOn) "ON" else "OFF"})$capNote")
                    } else {
                        // A missing ACK still reports success, since all seven writes went
                        // through; only the message differs.
                        onDone(true, "${style.label} sent — commit ACK missing$capNote")
                    }
                }, 1500)
            }
        }
    }

    /**
     * Phase-current limit in amps, keyed by the model byte. Any byte not listed here makes
     * applyPreset refuse to write.
     */
    val MODEL_MAX_PHASE_A: Map<Int, Int> = mapOf(
        0x05 to 120,
        0x0A to 180,
        0x14 to 300,
        0x1E to 400,
        0x28 to 500,
    )

    // ── Transport registration ────────────────────────────────────────

    fun setBleClient(client: VotolBLE?) { bleClient = client }
    fun setUsbClient(client: UsbSerialClient?) { usbClient = client }
}
