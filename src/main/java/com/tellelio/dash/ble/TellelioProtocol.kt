/*
 * Decodes frames with Jk300Decoder and sends no init commands; after each successful decode it
 * reads the turn-signal, lights and high-beam flags from byte 168 of the last frame into the
 * parser state.
 */
package com.tellelio.dash.ble

object TellelioProtocol : BmsProtocol {
    override val id = "tellelio"
    override val displayName = "TellelioECU (Taycan/MC33772B)"
    override val serviceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb"
    override val charUuid = "0000ffe1-0000-1000-8000-00805f9b34fb"

    override val initCommands: List<ByteArray> = emptyList()

    private const val OFF_INSTRUMENTS = 168

    override fun feedData(data: ByteArray, state: BmsParserState): Boolean {
        if (!Jk300Decoder.feed(data, state)) return false
        val lf = state.lastFrame
        // Frames of 168 bytes or fewer leave the previous flags unchanged; a byte of 0x05, for
        // example, sets leftTurn and lightsOn.
        if (lf.size > OFF_INSTRUMENTS) {
            val b = lf[OFF_INSTRUMENTS].toInt()
            state.leftTurn = (b and 0x01) != 0
            state.rightTurn = (b and 0x02) != 0
            state.lightsOn = (b and 0x04) != 0
            state.hiBeam = (b and 0x08) != 0
        }
        return true
    }
}
