package com.tellelio.dash.ble

/**
 * Decoder of JK02_32S frames: 300 bytes, header 55 AA EB 90, record type at byte 4, byte 299 the
 * low byte of the sum of bytes 0..298. Over BLE a frame comes in chunks; a chunk that starts with
 * the header starts a new frame and the others are appended.
 */
object Jk300Decoder {
    const val FRAME_SIZE = 300
    private const val RECORD_CELL_INFO = 0x02
    private const val MAX_CELLS = 32
    private val HEADER = byteArrayOf(0x55, 0xAA.toByte(), 0xEB.toByte(), 0x90.toByte())

    /** Returns true when [data] completes a valid cell-info frame, decoded into [state]. */
    fun feed(data: ByteArray, state: BmsParserState): Boolean {
        // A header always restarts the frame, dropping any partly filled one.
        if (data.size >= HEADER.size && HEADER.indices.all { data[it] == HEADER[it] }) state.fill = 0
        else if (state.fill == 0) return false
        // Bytes past 300 are dropped: with 280 filled, a 40-byte chunk adds 20.
        val n = minOf(data.size, FRAME_SIZE - state.fill)
        data.copyInto(state.frame, state.fill, 0, n)
        state.fill += n
        if (state.fill < FRAME_SIZE) return false
        // Reset before the checks, so a frame failing them is simply dropped.
        state.fill = 0
        val f = state.frame
        var sum = 0
        // Bytes are masked to unsigned before summing.
        for (i in 0 until FRAME_SIZE - 1) sum += f[i].toInt() and 0xFF
        if ((sum and 0xFF) != (f[FRAME_SIZE - 1].toInt() and 0xFF)) return false
        if (f[4].toInt() != RECORD_CELL_INFO) return false
        decodeCellInfo(f, state)
        // Copied, because the frame buffer is reused for the next frame.
        state.lastFrame = f.copyOf()
        return true
    }

    private fun decodeCellInfo(f: ByteArray, state: BmsParserState) {
        // Little-endian millivolts; zero slots are unused cells and are left out.
        val cells = (0 until MAX_CELLS).map { u16(f, 6 + 2 * it) / 1000f }.filter { it > 0f }
        val voltage = u32(f, 150) / 1000f
        // Read as signed 32-bit: 0xFFFFFC18 becomes -1000, i.e. -1.000 A.
        val current = u32(f, 158).toInt() / 1000f
        val minCell = cells.minOrNull() ?: 0f
        val maxCell = cells.maxOrNull() ?: 0f
        state.values = BmsData(
            cells, cells.size, voltage, current, voltage * current,
            f[173].toInt() and 0xFF,
            i16(f, 162) / 10f, i16(f, 164) / 10f, i16(f, 144) / 10f,
            u32(f, 174) / 1000f, u32(f, 178) / 1000f, u32(f, 182).toInt(),
            f[190].toInt() and 0xFF,
            maxCell - minCell, minCell, maxCell, true)
    }

    private fun u16(f: ByteArray, o: Int): Int = (f[o].toInt() and 0xFF) or ((f[o + 1].toInt() and 0xFF) shl 8)
    private fun i16(f: ByteArray, o: Int): Int = u16(f, o).toShort().toInt()
    private fun u32(f: ByteArray, o: Int): Long = u16(f, o).toLong() or (u16(f, o + 2).toLong() shl 16)
}
