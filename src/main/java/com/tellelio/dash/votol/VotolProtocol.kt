package com.tellelio.dash.votol

/**
 * Votol serial frames: 24 bytes, byte 22 the XOR of bytes 0..21, byte 23 = 0x0D. Requests start
 * C9 14 02, replies C0 14 0D, each followed by a two-byte tag at bytes 3..4 and 17 payload bytes
 * at 5..21.
 *
 * LDGET, PARAW and the parameter places are this project's framing:
 *   LDGET request  C9 14 02 'L' 'D', payload zero
 *   LDGET reply    C0 14 0D 'L' idx (1..7), payload = parameter packet idx
 *   PARAW request  C9 14 02 'W' idx (1..7), payload = parameter packet idx
 *   commit ACK     C0 14 0D 'P' 'N'
 */
object VotolProtocol {
    const val FRAME_SIZE = 24
    const val PAYLOAD_OFFSET = 5
    const val PAYLOAD_SIZE = 17
    private const val TAG_LDGET_REPLY = 'L'.code
    private const val TAG_PARAW = 'W'.code

    /** Phase current in amps, u16 big-endian, in packet 2 at bytes 5..6. */
    const val PHASE_CURRENT_PACKET = 2
    const val PHASE_CURRENT_OFFSET = 5
    /** Regenerative braking flag (1 on, 0 off) in packet 3 at byte 5. */
    const val REGEN_PACKET = 3
    const val REGEN_OFFSET = 5

    fun buildLdget(): ByteArray = request('L'.code, 'D'.code, ByteArray(PAYLOAD_SIZE))

    fun buildParaw(idx: Int, payload: ByteArray): ByteArray = request(TAG_PARAW, idx, payload)

    fun isValidResponse(frame: ByteArray): Boolean =
        frame.size == FRAME_SIZE
            && (frame[0].toInt() and 0xFF) == 0xC0 && frame[1].toInt() == 0x14
            && frame[23].toInt() == 0x0D && frame[22] == xor(frame)

    /**
     * Checks the framing and tag only, not the checksum.
     */
    fun isLdgetResponse(frame: ByteArray): Boolean =
        frame.size == FRAME_SIZE && (frame[0].toInt() and 0xFF) == 0xC0 && frame[2].toInt() == 0x0D
            && frame[3].toInt() == TAG_LDGET_REPLY

    fun ldgetIndex(frame: ByteArray): Int = frame[4].toInt() and 0xFF

    /** A 24-byte frame with [head], the tag, [payload] at 5..21, its XOR and 0x0D. */
    fun frame(head: ByteArray, tag0: Int, tag1: Int, payload: ByteArray): ByteArray {
        val f = ByteArray(FRAME_SIZE)
        // The head fills bytes 0..2; the tag below sets bytes 3..4.
        head.copyInto(f)
        f[3] = tag0.toByte()
        f[4] = tag1.toByte()
        // The payload needs at least 17 bytes, or copyInto throws; extra bytes are ignored.
        payload.copyInto(f, PAYLOAD_OFFSET, 0, PAYLOAD_SIZE)
        // Computed once the tag and payload are in place; bytes 22..23 are not included.
        f[22] = xor(f)
        f[23] = 0x0D
        return f
    }

    private fun request(tag0: Int, tag1: Int, payload: ByteArray) =
        frame(byteArrayOf(0xC9.toByte(), 0x14, 0x02), tag0, tag1, payload)

    private fun xor(f: ByteArray): Byte {
        var x = 0
        // Signed bytes are fine here: toByte keeps the low 8 bits.
        for (i in 0 until 22) x = x xor f[i].toInt()
        return x.toByte()
    }
}
