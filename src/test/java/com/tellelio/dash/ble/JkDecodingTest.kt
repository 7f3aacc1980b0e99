/*
 * Encodes one BmsData into frames through Jk02 and checks that JkBmsProtocol and TellelioProtocol
 * decode the values back into a BmsParserState. The tests feed frames whole or in 20-byte chunks,
 * since feedData returns true only when a frame completes. Frames that fail their checksum, and
 * frames of another type, must return false and leave the state as it was.
 */
package com.tellelio.dash.ble

import com.tellelio.dash.devices.Jk02
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class JkDecodingTest {

    /**
     * Cell voltages rise from 3.30 V in 10 mV steps, so cell 17 is 3.46 V.
     */
    private val cells = List(17) { (3300 + it * 10) / 1000f }
    /**
     * The power argument is 0, yet the decoded power checked below is -731.25.
     */
    private val pack = BmsData(
        cells, 17, 58.5f, -12.5f, 0f, 77, 23.4f, -5.1f, 31.2f, 45.5f, 60f, 123, 97)

    private fun assertDecoded(d: BmsData) {
        assertEquals(listOf(17, 77, 123, 97), listOf(d.cellCount, d.soc, d.cycles, d.soh))
        assertEquals(cells, d.cellVoltages)
        val floats = listOf(d.totalVoltage, d.current, d.power, d.temp1, d.temp2, d.mosTemp,
            d.remainingAh, d.nominalAh, d.minCell, d.maxCell, d.cellDelta)
        // Some values are derived when decoding: power is 58.5 V times -12.5 A = -731.25 W, min
        // and max come from the cell list, and the cell delta is 3.46 - 3.30 = 0.16.
        val expected = listOf(58.5f, -12.5f, -731.25f, 23.4f, -5.1f, 31.2f, 45.5f, 60f, 3.30f, 3.46f, 0.16f)
        floats.zip(expected).forEach { (got, want) -> assertEquals(want, got, 0.001f) }
        assertTrue(d.connected)
    }

    @Test
    fun frameInTwentyByteChunksDecodesOnItsLastChunk() {
        val state = BmsParserState()
        // The 300-byte frame splits into 15 chunks of 20 bytes. Only the last chunk completes the
        // frame, so the result list is 14 false values and then one true.
        val results = Jk02.cellInfo(pack).toList().chunked(20).map { JkBmsProtocol.feedData(it.toByteArray(), state) }
        assertEquals(List(14) { false } + true, results)
        assertDecoded(state.toBmsData())
    }

    @Test
    fun wholeFrameDecodesAtOnce() {
        val state = BmsParserState()
        assertTrue(JkBmsProtocol.feedData(Jk02.cellInfo(pack), state))
        assertDecoded(state.toBmsData())
    }

    @Test
    fun badChecksumAndDeviceInfoFramesAreRejectedAndChangeNothing() {
        val state = BmsParserState()
        JkBmsProtocol.feedData(Jk02.cellInfo(pack), state)
        val before = state.toBmsData()
        // This frame carries a different SoC, so a wrongly accepted frame would show up in the
        // state comparison.
        val corrupt = Jk02.cellInfo(pack.copy(soc = 5)).also { it[299] = (it[299] + 1).toByte() }
        assertFalse(JkBmsProtocol.feedData(corrupt, state))
        // A frame of type 0x03 is not a cell-info frame and is refused as well.
        assertFalse(JkBmsProtocol.feedData(Jk02.frame(0x03), state))
        assertEquals(before, state.toBmsData())
    }

    @Test
    fun tellelioLampBitsComeFromByte168AndStayWhenAFrameIsRejected() {
        val state = BmsParserState()
        assertTrue(TellelioProtocol.feedData(Jk02.cellInfo(pack, lamps = 0b1010), state))
        // Reads the lamp flags in bit order: 0b1010 sets the right turn and the high beam, and
        // 0b0101 would set the left turn and the lights.
        val lamps = { with(state.toBmsData()) { listOf(leftTurn, rightTurn, lightsOn, hiBeam) } }
        assertEquals(listOf(false, true, false, true), lamps())
        val rejected = Jk02.cellInfo(pack, lamps = 0b0101).also { it[299] = (it[299] + 1).toByte() }
        assertFalse(TellelioProtocol.feedData(rejected, state))
        // The rejected frame carries the opposite bits, yet the lamps stay as the last accepted
        // frame set them.
        assertEquals(listOf(false, true, false, true), lamps())
    }
}
