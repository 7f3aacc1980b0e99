package com.tellelio.dash.votol

/** Drive-style presets offered by the drive-style action sheet. */
enum class DriveStyle(val label: String, val phaseCurrentA: Int) {
    ECO("Eco", 100),
    NORMAL("Normal", 180),
    SPORT("Sport", 300),
}

/**
 * Copies of the 7 baseline LDGET [packets] with [style]'s phase current ([phaseCap] instead when
 * given) and the regen flag written at their places in the parameter table; every other byte stays.
 */
fun applyPreset(packets: Array<ByteArray>, style: DriveStyle, regenOn: Boolean, phaseCap: Int?): Array<ByteArray> {
    // Deep copies, so the baseline packets can be reused for the next preset.
    val out = Array(packets.size) { packets[it].copyOf() }
    val amps = phaseCap ?: style.phaseCurrentA
    // Packet numbers count from 1, hence the - 1.
    out[VotolProtocol.PHASE_CURRENT_PACKET - 1].let {
        // Big-endian: 300 A gives 0x01 0x2C; only the low 16 bits are kept.
        it[VotolProtocol.PHASE_CURRENT_OFFSET] = (amps shr 8).toByte()
        it[VotolProtocol.PHASE_CURRENT_OFFSET + 1] = amps.toByte()
    }
    out[VotolProtocol.REGEN_PACKET - 1][VotolProtocol.REGEN_OFFSET] = if (regenOn) 1 else 0
    return out
}
