// Stand-in data for the BMS devices (a JK BMS, the Tellelio ECU): JK02_32S cell-info frames built
// from given values by the public layout, as those devices send them.
package com.tellelio.dash.devices

import com.tellelio.dash.ble.BmsData
import kotlin.math.roundToInt

object Jk02 {
    /** A 300-byte cell-info frame of [v]'s values, with [lamps] in byte 168. */
    fun cellInfo(v: BmsData, lamps: Int = 0): ByteArray = frame(0x02) { f ->
        v.cellVoltages.forEachIndexed { i, cell -> put(f, 6 + 2 * i, milli(cell), 2) }
        put(f, 144, deci(v.mosTemp), 2)
        put(f, 150, milli(v.totalVoltage), 4)
        put(f, 158, milli(v.current), 4)
        put(f, 162, deci(v.temp1), 2)
        put(f, 164, deci(v.temp2), 2)
        f[168] = lamps.toByte()
        f[173] = v.soc.toByte()
        put(f, 174, milli(v.remainingAh), 4)
        put(f, 178, milli(v.nominalAh), 4)
        put(f, 182, v.cycles, 4)
        f[190] = v.soh.toByte()
    }

    /** A frame of record [type] (0x03 is device info) with a valid checksum. */
    fun frame(type: Int, fill: (ByteArray) -> Unit = {}): ByteArray {
        val f = ByteArray(300)
        byteArrayOf(0x55, 0xAA.toByte(), 0xEB.toByte(), 0x90.toByte()).copyInto(f)
        f[4] = type.toByte()
        fill(f)
        f[299] = f.take(299).sumOf { it.toInt() and 0xFF }.toByte()
        return f
    }

    private fun milli(x: Float) = (x * 1000f).roundToInt()
    private fun deci(x: Float) = (x * 10f).roundToInt()
    private fun put(f: ByteArray, offset: Int, value: Int, size: Int) {
        for (i in 0 until size) f[offset + i] = (value shr (8 * i)).toByte()
    }
}
