// Stand-in for the Votol motor controller (a device, not rebuilt): a parameter table of 7 packets
// of 17 bytes, spoken to in the framing that VotolProtocol defines. It answers LDGET with its 7
// packets, applies PARAW writes, and answers the commit ACK once the seventh packet is written.
package com.tellelio.dash.devices

import com.tellelio.dash.votol.VotolProtocol

class VotolController(model: Int) {
    val table = Array(7) { p -> ByteArray(17) { (p * 17 + it).toByte() } }.also { it[0][0] = model.toByte() }

    /** The reply frames to one request frame; none to a frame that is not a valid request. */
    fun answer(request: ByteArray): List<ByteArray> {
        if (request.size != 24 || request[0] != 0xC9.toByte() || request[23] != 0x0D.toByte()) return emptyList()
        if (request.take(22).fold(0) { x, b -> x xor b.toInt() }.toByte() != request[22]) return emptyList()
        val index = request[4].toInt()
        return when (request[3].toInt().toChar()) {
            'L' -> (1..7).map { reply('L', it, table[it - 1]) }
            'W' -> {
                table[index - 1] = request.copyOfRange(5, 22)
                if (index == 7) listOf(reply('P', 'N'.code, ByteArray(17))) else emptyList()
            }
            else -> emptyList()
        }
    }

    private fun reply(tag: Char, second: Int, payload: ByteArray) =
        VotolProtocol.frame(byteArrayOf(0xC0.toByte(), 0x14, 0x0D), tag.code, second, payload)
}
