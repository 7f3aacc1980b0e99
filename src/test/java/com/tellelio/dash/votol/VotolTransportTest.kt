/*
 * Tests VotolTransport over a UsbSerialClient on an attached EcuStandIn device, whose
 * VotolController answers the writes. Replies are built with VotolProtocol.frame and passed to
 * dispatchFrame directly. The tests check how readBaseline orders and filters them, how
 * applyPreset caps and commits a write for a given model, and how isValidResponse rejects bad
 * frames. Each test installs its client as the transport's USB client, and @After stops it and
 * removes it again, so that no test inherits a link.
 */
package com.tellelio.dash.votol

import com.tellelio.dash.ble.UsbSerialClient
import com.tellelio.dash.devices.EcuStandIn
import com.tellelio.dash.devices.VotolController
import com.tellelio.dash.runUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EcuStandIn::class])
class VotolTransportTest {
    private val context = RuntimeEnvironment.getApplication()
    private var client: UsbSerialClient? = null

    private fun connect(controller: VotolController?): UsbSerialClient {
        val device = EcuStandIn.attach(context)
        EcuStandIn.controller = controller
        // dispatchFrame is the client's frame callback, so replies from the device reach the
        // transport the same way the test's direct calls do.
        return UsbSerialClient(context, device, {}, {}, VotolTransport::dispatchFrame).also {
            client = it
            VotolTransport.setUsbClient(it)
        }
    }

    @After
    fun disconnect() {
        client?.stop()
        VotolTransport.setUsbClient(null)
    }

    private fun reply(index: Int, fill: Int) =
        VotolProtocol.frame(byteArrayOf(0xC0.toByte(), 0x14, 0x0D), 'L'.code, index, ByteArray(17) { fill.toByte() })

    @Test
    fun readBaselineCollectsTheSevenRepliesInIndexOrder() {
        connect(null)
        var baseline: Array<ByteArray>? = null
        VotolTransport.readBaseline { baseline = it }
        // The corrupt copy for index 2 carries fill 99, so if it were kept, the check below would
        // see 99 instead of 2.
        val corrupt = reply(2, 99).also { it[22] = (it[22] + 1).toByte() }
        // Replies arrive out of order, index 3 appears twice and a corrupt reply comes before the
        // valid index 2. The baseline must still come out as seven entries in index order.
        listOf(reply(5, 5), reply(3, 3), corrupt, reply(3, 33), reply(7, 7), reply(1, 1), reply(6, 6), reply(4, 4), reply(2, 2))
            .forEach(VotolTransport::dispatchFrame)
        runUntil { baseline != null }
        // Byte 5 of each kept reply must read 1 to 7 in order.
        assertEquals((1..7).toList(), baseline!!.map { it[5].toInt() })
    }

    @Test
    fun readBaselineWithoutTransportAnswersNull() {
        var answered = false
        // The result starts non-null, so the assertion proves the callback really set it to null.
        var baseline: Array<ByteArray>? = emptyArray()
        VotolTransport.readBaseline { baseline = it; answered = true }
        runUntil { answered }
        // With no USB client set, readBaseline answers through the callback with null, not by
        // leaving the callback uncalled.
        assertNull(baseline)
    }

    @Test
    fun presetIsWrittenCappedToTheModelAndCommitted() {
        val controller = VotolController(0x05)
        // Deep copies of the rows, so the comparison below sees the table as it was before any
        // write.
        val before = controller.table.map { it.copyOf() }
        connect(controller).start()
        var message = ""
        VotolTransport.applyPreset(DriveStyle.SPORT, regenOn = true) { _, m -> message = m }
        runUntil { message.isNotEmpty() }

        assertEquals("Sport committed (regen ON) (phase capped 120A for model)", message)
        // Exactly seven commands carry this write prefix with "57" at characters 18 and 19.
        assertEquals(7, EcuStandIn.commands.count { it.startsWith("VOTOL:BYTES:C91402") && it[18] == '5' && it[19] == '7' })
        val expected = before.map { it.copyOf() }
        // Only these three bytes change. Row 1 becomes 0, 120, the 120 A cap the message reports
        // for model 0x05, and every other byte must match its value from before.
        expected[1][0] = 0; expected[1][1] = 120; expected[2][0] = 1
        expected.zip(controller.table).forEach { (want, got) -> assertArrayEquals(want, got) }
    }

    @Test
    fun unknownModelIsRefusedWithNothingWritten() {
        connect(VotolController(0x77)).start()
        var result: Pair<Boolean, String>? = null
        VotolTransport.applyPreset(DriveStyle.ECO, regenOn = false) { ok, m -> result = ok to m }
        runUntil { result != null }
        // The model is checked before any write, so the callback reports failure and no command
        // with the write prefix is sent.
        assertEquals(false to "Unknown controller model 0x77 — refusing to write", result)
        assertFalse(EcuStandIn.commands.any { it.startsWith("VOTOL:BYTES:C9140257") })
    }

    @Test
    fun isValidResponseRejectsWrongXorLengthAndEnd() {
        val good = reply(1, 1)
        assertEquals(true, VotolProtocol.isValidResponse(good))
        val badXor = good.copyOf().also { it[22] = (it[22] + 1).toByte() }
        val noEnd = good.copyOf().also { it[23] = 0 }
        // Three cases fail: a changed XOR byte, a frame cut to 23 bytes, and a zero where the end
        // byte belongs.
        listOf(badXor, good.copyOf(23), noEnd).forEach { assertFalse(VotolProtocol.isValidResponse(it)) }
    }
}
