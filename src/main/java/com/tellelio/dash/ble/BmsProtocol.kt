package com.tellelio.dash.ble

/** A BMS that speaks JK02 frames over a BLE service/characteristic pair. */
interface BmsProtocol {
    /**
     * Stored in prefs as "bms_protocol"; changing an id loses the rider's saved choice.
     */
    val id: String
    val displayName: String
    val serviceUuid: String
    val charUuid: String
    /** Written to [charUuid], in order, once notifications are on. */
    val initCommands: List<ByteArray>

    /** Feeds one notification (a chunk or a whole frame); true when a cell-info frame was decoded. */
    fun feedData(data: ByteArray, state: BmsParserState): Boolean
}
