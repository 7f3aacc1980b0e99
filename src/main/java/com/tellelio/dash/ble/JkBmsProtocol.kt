/*
 * Builds 20-byte JK request commands (a fixed four-byte header, a command byte, zero padding and a
 * one-byte additive checksum) and lists the device-info request before the cell-info request as
 * init commands; incoming bytes go unchanged to Jk300Decoder.
 */
package com.tellelio.dash.ble

object JkBmsProtocol : BmsProtocol {
    override val id = "jk"
    override val displayName = "JK BMS (JK02_32S)"
    override val serviceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb"
    override val charUuid = "0000ffe1-0000-1000-8000-00805f9b34fb"

    private fun buildCommand(cmd: Int): ByteArray {
        val c = ByteArray(20)
        var i = 0
        c[i++] = 0xAA.toByte()
        c[i++] = 0x55.toByte()
        c[i++] = 0x90.toByte()
        c[i++] = 0xEB.toByte()
        c[i++] = cmd.toByte()
        var sum = 0
        // The checksum is the low byte of the sum of bytes 0–18; for 0x96 that is 784 & 0xFF =
        // 0x10, and the padding bytes add nothing.
        for (j in 0 until 19) sum = (sum + (c[j].toInt() and 0xFF)) and 0xFF
        c[19] = sum.toByte()
        return c
    }

    val CMD_CELL_INFO      = buildCommand(0x96)
    val CMD_DEVICE_INFO    = buildCommand(0x97)

    override val initCommands: List<ByteArray>
        get() = listOf(CMD_DEVICE_INFO, CMD_CELL_INFO)

    override fun feedData(data: ByteArray, state: BmsParserState): Boolean =
        Jk300Decoder.feed(data, state)
}
